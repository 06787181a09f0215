/*
 * Draws the app's sidebar: a column whose width animates between a narrow icon rail and a wide
 * panel, holding a brand header, a session counter with load progress, the main screen list,
 * utility entries and an optional bug-report entry. AppNavigation reads and writes NavigationState
 * for the current screen and the collapse flag, and observes DeviceService.manager flows for
 * session count, loading progress, online-monitoring state and the ECL offline flag. Its effects
 * also start at most one background getSessions call per device, using a local guard flag. They
 * also move the current screen off routes that are legacy or hidden. NavItem and BugReportNavItem
 * each render one entry, either as an icon only or as an icon with a label.
 */
package com.garvimex

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.logging.AppLogger
import com.garvimex.logging.PlatformLogging
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.settings.BugReportDialog
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.eclerk_wordmark
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_sidebar_menu
import org.jetbrains.compose.resources.painterResource

/**
 * Stateless apart from the bug-dialog flag and the fetch guard; everything else comes from
 * navigationState and the device manager's StateFlows, so any of those changing recomposes the
 * whole sidebar.
 */
@Composable
fun AppNavigation(
    navigationState: NavigationState,
    modifier: Modifier = Modifier
) {
    val isDark = LocalThemeIsDark.current.value
    val collapsed = navigationState.sidebarCollapsed
    val bg = DS.surface(isDark)
    val border = DS.border(isDark)
    // Animates over 200 ms between 56 dp when collapsed and 240 dp when expanded; the Column below
    // takes this animated value, so content switches layout at once while the width catches up.
    val width by animateDpAsState(
        targetValue = if (collapsed) 56.dp else 240.dp,
        animationSpec = tween(200),
        label = "sidebar_width"
    )
    val deviceManager = DeviceService.manager
    val sessionsCount by deviceManager.sessionsCount.collectAsState()
    val device by deviceManager.uiDevice.collectAsState()
    val offlineFromEcl by deviceManager.isOfflineFromEclFile.collectAsState()
    val onlineMonitoringActive by deviceManager.onlineMonitoringActiveForActiveDevice.collectAsState()
    val onlineMonitoringPhase by deviceManager.onlineMonitoringPhase.collectAsState()
    val onlineBuffer by deviceManager.onlineHistory.collectAsState()
    // A plain call rather than a collected flow, so the badge it drives is only re-evaluated when
    // something else recomposes this function.
    val hasUnfinishedRecording = deviceManager.hasUnfinishedDeviceRecordingSession()
    // The Online entry gets a dot when a session is paused but open, or when the device reports
    // ON, monitoring is not running and the online buffer still holds samples. For example, status
    // ON, monitoring stopped and 120 buffered points gives true; the same case with an empty
    // buffer gives false unless the phase is PausedOpenSession.
    val showOnlineNavDot =
        (onlineMonitoringPhase == OnlineMonitoringPhase.PausedOpenSession) ||
            (device?.status == DeviceStatus.ON && !onlineMonitoringActive && onlineBuffer.isNotEmpty())
    val isLoadingSessions by deviceManager.isLoadingState.collectAsState()
    val loadingProg by deviceManager.loadingProgress.collectAsState()
    val pendingNonOffDecision by deviceManager.pendingLegacyNonOffDecision.collectAsState()
    val lang = LocalAppLanguage.current
    val bugReportDlgVisible = remember { mutableStateOf(false) }
    // Read once per composition; when false, neither the bug-report entry nor any way to open the
    // dialog is shown.
    val bugReportSupported = PlatformLogging.supportsEncryptedLogExport
    // Анти-спам: если уже пробовали для текущего device в этой сессии — не дублируем фоновые вызовы getSessions из Navigation
    var sessionsRequestedForCurrentDevice by remember { mutableStateOf(false) }
    // Resets the once-per-device guard. It is keyed on the same deviceManager.device as the fetch
    // effect, so a new device gets one fresh attempt.
    LaunchedEffect(deviceManager.device) {
        sessionsRequestedForCurrentDevice = false
    }
    // Ожидается решение по легаси ECL и «не OFF» — не спамить getSessions.
    LaunchedEffect(pendingNonOffDecision) {
        // Marking the guard here means that once a decision is pending, the fetch effect below
        // will not call getSessions for this device even after the decision clears; only a device
        // change resets it.
        if (pendingNonOffDecision != null) {
            sessionsRequestedForCurrentDevice = true
        }
    }
    // Re-runs whenever the device, the loading flag, the count or the pending decision changes,
    // but the guard flag itself is not a key, so setting it never re-triggers this effect.
    LaunchedEffect(deviceManager.device, isLoadingSessions, sessionsCount, pendingNonOffDecision) {
        if (pendingNonOffDecision != null) {
            return@LaunchedEffect
        }
        val d = deviceManager.device
        // Devices that load all sessions eagerly on connect are never fetched from here; the guard
        // is set so later re-runs stay quiet as well.
        if (d?.eagerLoadAllSessionsOnConnect() == true) {
            sessionsRequestedForCurrentDevice = true
            return@LaunchedEffect
        }
        // Условия защищают от дублей: do not start spam while loading, and only once per device connect.
        if (!sessionsRequestedForCurrentDevice && !isLoadingSessions && deviceManager.device != null && sessionsCount == 0) {
            sessionsRequestedForCurrentDevice = true
            deviceManager.getSessions(false) // fire-and-forget, не ждём здесь
        }
    }
    LaunchedEffect(navigationState.currentScreen) {
        if (navigationState.currentScreen == Screen.Calibration) {
            AppLogger.info("Nav", "Redirect Screen.Calibration -> Screen.Device (legacy route)")
            navigationState.currentScreen = Screen.Device
        }
    }
    LaunchedEffect(offlineFromEcl, navigationState.currentScreen) {
        if (offlineFromEcl && navigationState.currentScreen == Screen.Online) {
            navigationState.currentScreen = Screen.Device
        }
    }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(width)
            .background(bg)
    ) {
        // Лого / заголовок
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (collapsed) 8.dp else 16.dp,
                    vertical = 14.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (collapsed) Arrangement.Center else Arrangement.SpaceBetween
        ) {
            // Collapsed mode hides the wordmark and subtitle and centres the toggle button alone
            // via the arrangement chosen above.
            if (!collapsed) {
                Column {
                    Image(
                        painter = painterResource(Res.drawable.eclerk_wordmark),
                        contentDescription = t(TrKey.SIDEBAR_BRAND),
                        modifier = Modifier
                            .padding(bottom = 2.dp)
                            .height(13.dp)
                            .widthIn(max = 84.dp),
                        alignment = Alignment.CenterStart,
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(
                            if (isDark) Color(0xFFFFFFFF) else Color(0xFF353535)
                        )
                    )
                    Text(
                        text = t(TrKey.SIDEBAR_SUBTITLE),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            // The collapse flag is changed only through NavigationState; this composable just
            // reads navigationState.sidebarCollapsed.
            IconButton(
                onClick = { navigationState.toggleSidebarByUser() },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_sidebar_menu),
                    contentDescription = if (collapsed) t(TrKey.SIDEBAR_EXPAND) else t(TrKey.SIDEBAR_COLLAPSE),
                    modifier = Modifier.size(18.dp),
                    tint = DS.textMuted(isDark)
                )
            }
        }

        HorizontalDivider(color = border)

        // Sessions count
        if (!collapsed) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .background(DS.container(isDark), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Column {
                    Text(
                        text = t(TrKey.SIDEBAR_SESSIONS_COUNT),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Shown while either the manager's loading flag or the progress object reports
                    // loading, so progress stays visible if only one of them is set.
                    if (isLoadingSessions || loadingProg.isLoading) {
                        Spacer(Modifier.height(4.dp))
                        val msg = loadingProg.message
                        // Picks the stage by message prefix in either language, for example a
                        // message starting with "Step 2/3" maps to the read stage. Anything
                        // unmatched, including a blank message, falls back to the generic load
                        // label.
                        val stageLabel = when {
                            msg.startsWith("Шаг 1/3") || msg.startsWith("Step 1/3") -> t(TrKey.SIDEBAR_STAGE_PREP)
                            msg.startsWith("Шаг 2/3") || msg.startsWith("Step 2/3") -> t(TrKey.SIDEBAR_STAGE_READ)
                            msg.startsWith("Шаг 3/3") || msg.startsWith("Step 3/3") -> t(TrKey.SIDEBAR_STAGE_PROCESS)
                            msg.startsWith("Очистка:") || msg.startsWith("Erase:") -> t(TrKey.SIDEBAR_STAGE_ERASE)
                            else -> t(TrKey.SIDEBAR_STAGE_LOAD)
                        }
                        // The fraction is scaled and truncated, so progress 0.374 shows as "
                        // (37%)". With no percent the suffix is empty and only the stage label
                        // shows.
                        val pct = if (loadingProg.hasPercent) " (${(loadingProg.progress * 100).toInt()}%)" else ""
                        Text(
                            text = "$stageLabel$pct",
                            color = if (isDark) Color(0xFFFFFFFF) else DS.textPrimaryLight,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The raw message is also shown below the stage label, capped at two
                        // lines; a blank message is replaced by a default text.
                        Text(
                            text = msg.ifBlank { t(TrKey.SIDEBAR_STAGE_DEFAULT) },
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        Spacer(Modifier.height(6.dp))
                        // With a known percent the bar is determinate and clamped to 0..1, so
                        // values outside that range still draw a valid bar. Otherwise an
                        // indeterminate bar is used.
                        if (loadingProg.hasPercent) {
                            LinearProgressIndicator(
                                progress = { loadingProg.progress.coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp),
                                color = DS.blue600,
                                trackColor = DS.border(isDark)
                            )
                        } else {
                            LinearProgressIndicator(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp),
                                color = DS.blue600,
                                trackColor = DS.border(isDark)
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                    Text(
                        text = "$sessionsCount",
                        color = if (isDark) Color(0xFFFFFFFF) else DS.textPrimaryLight,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (hasUnfinishedRecording) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = t(TrKey.SIDEBAR_OPEN_SESSION_BADGE),
                            color = Color(0xFFD97706),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            HorizontalDivider(color = border)
        } else {
            // Collapsed mode shows no counter at all, only a small gap before the nav items.
            Spacer(Modifier.height(4.dp))
        }

        // Main nav
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = if (collapsed) 4.dp else 8.dp)
        ) {
            // Fixed order of primary screens; Online is left out while data comes from an ECL
            // file, matching the redirect effect above.
            val screens = buildList {
                add(Screen.Device)
                if (!offlineFromEcl) add(Screen.Online)
                add(Screen.Data)
                add(Screen.Chart)
                add(Screen.Report)
                add(Screen.Audit)
            }
            // Only the Online entry can show the attention dot; the other entries always pass
            // false.
            screens.forEach { screen ->
                NavItem(
                    screen = screen,
                    selected = navigationState.currentScreen == screen,
                    isDark = isDark,
                    collapsed = collapsed,
                    showAttentionDot = screen == Screen.Online && showOnlineNavDot,
                    onClick = { navigationState.currentScreen = screen }
                )
            }
        }

        HorizontalDivider(color = border)

        Column(
            modifier = Modifier.padding(horizontal = if (collapsed) 4.dp else 8.dp, vertical = 4.dp)
        ) {
            // The utility entries sit below the weighted main column, so they stay pinned to the
            // bottom of the sidebar.
            NavItem(
                screen = Screen.OurDevices,
                selected = navigationState.currentScreen == Screen.OurDevices,
                isDark = isDark,
                collapsed = collapsed,
                showAttentionDot = false,
                onClick = { navigationState.currentScreen = Screen.OurDevices }
            )
            NavItem(
                screen = Screen.Instruction,
                selected = navigationState.currentScreen == Screen.Instruction,
                isDark = isDark,
                collapsed = collapsed,
                showAttentionDot = false,
                onClick = { navigationState.currentScreen = Screen.Instruction }
            )
            NavItem(
                screen = Screen.Settings,
                selected = navigationState.currentScreen == Screen.Settings,
                isDark = isDark,
                collapsed = collapsed,
                showAttentionDot = false,
                onClick = { navigationState.currentScreen = Screen.Settings }
            )
            // Opening only sets the flag; the dialog below reads it and clears it through
            // onDismiss.
            if (bugReportSupported) {
                BugReportNavItem(
                    isDark = isDark,
                    collapsed = collapsed,
                    onClick = { bugReportDlgVisible.value = true }
                )
            }
        }
        // Composed on every pass with its visibility driven by bugReportDlgVisible, so its state
        // stays owned by this sidebar.
        BugReportDialog(
            visible = bugReportDlgVisible.value,
            onDismiss = { bugReportDlgVisible.value = false },
            isDark = isDark,
            lang = lang
        )

        // Версия
        if (!collapsed) {
            Text(
                text = "v2.0 · © 2026 Northwind Labs",
                modifier = Modifier.padding(start = 20.dp, top = 4.dp, bottom = 12.dp),
                color = if (isDark) Color(0xFF52525B) else Color(0xFFBDBDBD),
                style = MaterialTheme.typography.labelSmall
            )
        } else {
            // Collapsed mode replaces the version text with bottom padding only.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Same two layouts and sizes as NavItem, but it is never selected, has a transparent background
 * and no attention dot; clicks only call onClick.
 */
@Composable
private fun BugReportNavItem(
    isDark: Boolean,
    collapsed: Boolean,
    onClick: () -> Unit
) {
    val icon = painterResource(Res.drawable.ic_alert_triangle)
    val color = if (isDark) Color(0xFF9CA3AF) else Color(0xFF374151)
    // Icon-only form with a fixed 40 dp height, so it lines up with collapsed NavItem rows; the
    // label survives only as the icon's content description.
    if (collapsed) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .height(40.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color.Transparent
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    painter = icon,
                    contentDescription = t(TrKey.NAV_BUG_REPORT),
                    modifier = Modifier.size(20.dp),
                    tint = color
                )
            }
        }
    } else {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color.Transparent
        ) {
            // Expanded form: icon and weighted label, with the same padding and spacing as NavItem
            // so rows align.
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    painter = icon,
                    contentDescription = t(TrKey.NAV_BUG_REPORT),
                    modifier = Modifier.size(20.dp),
                    tint = color
                )
                Text(
                    text = t(TrKey.NAV_BUG_REPORT),
                    modifier = Modifier.weight(1f),
                    color = color,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Renders one screen entry; screen supplies both the icon and the title key, and the title is
 * reused as the icon's content description in both layouts.
 */
@Composable
private fun NavItem(
    screen: Screen,
    selected: Boolean,
    isDark: Boolean,
    collapsed: Boolean,
    showAttentionDot: Boolean = false,
    onClick: () -> Unit
) {
    // Same color as the open-session badge in the counter box.
    val attentionDotColor = Color(0xFFD97706)
    val bgColor = if (selected) DS.blue600 else Color.Transparent
    // Selected rows get white content on a blue fill. Unselected rows use a muted grey chosen by
    // theme over a transparent background.
    val fgColor = when {
        selected -> Color.White
        isDark -> Color(0xFF9CA3AF)
        else -> Color(0xFF374151)
    }
    val icon = painterResource(screen.iconRes)
    // Collapsed rows are fixed at 40 dp high and centre the icon; expanded rows take their height
    // from padding and text.
    if (collapsed) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .height(40.dp),
            shape = RoundedCornerShape(8.dp),
            color = bgColor
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(icon, t(screen.titleKey), Modifier.size(20.dp), tint = fgColor)
                // In collapsed mode the dot is overlaid on the top-right corner of the icon box at
                // 7 dp, since there is no label to sit beside.
                if (showAttentionDot) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 6.dp, end = 8.dp)
                            .size(7.dp)
                            .background(attentionDotColor, CircleShape)
                    )
                }
            }
        }
    } else {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            shape = RoundedCornerShape(8.dp),
            color = bgColor
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(icon, t(screen.titleKey), Modifier.size(20.dp), tint = fgColor)
                // The weighted label pushes the optional dot to the row's trailing edge; selected
                // entries also switch to a semi-bold weight.
                Text(
                    text = t(screen.titleKey),
                    modifier = Modifier.weight(1f),
                    color = fgColor,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
                // In expanded mode the dot is 8 dp and sits inline after the label instead of
                // overlaying the icon.
                if (showAttentionDot) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(attentionDotColor, CircleShape)
                    )
                }
            }
        }
    }
}
