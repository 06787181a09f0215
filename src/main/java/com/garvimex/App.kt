/*
 * Builds the main window: a navigation column, a top bar and a content area that shows either the
 * welcome card or the screen chosen in NavigationState. App reads several StateFlows from
 * DeviceService.manager (pending legacy decision, loading flag, hazard latch alert, data flow, UI
 * device), so any change to one of them recomposes it. App also raises two modal dialogs that send
 * the user's choice back to the manager. The UI language is kept both in local state and through
 * UiLanguagePrefs and is handed down through LocalAppLanguage, so a change in Settings recomposes
 * everything below it.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.hid.DeviceService
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Spacing
import com.garvimex.ui.settings.SettingsScreen
import java.util.Locale

/**
 * The main window's content: sidebar, top bar and the current screen, with the welcome screen
 * while no device is loaded. The caller provides [LocalThemeIsDark].
 */
@Composable
fun App() {
    MaterialTheme(colorScheme = if (LocalThemeIsDark.current.value) darkColorScheme() else lightColorScheme()) {
        // The value starts from the stored preference. Only the Settings callback further down
        // changes it, and it reaches child composables through LocalAppLanguage.
        var appLanguage by remember { mutableStateOf(UiLanguagePrefs.language()) }

        // Keyed on Unit, so it runs once, when App first enters composition, and sets the default
        // display locale from the stored language.
        LaunchedEffect(Unit) {
            Locale.setDefault(Locale.Category.DISPLAY, UiLanguagePrefs.language().toLocale())
        }

        // This is 0 until the flow emits. Its only use is to be read inside the provider, so that
        // every display-units change recomposes the content.
        val displayUnitsEpoch by DisplayUnitsPrefs.version.collectAsState(0L)
        CompositionLocalProvider(LocalAppLanguage provides appLanguage) {
            // Read so that a change of display units recomposes the whole screen.
            displayUnitsEpoch

            // Both holders are remembered here, outside the screen switch. The retained state
            // passed to DataScreen and ChartsScreen therefore lives on while the user is on
            // another screen.
            val navigationState = remember { NavigationState() }
            val mainScreensRetained = remember { MainScreensRetained() }
            val manager = DeviceService.manager
            // Each collected flow triggers a recomposition of App whenever the manager emits a new
            // value.
            val pendingDecision by manager.pendingLegacyNonOffDecision.collectAsState()
            val isDeviceLoading by manager.isLoadingState.collectAsState()
            val hazardLatchAlert by manager.pendingHazardLatchAlert.collectAsState()
            val dataFlow by manager.dataFlow.collectAsState()

            Scaffold { padding ->
                val isDark = LocalThemeIsDark.current.value
                val bgColor = if (isDark) Color(0xFF0F0F10) else Color(0xFFF3F4F6)
                val uiDevice by manager.uiDevice.collectAsState()
                // A null UI device puts every screen except Settings behind the welcome card.
                val showWelcome = uiDevice == null

                BoxWithConstraints(
                    Modifier.fillMaxSize().padding(padding).background(bgColor),
                ) {
                    // The keyed effect runs only when the boolean flips. Shrinking the window from
                    // 1200 dp to 1000 dp calls applyAutoCollapse(true) once, and further resizing
                    // below 1080 dp does not call it again.
                    val autoCollapse = maxWidth <= 1080.dp
                    LaunchedEffect(autoCollapse) {
                        navigationState.applyAutoCollapse(autoCollapse)
                    }

                    // The dialog stays up while a decision is pending. Its confirm action
                    // dismisses it only when the save-and-switch-off callback reports success, so
                    // after a failure it stays open.
                    if (pendingDecision != null) {
                        LegacyNonOffDecisionDialog(
                            isDark,
                            pendingDecision!!,
                            isDeviceLoading,
                            { manager.dismissPendingLegacyNonOffDecision() },
                            {
                                manager.saveCurrentSessionSafelyAndSwitchOff { ok, _ ->
                                    if (ok) {
                                        manager.dismissPendingLegacyNonOffDecision()
                                    }
                                }
                            },
                        )
                    }

                    // A null summary is shown as empty text. The second action closes the alert,
                    // switches to the Report screen and asks the manager to open the violations
                    // tab.
                    hazardLatchAlert?.let { alert ->
                        HazardLatchAlertDialog(
                            isDark,
                            alert.summaryText ?: "",
                            isDeviceLoading,
                            { manager.dismissHazardLatchAlert() },
                            {
                                manager.dismissHazardLatchAlert()
                                navigationState.currentScreen = Screen.Report
                                manager.requestReportViolationsTab()
                                // isNullOrEmpty is also true when dataFlow itself is null, so in
                                // that case the sessions are fetched too.
                                if (dataFlow?.sessions.isNullOrEmpty()) {
                                    manager.getSessions(true)
                                }
                            },
                        )
                    }

                    // The effect restarts when the language, the device serial or the number of
                    // loaded sessions changes. For example, going from 0 to 12 sessions recomputes
                    // the alert in the current language.
                    LaunchedEffect(appLanguage, uiDevice?.serialNumber, dataFlow?.sessions?.size) {
                        manager.refreshHazardLatchAlert(appLanguage)
                    }

                    Row(Modifier.fillMaxSize()) {
                        AppNavigation(navigationState)
                        Column(Modifier.fillMaxSize()) {
                            AppTopBar()
                            Box(Modifier.fillMaxWidth().weight(1f).padding(Spacing.md)) {
                                // Settings stays reachable without a device, so the language can
                                // be changed from the welcome state.
                                if (showWelcome && navigationState.currentScreen != Screen.Settings) {
                                    WelcomeScreen(isDark, {
                                        // A null file from the picker, such as a cancelled dialog,
                                        // loads nothing.
                                        pickOpenEclFileAsync { file ->
                                            if (file != null) {
                                                manager.loadEclConfig(file)
                                            }
                                        }
                                    })
                                } else {
                                    when (navigationState.currentScreen) {
                                        is Screen.Device -> DeviceParameterTableScreen()
                                        is Screen.Online -> OnlineScreen()
                                        is Screen.Data -> DataScreen(mainScreensRetained.data)
                                        is Screen.Chart -> ChartsScreen(mainScreensRetained.chart)
                                        is Screen.Report -> ReportScreen()
                                        is Screen.Calibration -> CalibrationScreenLegacy()
                                        is Screen.Audit -> AuditScreen()
                                        is Screen.OurDevices -> OurDevicesScreen()
                                        is Screen.Instruction -> InstructionScreen()
                                        is Screen.Settings -> SettingsScreen({ lang: AppLanguage ->
                                            appLanguage = lang
                                            UiLanguagePrefs.setLanguage(lang)
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Shown while no device is connected and no .ecl file is loaded. */
@Composable
fun WelcomeScreen(isDark: Boolean, onLoadEcl: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The card's width is capped at 520 dp and it sits centred in the content box. The button
        // only forwards to onLoadEcl.
        AppCard(isDark = isDark, modifier = Modifier.widthIn(max = 520.dp)) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                Text(
                    t(TrKey.WELCOME_TITLE),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    t(TrKey.WELCOME_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = onLoadEcl,
                    colors = ButtonDefaults.buttonColors(containerColor = DS.blue600, contentColor = Color.White),
                ) {
                    Text(t(TrKey.WELCOME_LOAD_ECL))
                }
                Text(
                    t(TrKey.WELCOME_FOOTNOTE),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
