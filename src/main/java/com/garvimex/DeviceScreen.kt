@file:OptIn(ExperimentalMaterial3Api::class)

package com.garvimex

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.canonicalizeTimeHmsInput
import com.garvimex.common.dateString
import com.garvimex.common.dateTimeString
import com.garvimex.common.formatTimeHmsMaskInputOrCanonical
import com.garvimex.common.localeRU
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.HPA_TO_MMHG
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.data.DeviceData
import com.garvimex.device.localizedTitle
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceService
import com.garvimex.reports.HazardLatchAnalysis
import com.garvimex.reports.HazardLatchAnalyzer
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LabeledField
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.ui.shell.LoadingProgressCard
import com.garvimex.verification.FgisMeterVerification
import com.garvimex.verification.MeterVerificationOutcome
import com.garvimex.verification.MeterVerificationSummary
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_help
import org.jetbrains.compose.resources.painterResource

/** Preset recording intervals, in seconds, offered by the config card's period menu. */
private val PERIOD_OPTIONS = listOf(1, 5, 10, 30, 60, 120, 300, 600, 900, 1800, 3600)

/**
 * The Device screen: the info card with the status selector, the clock (live device only), the
 * config card and, on hazard-capable loggers, the hazard thresholds. The cards stay composed while
 * the manager is busy, so a running save is not cancelled; the progress card shows above them.
 */
@Composable
fun DeviceParameterTableScreen() {
    // Every card below takes the manager from DeviceService, so form writes, status changes and
    // clock requests all go through this one instance.
    val manager = DeviceService.manager
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    // Each collectAsState call subscribes this composable to a manager flow, so a new device, a
    // loading change, a progress step or a new clock reading recomposes the screen.
    val uiDevice = manager.uiDevice.collectAsState()
    val isLoading = manager.isLoadingState.collectAsState()
    // loadingProgress is read through a delegate, while the other flows stay as State objects so
    // they can be passed down and read later by the cards that need them.
    val loadingProgress by manager.loadingProgress.collectAsState()
    val offlineDevice = manager.offlineDevice.collectAsState()
    val deviceTime = manager.deviceTime.collectAsState()
    // The displayed device comes from uiDevice and may be the live logger or a model loaded from a
    // file. When it is null only the waiting card is shown, and the early return keeps every other
    // card and its remembered form state out of the composition.
    val device = deviceParameterTableUiDevice(uiDevice)
    if (device == null) {
        AppCard(isDark, Modifier.fillMaxWidth()) { noDeviceCardContent(isDark) }
        return
    }
    // Online is decided by manager.device rather than by the displayed device, so a file model
    // shown with nothing plugged in counts as offline: the clock card is skipped and the status
    // badge is disabled.
    val isOnline = manager.device != null
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The progress card is placed first in the column, above the cards it reports on.
        if (deviceParameterTableIsLoading(isLoading)) LoadingProgressCard(loadingProgress, isDark)
        DeviceInfoCard(device, isDark, isOnline)
        // TimeSyncCard asks for the device clock each time it enters the composition, so
        // reconnecting a logger triggers a fresh read.
        if (isOnline) TimeSyncCard(isDark)
        // ConfigCard gets the flow State objects rather than their values because it reads them
        // inside callbacks and dialogs; the lambda picks the Russian or English text by appLang.
        ConfigCard(offlineDevice, deviceTime, device.name, PERIOD_OPTIONS) { ru, en -> configCardTr(appLang, ru, en) }
        // The hazard card is added only when the device flags report hazard support; its fields
        // are remembered per serial number and config.
        if (device.flags.supportHazard) HazardCard(device, isDark)
    }
}

/**
 * Card of a device's stored fields and status selector. isOnlineDevice comes from the caller
 * rather than from device, so the displayed status can differ from device.status.
 */
@Composable
private fun DeviceInfoCard(device: Device, isDark: Boolean, isOnlineDevice: Boolean) {
    val manager = DeviceService.manager
    val uiScope = rememberCoroutineScope()
    val appLang = LocalAppLanguage.current
    // Open flag of the status dropdown. The badge sets it, and every menu choice or dismissal
    // clears it.
    val statusMenuExpanded = remember { mutableStateOf(false) }
    // Message under the header after a failed status change; deviceInfoApplyStatusChange sets it
    // to msgErr on failure and back to null on success.
    val statusChangeError = remember { mutableStateOf<String?>(null) }
    // True while the manager applies a status; the badge is disabled meanwhile, so a second change
    // cannot be started from the menu.
    val statusApplyInProgress = remember { mutableStateOf(false) }
    // Target waiting for confirmation. While it is non-null DeviceInfoCardContent shows the
    // stop-recording dialog, and either dialog button sets it back to null.
    val pendingStatusChange = remember { mutableStateOf<DeviceStatus?>(null) }
    // The error text is resolved in the language active at composition, and that string is what a
    // later failure shows.
    val msgErr = loc("Не удалось изменить статус", "Failed to change status")
    // Verification state is reset whenever a different device is shown
    val verificationBusy = remember(device.serialNumber) { mutableStateOf(false) }
    // Null hides the result card; because the holder is keyed on the serial number, another logger
    // starts with no old result on screen.
    val verificationSummary = remember(device.serialNumber) { mutableStateOf<MeterVerificationSummary?>(null) }
    val verificationError = remember(device.serialNumber) { mutableStateOf<String?>(null) }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        // All holders are passed down by reference, so the content and its callbacks share the
        // state objects created here.
        DeviceInfoCardContent(
            device, isOnlineDevice, uiScope, msgErr, isDark, appLang, manager, statusMenuExpanded,
            statusApplyInProgress, statusChangeError, pendingStatusChange, verificationSummary,
            verificationError, verificationBusy,
        )
    }
}

/**
 * Renders one verification result. The headline and lines are Russian only for AppLanguage.RU and
 * English for any other language, and the headline colour follows summary.tone with one branch per
 * tone value.
 */
@Composable
private fun MeterVerificationResultCard(
    summary: com.garvimex.verification.MeterVerificationSummary,
    appLang: AppLanguage,
    isDark: Boolean,
) {
    val headline = if (appLang == AppLanguage.RU) summary.headlineRu else summary.headlineEn
    val lines = if (appLang == AppLanguage.RU) summary.linesRu else summary.linesEn
    val headlineColor = when (summary.tone) {
        com.garvimex.verification.MeterVerificationTone.POSITIVE -> Color(0xFF15803D)
        com.garvimex.verification.MeterVerificationTone.WARNING -> Color(0xFFD97706)
        com.garvimex.verification.MeterVerificationTone.NEGATIVE -> DS.red600
        com.garvimex.verification.MeterVerificationTone.NEUTRAL -> DS.textSub(isDark)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            headline,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleSmall,
            color = headlineColor,
            fontWeight = FontWeight.SemiBold,
        )
        // Each entry of the chosen list becomes its own small muted line, in list order; an empty
        // list shows the headline alone.
        lines.forEach { line ->
            Text(
                line,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textSub(isDark),
            )
        }
        // The link row appears only when the summary has a registry URL and sanitizeFgisUserLink
        // returns a non-null string for it; a null at either step drops the row.
        summary.registryUrl?.let { url ->
            FgisMeterVerification.sanitizeFgisUserLink(url)?.let { safeUri ->
                val uriHandler = LocalUriHandler.current
                // The text shown is the string returned by sanitizeFgisUserLink, and the click
                // opens that same string through LocalUriHandler inside runCatching, so an error
                // while opening is caught and leaves the screen unchanged. With one line and no
                // wrapping, a long link is cut at the edge.
                Text(
                    text = safeUri,
                    modifier = Modifier
                        .wrapContentWidth(Alignment.Start)
                        .clickable { runCatching { uriHandler.openUri(safeUri) } },
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = DS.blue600,
                        textDecoration = TextDecoration.Underline,
                    ),
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * Checkbox and bold title of one threshold side; the title is greyed when enabled is false, and
 * the spacer after the Row lands in the caller's column as a gap before that side's fields.
 */
@Composable
private fun HazardBoundHeader(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    isDark: Boolean,
    enabled: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DsCheckbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            isDark = isDark
        )
        Text(
            text = title,
            color = if (enabled) DS.textPrimary(isDark) else DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    Spacer(Modifier.height(8.dp))
}

/**
 * One latched-violation line: an amber warning icon followed by red text, with a lighter red in
 * the dark theme.
 */
@Composable
private fun HazardViolationRow(text: String, isDark: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(
            painter = painterResource(Res.drawable.ic_alert_triangle),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DS.amber500
        )
        Text(
            text = text,
            color = if (isDark) Color(0xFFFCA5A5) else DS.red600,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Marks the lower side as off in the config. The level takes the off value for the device type:
 * zero for ECLERK_M_2PT and ECLERK_M_P, 0x8000 in both lower level slots for ECLERK_M_RHT and 7024
 * for any other type. The lower time is zeroed and the upper fields are not touched. It runs both
 * for an unchecked side before a threshold write and when the whole mode is switched off.
 */
private fun DeviceConfig.disableHazardLower(type: DeviceType) {
    when (type) {
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> hazardLvlLo = 0
        // On RHT the second level slot is set too, so the humidity limit of this side is switched
        // off along with the main one.
        DeviceType.ECLERK_M_RHT -> {
            hazardLvlLo = 0x8000
            hazardLvlLo2 = 0x8000
        }
        else -> hazardLvlLo = 7024
    }
    // The time is cleared for every type, after the type-specific level.
    hazardTimeLo = 0
}

/**
 * Upper counterpart of disableHazardLower with the same per-type off values. It writes
 * hazardLvlHi, hazardLvlHi2 on RHT and hazardTimeHi, and leaves the lower fields as they are.
 */
private fun DeviceConfig.disableHazardUpper(type: DeviceType) {
    when (type) {
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> hazardLvlHi = 0
        DeviceType.ECLERK_M_RHT -> {
            hazardLvlHi = 0x8000
            hazardLvlHi2 = 0x8000
        }
        else -> hazardLvlHi = 7024
    }
    hazardTimeHi = 0
}

/**
 * Label of the main threshold field. ECLERK_M_P is labelled as pressure in mmHg, the unit
 * HazardCard converts its stored values to. Every other type is labelled as temperature, including
 * RHT, whose humidity has a field of its own.
 */
@Composable
private fun hazardMainLabel(type: DeviceType): String = when (type) {
    DeviceType.ECLERK_M_P ->
        loc("Давление, мм рт.ст.", "Pressure, mmHg")
    else -> loc("Температура, °C", "Temperature, °C")
}

/**
 * Text put into a blank main field when a side is switched on: ECLERK_M_P gets 700 (lower) or 800
 * (upper) mmHg, and any other type gets -30 (lower) or 50 (upper) °C. These are field texts, so on
 * a write they go through parseHazardDouble and the codec like typed input.
 */
private fun defaultHazardMainValue(type: DeviceType, lower: Boolean): String =
    if (type == DeviceType.ECLERK_M_P) {
        if (lower) "700" else "800"
    } else {
        if (lower) "-30" else "50"
    }

/**
 * Blank humidity defaults on RHT: 0 % for the lower side and 100 % for the upper.
 */
private fun defaultHazardRhValue(lower: Boolean): String = if (lower) "0" else "100"

// Accepts a decimal comma; unparsable input yields 0.0
private fun parseHazardDouble(text: String): Double =
    text.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

/**
 * Status selector badge: a pill that shows a device status with its colours
 * and a hover state, clickable while enabled.
 */
@Composable
private fun StatusSelectorBadge(
    status: DeviceStatus,
    isDark: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Maps the status to background, text colour and label. ON, OFF and WAIT use their localized
    // titles, and any other value is labelled Unknown with the OFF colours.
    val (bg, fg, label) = when (status) {
        DeviceStatus.ON  -> Triple(
            DS.green600.copy(alpha = if (isDark) 0.20f else 0.10f),
            DS.green600,
            localizedTitle(status)
        )
        DeviceStatus.OFF -> Triple(
            DS.borderLight,
            DS.textMutedLight,
            localizedTitle(status)
        )
        DeviceStatus.WAIT -> Triple(
            DS.amber500.copy(alpha = 0.15f),
            DS.amber500,
            localizedTitle(status)
        )
        else -> Triple(DS.borderLight, DS.textMutedLight, loc("Неизвестно", "Unknown"))
    }
    // The interaction source is remembered so hover tracking survives recomposition. It is
    // attached only while the badge is enabled, so a disabled badge keeps its base colours.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The background animates from the base tint to a stronger tint of the text colour on hover.
    // When disabled, the target is the base tint whatever the hover state.
    val bgAnimated by animateColorAsState(
        when {
            !enabled -> bg
            hovered -> fg.copy(alpha = if (isDark) 0.24f else 0.16f)
            else -> bg
        },
        label = "status_badge_bg"
    )
    // The border is transparent when disabled, 0.22 alpha of the text colour at rest and 0.42 on
    // hover, and it animates the same way as the background.
    val borderAnimated by animateColorAsState(
        when {
            !enabled -> Color.Transparent
            hovered -> fg.copy(alpha = 0.42f)
            else -> fg.copy(alpha = 0.22f)
        },
        label = "status_badge_border"
    )

    // Clipping comes first in the chain, so the background, the border and the click ripple all
    // follow the 20dp rounded pill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bgAnimated, RoundedCornerShape(20.dp))
            .border(1.dp, borderAnimated, RoundedCornerShape(20.dp))
            .then(
                if (enabled) {
                    // Only an enabled badge gets hoverable and clickable; otherwise an empty
                    // Modifier is chained in, so the disabled badge ignores pointer input.
                    Modifier
                        .hoverable(interactionSource = interaction)
                        .clickable(onClick = onClick)
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Small dot in the status colour before the label.
        Box(Modifier.size(7.dp).clip(CircleShape).background(fg))
        Text(label, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        // The trailing mark shows whether the menu can open: a caret at 85 % alpha when the badge
        // is enabled, a faded dot when it is not.
        Text(if (enabled) "▾" else "•", color = fg.copy(alpha = if (enabled) 0.85f else 0.5f), fontSize = 11.sp)
    }
}

/**
 * Checkbox row for the config flags: a 20dp checkbox, an 8dp gap, then the label in the primary
 * text colour.
 */
@Composable
private fun DsCheckRow(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    isDark: Boolean,
    tooltip: String? = null,
) {
    Row(
        modifier = Modifier.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsCheckbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.size(20.dp),
            isDark = isDark,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
        // The help icon and its 4dp gap appear only when tooltip is non-null, so a null
        // tooltip leaves just the checkbox and label.
        if (tooltip != null) {
            Spacer(Modifier.width(4.dp))
            HoverTooltipHelpIcon(tooltip, isDark)
        }
    }
}

/**
 * Threshold input with its label above. The label may wrap to two lines while the field stays
 * single-line, and enabled = false greys out the input through the shared field colours.
 */
@Composable
private fun HazardDsField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier,
    enabled: Boolean = true,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodySmall,
            colors = dsFieldColors(isDark),
        )
    }
}

/**
 * Display text for an instant. An epoch second of zero or below counts as unset and shows a dash,
 * so Instant.EPOCH gives "—" rather than a 1970 time; other values go to dateTimeString.
 */
private fun fmtDateTime(instant: Instant): String {
    if (instant.epochSecond <= 0L) return "—"
    return dateTimeString(instant)
}

/**
 * Same unset rule as fmtDateTime, with the date alone through dateString.
 */
private fun fmtDate(instant: Instant): String {
    if (instant.epochSecond <= 0L) return "—"
    return dateString(instant)
}

/**
 * Free-form date-time parsing is left to parseDateTimeFlexible; a null result means the text could
 * not be read.
 */
private fun parseDateTime(s: String): Instant? =
    com.garvimex.common.parseDateTimeFlexible(s)

/**
 * Date text alone is parsed with the time fixed at midnight.
 */
private fun parseDateOnly(date: String): Instant? =
    com.garvimex.common.parseDateTimeForDeviceFields(date, "00:00:00")

/** Календарная дата из полей дата/время устройства. */
private fun parseDeviceDateToLocalDate(date: String, zone: ZoneId): LocalDate? =
    parseDateTimeForDeviceFields(date, "00:00:00")?.atZone(zone)?.toLocalDate()

/** Время из полей устройства, без даты. */
private fun parseInputTimeHms(s: String): LocalTime? =
    com.garvimex.common.parseTimeHmsFlexible(s)

/** HH:mm:ss для полей устройства из [LocalTime]. */
private fun fmtInputTimeFromLocalTime(t: LocalTime): String =
    t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))

/**
 * Date mask for typed text. Only digits are kept, at most eight, split as 2 + 2 + 4 and joined by
 * dots. A dot follows a group when more digits come after it, or, while typing, when that group
 * has just been completed. Trace: previous "1" and input "12" give "12."; input "1205" gives
 * "12.05."; input "12052026" gives "12.05.2026".
 */
private fun formatDateMaskInput(input: String, previous: String): String {
    val d = input.filter { it.isDigit() }.take(8)
    // Deletion is detected by the whole text getting shorter, dots included. Backspace on "12."
    // gives "12", which is shorter, so no dot is added again and the user can keep deleting.
    val isDeleting = input.length < previous.length

    val p1 = d.take(2)
    val p2 = d.drop(2).take(2)
    val p3 = d.drop(4).take(4)

    val res = StringBuilder()
    res.append(p1)
    // Second group: it is written after the first dot when a third digit exists, or when exactly
    // two digits were just typed, so the dot appears as soon as the day is complete.
    if (d.length > 2 || (!isDeleting && d.length == 2)) {
        res.append('.')
        res.append(p2)
    }
    // Third group: same rule at four digits, so "1205" shows as "12.05." with the year still
    // empty.
    if (d.length > 4 || (!isDeleting && d.length == 4)) {
        res.append('.')
        res.append(p3)
    }
    return res.toString()
}

/**
 * Field text for the start and stop dates: empty for unset instants, otherwise dd.MM.yyyy in the
 * system zone, the same layout the date mask produces.
 */
private fun fmtInputDate(instant: Instant): String =
    if (instant.epochSecond <= 0L) ""
    else DateTimeFormatter.ofPattern("dd.MM.yyyy", localeRU).withZone(ZoneId.systemDefault()).format(instant)

/**
 * Time field text with seconds in the system zone; unset instants give an empty field.
 */
private fun fmtInputTime(instant: Instant): String =
    if (instant.epochSecond <= 0L) ""
    else DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(instant)

/**
 * Preset label for a period in seconds. Minutes and hours come from integer division, so 30 gives
 * "30 s", 300 gives "5 min", 3600 gives "1 h" and 90 gives "1 min".
 */
private fun periodStr(seconds: Int, lang: AppLanguage): String {
    val sec = if (lang == AppLanguage.RU) "с" else "s"
    val min = if (lang == AppLanguage.RU) "мин" else "min"
    val hour = if (lang == AppLanguage.RU) "ч" else "h"
    return when {
        seconds < 60 -> "$seconds $sec"
        seconds < 3600 -> "${seconds / 60} $min"
        else -> "${seconds / 3600} $hour"
    }
}

private fun deviceParameterTableUiDevice(uiDevice: State<Device?>): Device? = uiDevice.value
private fun deviceParameterTableIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

/**
 * Placeholder shown while no device is available: a spinner with a waiting message centred in a
 * 140dp box.
 */
@Composable
private fun ColumnScope.noDeviceCardContent(isDark: Boolean) {
    Box(modifier = Modifier.fillMaxWidth().height(140.dp), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(modifier = Modifier.size(36.dp), color = DS.blue600, strokeWidth = 3.dp)
            Text(
                loc("Ожидание подключения устройства…", "Waiting for device connection..."),
                style = MaterialTheme.typography.bodyMedium, color = DS.textMuted(isDark)
            )
        }
    }
}

/**
 * Handles a menu choice. The menu closes first, and picking the status the device already has
 * stops there. The manager decides whether the change needs the stop-recording confirmation: if
 * so, the target is parked in pendingStatusChange and the dialog takes over; otherwise the change
 * starts at once in uiScope.
 */
private fun deviceInfoCardStatusChange(
    target: DeviceStatus,
    device: Device,
    manager: DeviceManager,
    uiScope: CoroutineScope,
    statusMenuExpanded: MutableState<Boolean>,
    pendingStatusChange: MutableState<DeviceStatus?>,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>
) {
    statusMenuExpanded.value = false
    if (target == device.status) return
    if (manager.deviceStatusChangeNeedsRecordingConfirm(device.status, target)) {
        // Only the target is stored here. The write waits for onStatusConfirm, and dismissing the
        // dialog drops the target.
        pendingStatusChange.value = target
    } else {
        uiScope.launch {
            deviceInfoStatusChangeDirect(target, manager, msgErr, statusApplyInProgress, statusChangeError)
        }
    }
}

/**
 * Confirm path: the pending target is cleared first so the dialog leaves the composition, then the
 * same apply routine as the direct path runs in uiScope.
 */
private fun onStatusConfirm(
    uiScope: CoroutineScope,
    pendingStatusChange: MutableState<DeviceStatus?>,
    target: DeviceStatus,
    manager: DeviceManager,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
) {
    pendingStatusChange.value = null
    uiScope.launch {
        deviceInfoStatusChangeConfirmed(target, manager, msgErr, statusApplyInProgress, statusChangeError)
    }
}


/**
 * Status menu entries in the fixed order OFF, WAIT, ON. The current status is listed too, and
 * choosing it just closes the menu.
 */
@Composable
private fun ColumnScope.StatusMenuItems(
    device: Device,
    manager: DeviceManager,
    uiScope: CoroutineScope,
    msgErr: String,
    statusMenuExpanded: MutableState<Boolean>,
    pendingStatusChange: MutableState<DeviceStatus?>,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>
) {
    listOf(DeviceStatus.OFF, DeviceStatus.WAIT, DeviceStatus.ON).forEach { st ->
        val onClickBlock =
            remember(st.ordinal, device, manager, uiScope, msgErr) {
                {
                    deviceInfoCardStatusChange(
                        st,
                        device,
                        manager,
                        uiScope,
                        statusMenuExpanded,
                        pendingStatusChange,
                        msgErr,
                        statusApplyInProgress,
                        statusChangeError,
                    )
                }
            }
        DropdownMenuItem(
            text = { Text(localizedTitle(st)) },
            onClick = onClickBlock,
        )
    }
}

/**
 * Verify click: the result and error are cleared before the check starts, so an earlier outcome
 * disappears while the new one loads. The check runs in uiScope and raises the busy flag there.
 */
private fun onVerifyClick(
    uiScope: CoroutineScope,
    verificationSummary: MutableState<MeterVerificationSummary?>,
    verificationError: MutableState<String?>,
    device: Device,
    appLang: AppLanguage?,
    verificationBusy: MutableState<Boolean>,
) {
    val block = verificationBlock(device, appLang, verificationBusy, verificationSummary, verificationError)
    verificationSummary.value = null
    verificationError.value = null
    uiScope.launch(block = block)
}

// The check runs deviceInfoVerification; a missing language gets the English texts.
private fun verificationBlock(
    device: Device,
    appLang: AppLanguage?,
    verificationBusy: MutableState<Boolean>,
    verificationSummary: MutableState<MeterVerificationSummary?>,
    verificationError: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    deviceInfoVerification(device, appLang ?: AppLanguage.EN, verificationBusy, verificationSummary, verificationError)
}

/**
 * Asked before a change that stops the running recording (ON to OFF or WAIT). Back or an outside
 * tap keeps recording, the same as the dismiss button.
 */
@Composable
private fun DeviceStatusChangeConfirmDialog(
    target: DeviceStatus,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(min = 400.dp, max = 580.dp)
                .background(DS.surface(isDark), RoundedCornerShape(16.dp))
                .border(1.dp, DS.border(isDark), RoundedCornerShape(16.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The message joins the translated prefix, the target's localized title and the
            // translated suffix, in that order.
            Text(
                t(TrKey.DEVICE_STATUS_CHANGE_STOP_RECORDING_PREFIX) + localizedTitle(target) +
                    t(TrKey.DEVICE_STATUS_CHANGE_STOP_RECORDING_SUFFIX),
                style = MaterialTheme.typography.bodyMedium,
                color = DS.textPrimary(isDark),
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SecondaryButton(t(TrKey.DEVICE_STATUS_CHANGE_CONTINUE_RECORDING), onDismiss, isDark, Modifier.weight(1f))
                // The stop-and-save button is red and takes weight 1.4 against 1 for the other
                // button, so it is the wider of the two; its label comes from
                // DeviceStatusChangeConfirmDialogSlots.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1.4f),
                    colors = ButtonDefaults.buttonColors(containerColor = DS.red600, contentColor = Color.White),
                    content = DeviceStatusChangeConfirmDialogSlots.stopAndSaveButtonText,
                )
            }
        }
    }
}

/**
 * Shared apply step for both status paths. The in-progress flag is raised while
 * manager.applyDeviceStatusChange suspends, the error text is set from the Boolean result (null on
 * success, msgErr on failure), and the flag is lowered at the end.
 */
suspend fun deviceInfoApplyStatusChange(
    manager: DeviceManager,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
    target: DeviceStatus
) {
    statusApplyInProgress.value = true
    val ok = manager.applyDeviceStatusChange(target)
    // A success clears any message left by an earlier failure.
    statusChangeError.value = if (ok) null else msgErr
    statusApplyInProgress.value = false
}

// Content of the device information card: the header with the status selector and its menu,
// the status change confirmation, the device details and the FGIS ARSHIN verification check.
@Composable
private fun ColumnScope.DeviceInfoCardContent(
    device: Device,
    isOnlineDevice: Boolean,
    scope: CoroutineScope,
    msgErr: String,
    isDark: Boolean,
    appLang: AppLanguage,
    manager: DeviceManager,
    statusMenuExpanded: MutableState<Boolean>,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
    pendingStatusChange: MutableState<DeviceStatus?>,
    verificationSummary: MutableState<MeterVerificationSummary?>,
    verificationError: MutableState<String?>,
    verificationBusy: MutableState<Boolean>,
) {
    // Header row: type and quoted name on the left, status badge and its menu on the right.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                device.typeTitle,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "\"${device.name}\"",
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The badge and its DropdownMenu share one Box, so the menu opens anchored to the badge.
        // The badge can open it only while the device is online and no change is running.
        Box(contentAlignment = Alignment.TopStart) {
            StatusSelectorBadge(
                status = device.status,
                isDark = isDark,
                enabled = isOnlineDevice && !statusApplyInProgress.value,
                onClick = { statusMenuExpanded.value = true }
            )
            DropdownMenu(
                expanded = statusMenuExpanded.value,
                onDismissRequest = { statusMenuExpanded.value = false }
            ) {
                StatusMenuItems(
                    device, manager, scope, msgErr, statusMenuExpanded, pendingStatusChange,
                    statusApplyInProgress, statusChangeError,
                )
            }
        }
    }

    // The error stays under the header until a later change succeeds, because only
    // deviceInfoApplyStatusChange resets it.
    statusChangeError.value?.let { err ->
        Spacer(Modifier.height(6.dp))
        Text(err, color = DS.red600, style = MaterialTheme.typography.labelSmall)
    }

    // The confirmation dialog stays composed while a target is pending; its dismiss clears the
    // target without any device call.
    pendingStatusChange.value?.let { target ->
        DeviceStatusChangeConfirmDialog(
            target = target,
            isDark = isDark,
            onDismiss = { pendingStatusChange.value = null },
            onConfirm = {
                onStatusConfirm(
                    scope, pendingStatusChange, target, manager, msgErr, statusApplyInProgress, statusChangeError,
                )
            }
        )
    }

    AppDivider(isDark, Modifier.padding(vertical = 14.dp))

    // Label and value pairs for the details grid; the manufacture date shows a dash when the
    // stored instant is not after the epoch.
    val infoItems = listOf(
        loc("Тип прибора", "Device type") to device.typeTitle,
        loc("Серийный номер", "Serial number") to device.serialNumber.toString(),
        loc("Версия ПО", "Firmware version") to device.firmwareVersion,
        loc("Статус", "Status") to localizedTitle(device.status),
        loc("Дата изготовл.", "Manufacture date") to (device.config.dateManufactured.takeIf { it.epochSecond > 0 }?.let { fmtDate(it) } ?: "—")
    )
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Items are laid out two per row, so the five items give rows of 2, 2 and 1.
        infoItems.chunked(2).forEach { rowItems ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                rowItems.forEach { (k, v) ->
                    Column(Modifier.weight(1f)) {
                        Text(k, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
                        Text(v, color = DS.textPrimary(isDark), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // A lone item in the last row gets a weighted spacer beside it, so it keeps half
                // the width instead of spanning the row.
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    // The section receives plain values plus the verify callback. It reads the state but changes it
    // only through that callback.
    meterVerificationSection(
        verificationBusy = verificationBusy.value,
        verificationSummary = verificationSummary.value,
        verificationError = verificationError.value,
        isDark = isDark,
        appLang = appLang,
        onVerify = {
            onVerifyClick(scope, verificationSummary, verificationError, device, appLang, verificationBusy)
        },
    )
}

/**
 * Verification block: the check button is disabled with a spinner beside it while busy, and below
 * it comes an error in red or the result card. deviceInfoVerification sets one of the two and
 * nulls the other, so after a check only one shows.
 */
@Composable
private fun ColumnScope.meterVerificationSection(
    verificationBusy: Boolean,
    verificationSummary: MeterVerificationSummary?,
    verificationError: String?,
    isDark: Boolean,
    appLang: AppLanguage,
    onVerify: () -> Unit,
) {
    Text(
        loc("Поверка в ФГИС АРШИН", "Verification FGIS ARSHIN"),
        color = DS.textMuted(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SecondaryButton(
            loc("Проверить поверку", "Check verification"),
            onVerify,
            isDark,
            enabled = !verificationBusy,
        )
        if (verificationBusy) {
            CircularProgressIndicator(Modifier.size(22.dp), color = DS.blue600, strokeWidth = 2.dp)
        }
    }
    verificationError?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = DS.red600, lineHeight = 18.sp, style = MaterialTheme.typography.bodySmall)
    }
    verificationSummary?.let {
        Spacer(Modifier.height(8.dp))
        MeterVerificationResultCard(it, appLang, isDark)
    }
}

/**
 * Side-by-side clock readings in two equal columns. The device column shows a dash when no time
 * has been read yet or the reading is not after the epoch.
 */
@Composable
private fun ColumnScope.TimeSyncCardTimeRows(
    isDark: Boolean,
    sysTime: String,
    deviceTime: Instant?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = loc("Системное время", "System time"),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark)
            )
            Text(
                text = sysTime,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = DS.textPrimary(isDark)
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = loc("Время устройства", "Device time"),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark)
            )
            Text(
                text = deviceTime?.let { fmtDateTime(it) } ?: "—",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = DS.textPrimary(isDark)
            )
        }
    }
}

private fun timeSyncCardDeviceTime(deviceTime: State<Instant?>) = deviceTime.value

private fun timeSyncCardSysTime(sysTime: MutableState<String>) = sysTime.value

/**
 * The ticker in TimeSyncCard writes the formatted PC time through this setter once a second.
 */
private fun timeSyncCardEditTimeChanged(sysTime: MutableState<String>, value: String) {
    sysTime.value = value
}

// Content of the time card: title, time rows, refresh and sync-with-PC buttons.
@Composable
private fun ColumnScope.TimeSyncCardBody(
    isDark: Boolean,
    sysTime: MutableState<String>,
    deviceTime: State<Instant?>,
    manager: DeviceManager,
) {
    SectionTitle(loc("Время", "Time"), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        TimeSyncCardTimeRows(isDark, timeSyncCardSysTime(sysTime), timeSyncCardDeviceTime(deviceTime))
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Refresh asks the manager for the device clock with the argument true. The new value
        // arrives through the deviceTime flow collected in TimeSyncCard and appears in the rows
        // above.
        SecondaryButton(
            loc("Обновить", "Refresh"),
            remember(manager) { { manager.getDeviceTime(true) } },
            isDark,
        )
        // Sync sets the device clock from the PC. Both lambdas are remembered per manager
        // instance, so the buttons keep the same handlers across recompositions.
        PrimaryButton(
            loc("Синхронизировать с ПК", "Sync with PC"),
            remember(manager) { { manager.setDeviceTime() } },
        )
    }
}

/**
 * Picks the Russian or English variant; any language other than RU gets English.
 */
private fun configCardTr(appLang: AppLanguage, ru: String, en: String): String {
    return if (appLang == AppLanguage.RU) ru else en
}

private fun configCardOnTemplateNameChange(templateNameInput: MutableState<String>, newName: String) {
    templateNameInput.value = newName
}

// Saves the current settings as a template under a file-system-safe name.
private fun configCardSaveTemplate(
    cfg: DeviceConfig,
    tr: (String, String) -> String,
    templateNameInput: MutableState<String>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
) {
    // Builds the template file name from the dialog input. The text is trimmed, each of \ / : * ?
    // " < > | is replaced by an underscore, the result is cut to 64 characters, and an empty
    // result becomes template_ plus the current milliseconds. Example: " lab/room 3 " becomes
    // "lab_room 3".
    val safeName = templateNameInput.value.trim()
        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .take(64)
        .ifEmpty { "template_${System.currentTimeMillis()}" }
    // Non-numeric period text falls back to the device's current period. Only the low 16 bits are
    // kept, so "70000" is stored as 4464 and "-1" as 65535. Hazard levels and times come from cfg,
    // not from the edited fields.
    val tpl = LoggerTemplate(
        name.value,
        (period.value.toIntOrNull() ?: cfg.period) and 0xFFFF,
        recType.value.name,
        startType.value.name,
        blinking.value,
        cfg.hazardLvlLo,
        cfg.hazardLvlHi,
        cfg.hazardTimeLo,
        cfg.hazardTimeHi,
    )
    // The name stored inside the template is the device name field, while the file is named
    // safeName, so the two can differ; the audit entry and the status message use the file name.
    LoggerTemplate.save(tpl, safeName)
    AuditLogger.log(AuditAction.TEMPLATE_SAVE, tr("Шаблон", "Template") + ": " + safeName)
    // The status contains the word for template, which the config card's colour check matches, so
    // this message is shown in green.
    saveStatus.value = tr("Шаблон «", "Template \"") + safeName + tr("» сохранён", "\" saved")
    showSaveDialog.value = false
    // The dialog closes and the input is emptied; the next open fills it again from the device
    // name.
    templateNameInput.value = ""
}

/**
 * Sync-with-PC branch of the clock-skew dialog, which does not write the configuration.
 * configCardTimeSync then waits, reads the clock back and leaves a message asking the user to save
 * again.
 */
private fun configCardSyncClock(
    manager: DeviceManager,
    saveScope: CoroutineScope,
    showClockSkewDialog: MutableState<Boolean>,
    tr: (String, String) -> String,
    saveStatus: MutableState<String>,
) {
    // The dialog closes first, and the device clock is set before it is read back in
    // saveScope.
    showClockSkewDialog.value = false
    manager.setDeviceTime()
    saveScope.launch {
        configCardTimeSync(manager, tr, saveStatus)
    }
}

/**
 * The save dialog opens with the device name as the suggested template name. A blank name gives an
 * empty field, so saving without typing falls back to the timestamped file name.
 */
private fun configCardOpenSaveDialog(
    name: MutableState<String>,
    templateNameInput: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
) {
    templateNameInput.value = name.value.ifBlank { "" }
    showSaveDialog.value = true
}

/**
 * The template list is read from storage again each time the menu opens or closes, so files added
 * or deleted elsewhere show up the next time it opens.
 */
private fun configCardOnTemplateExpandedChange(
    savedTemplates: MutableState<List<Pair<String, File>>>,
    templateExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    savedTemplates.value = LoggerTemplate.listTemplates()
    templateExpanded.value = expanded
}

/**
 * One template entry on a single line, cut with an ellipsis when it is longer than the menu width.
 */
@Composable
private fun ConfigCardTemplateItemText(isDark: Boolean, displayName: String) {
    Text(
        displayName,
        color = DS.textPrimary(isDark),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * This is the template button and its menu. Choosing an entry fills every form state passed in
 * here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.TemplateMenuContent(
    templateExpanded: MutableState<Boolean>,
    savedTemplates: MutableState<List<Pair<String, File>>>,
    isDark: Boolean,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    tr: (String, String) -> String,
    periodOptions: List<Int>,
    saveStatus: MutableState<String>
) {
    // The button's own onClick is empty. Opening and closing come from menuAnchor, which makes
    // ExposedDropdownMenuBox call onExpandedChange on a click.
    Button(
        onClick = {},
        shape = RoundedCornerShape(6.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor         = DS.blue600,
            contentColor           = Color.White,
        ),
        modifier = Modifier.height(30.dp).menuAnchor(
            type    = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
            enabled = true,
        ),
    ) {
        DeviceScreenSlots.templateMenuButtonText(this)
    }
    // The menu width stays between 280 and 360dp, so long template names are cut rather than
    // stretching it.
    ExposedDropdownMenu(
        expanded = templateExpanded.value,
        onDismissRequest = { templateExpanded.value = false },
        modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
    ) {
        templateMenuItems(savedTemplates, isDark, templateExpanded, name, period, periodCustom, recType, startType, blinking, tr, periodOptions, saveStatus)
    }
}

/**
 * Period menu entries: the first switches to custom entry, and the rest are the presets. Choosing
 * a preset leaves custom mode and stores its seconds as text, so 300 becomes "300", which the
 * field then shows as "5 min".
 */
@Composable
private fun ColumnScope.PeriodDropdownItems(
    periodCustom: MutableState<Boolean>,
    period: MutableState<String>,
    cfg: DeviceConfig,
    periodOptions: List<Int>,
    isDark: Boolean,
    periodExpanded: MutableState<Boolean>,
    appLang: AppLanguage
) {
    // Choosing this entry makes the period field editable; the menu closes after either kind of
    // choice.
    DropdownMenuItem(
        text = { Text(loc("Свой интервал (в секундах)", "Your interval (in seconds)"), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = {
            periodCustom.value = true
            // Если введённое значение не число — берём младшие 16 бит периода из конфигурации
            if (period.value.toIntOrNull() == null)
                period.value = (cfg.period and 0xFFFF).toString()
            periodExpanded.value = false
        },
    )
    periodOptions.forEach { p ->
        DropdownMenuItem(
            text = { Text(periodStr(p, appLang), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
            onClick = {
                periodCustom.value = false
                period.value = p.toString()
                periodExpanded.value = false
            },
        )
    }
}

// The period and record-type dropdown fields of the
// config card, their menus, and small helpers that read and write their expanded and
// value states.

/** Period field: read-only preset text, or editable text when a custom period is chosen. */
@Composable
private fun ExposedDropdownMenuBoxScope.periodField(
    periodValue: Int, appLang: AppLanguage, isDark: Boolean,
    periodCustom: MutableState<Boolean>, period: MutableState<String>,
    periodExpanded: MutableState<Boolean>, cfg: DeviceConfig,
    periodOptions: List<Int>
) {
    // In preset mode the field shows periodStr of the current value and is read-only. In custom
    // mode it shows the raw digits and takes input through onPeriodInput.
    OutlinedTextField(
        value = if (!isPeriodCustom(periodCustom)) periodStr(periodValue, appLang) else periodText(period),
        onValueChange = { input -> onPeriodInput(periodCustom, period, input) },
        readOnly = !isPeriodCustom(periodCustom),
        trailingIcon = { periodTrailingIcon(periodExpanded) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        textStyle = MaterialTheme.typography.bodySmall,
        colors = dsFieldColors(isDark)
    )
    ExposedDropdownMenu(expanded = isPeriodExpanded(periodExpanded), onDismissRequest = { setPeriodExpanded(periodExpanded, false) }) {
        PeriodDropdownItems(periodCustom, period, cfg, periodOptions, isDark, periodExpanded, appLang)
    }
}

/** Read-only record-type field with a dropdown of all known record types. */
@Composable
private fun ExposedDropdownMenuBoxScope.recField(
    isDark: Boolean, recType: MutableState<DeviceConfig.RecordType>,
    recExpanded: MutableState<Boolean>
) {
    // The record type field is read-only, so its value changes only through the menu below.
    OutlinedTextField(
        value = localizedTitle(recTypeValue(recType)),
        onValueChange = { input -> onRecInputChanged(input) },
        readOnly = true,
        trailingIcon = { recTrailingIcon(recExpanded) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        textStyle = MaterialTheme.typography.bodySmall,
        colors = dsFieldColors(isDark)
    )
    ExposedDropdownMenu(expanded = isRecExpanded(recExpanded), onDismissRequest = { setRecExpanded(recExpanded, false) }) {
        recTypeMenu(recType, isDark, recExpanded)
    }
}

@Composable
private fun recTrailingIcon(recExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isRecExpanded(recExpanded))
}

@Composable
private fun ColumnScope.recTypeItemLabel(rt: DeviceConfig.RecordType, isDark: Boolean) {
    Text(localizedTitle(rt), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ColumnScope.recTypeMenu(
    recType: MutableState<DeviceConfig.RecordType>, isDark: Boolean,
    recExpanded: MutableState<Boolean>
) {
    // UNKNOWN is filtered out, so the field can show it when the config holds it, but it cannot be
    // chosen.
    DeviceConfig.RecordType.entries.filter { it != DeviceConfig.RecordType.UNKNOWN }.forEach { rt ->
        DropdownMenuItem(
            text = { recTypeItemLabel(rt, isDark) },
            onClick = { selectRecType(rt, recType, recExpanded) }
        )
    }
}

/**
 * Stores the choice, then closes the menu.
 */
private fun selectRecType(rt: DeviceConfig.RecordType, recType: MutableState<DeviceConfig.RecordType>, recExpanded: MutableState<Boolean>) {
    setRecType(recType, rt)
    setRecExpanded(recExpanded, false)
}

private fun onRecInputChanged(input: String) {}

private fun recExpandedChanged(recExpanded: MutableState<Boolean>, expanded: Boolean) {
    setRecExpanded(recExpanded, expanded)
}

private fun stExpandedChanged(stExpanded: MutableState<Boolean>, expanded: Boolean) {
    setStExpanded(stExpanded, expanded)
}

private fun isPeriodExpanded(periodExpanded: MutableState<Boolean>) = periodExpanded.value

private fun isPeriodCustom(periodCustom: MutableState<Boolean>) = periodCustom.value

private fun periodText(period: MutableState<String>) = period.value

/**
 * Outside custom mode the field is read-only and input is ignored. Digits only and at most 6 of
 * them, so the largest custom value is 999999.
 */
private fun onPeriodInput(periodCustom: MutableState<Boolean>, period: MutableState<String>, input: String) {
    // В режиме своего интервала — только цифры, не более 6
    if (periodCustom.value)
        period.value = input.filter { c -> c.isDigit() }.take(6)
}

@Composable
private fun periodTrailingIcon(periodExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = periodExpanded.value)
}

private fun recTypeValue(recType: MutableState<DeviceConfig.RecordType>) = recType.value

private fun setRecType(recType: MutableState<DeviceConfig.RecordType>, rt: DeviceConfig.RecordType) {
    recType.value = rt
}

private fun setStExpanded(stExpanded: MutableState<Boolean>, isOpen: Boolean) {
    stExpanded.value = isOpen
}

private fun setPeriodExpanded(periodExpanded: MutableState<Boolean>, isOpen: Boolean) {
    periodExpanded.value = isOpen
}

private fun isRecExpanded(recExpanded: MutableState<Boolean>) = recExpanded.value

private fun setRecExpanded(recExpanded: MutableState<Boolean>, isOpen: Boolean) {
    recExpanded.value = isOpen
}

/**
 * Start type picker: a read-only field plus a menu of every StartType except UNKNOWN. The choice
 * drives InnerContainerContent: TIME shows the daily-cycle flag and the start and stop rows, and
 * BUTTON shows the delay field on loggers that have it.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.startTypeMenuBox(
    isDark: Boolean,
    startType: MutableState<DeviceConfig.StartType>,
    stExpanded: MutableState<Boolean>,
) {
    OutlinedTextField(
        value = startType.value.localizedTitle(),
        onValueChange = {},
        readOnly = true,
        label = null,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(stExpanded.value) },
        textStyle = MaterialTheme.typography.bodySmall,
        colors = dsFieldColors(isDark),
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
    )
    ExposedDropdownMenu(expanded = stExpanded.value, onDismissRequest = { stExpanded.value = false }) {
        DeviceConfig.StartType.entries.filter { it != DeviceConfig.StartType.UNKNOWN }.forEach { st ->
            DropdownMenuItem(
                text = {
                    Text(st.localizedTitle(), style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
                },
                onClick = {
                    startType.value = st
                    stExpanded.value = false
                },
            )
        }
    }
}

// Keeps only digits, at most two of them, and clears the save status.
private fun onStartDelayChange(
    input: String,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
) {
    // Example: "1a5x3" becomes "15". The two-digit cap makes 99 the largest text, and
    // validateConfigBeforeWrite checks the range with isValidStartDelayMinutes.
    startDelayMin.value = input.filter { c -> c.isDigit() }.take(2)
    saveStatus.value = ""
}

/**
 * Copies a DeviceConfig into every form field and clears the status line; ConfigCard's
 * LaunchedEffect and the Reset button run it. The period is shown as its low 16 bits and flagged
 * custom when that number is not a preset, so 45 becomes "45" in custom mode while 300 stays a
 * preset. Unset start and stop instants give empty date and time fields.
 */
private fun applyConfigToForm(
    cfg: DeviceConfig,
    periodOptions: List<Int>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    periodCustom: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
) {
    // The stored name is clamped to the device name limit before it reaches the field, so a
    // freshly loaded config passes the Save button's length check.
    name.value = DeviceConfig.clampToDeviceNameLimit(cfg.name)
    period.value = (cfg.period and 0xFFFF).toString()
    recType.value = cfg.recordType
    startType.value = cfg.startType
    blinking.value = cfg.isBlinking
    scheduled.value = cfg.isScheduled
    periodCustom.value = (cfg.period and 0xFFFF) !in periodOptions
    alarmDate.value = fmtInputDate(cfg.timeAlarm)
    alarmTime.value = fmtInputTime(cfg.timeAlarm)
    stopDate.value = fmtInputDate(cfg.timeRecStop)
    stopTime.value = fmtInputTime(cfg.timeRecStop)
    startDelayMin.value = cfg.startDelayMinutes.toString()
    saveStatus.value = ""
}

/**
 * Fills name, period, custom flag, record type, start type and the display flag from
 * LastConfigStore; scheduling, dates and start delay keep their current values. The message
 * contains the previous-device phrase that the config card's colour check treats as success.
 */
private fun applyLastConfig(
    tr: (ru: String, en: String) -> String,
    periodOptions: List<Int>,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>,
) {
    LastConfigStore.apply { entry ->
        name.value = entry.name
        period.value = entry.period.toString()
        // Only the custom flag uses the low 16 bits; the period text is the stored number as it
        // is.
        periodCustom.value = (entry.period and 0xFFFF) !in periodOptions
        recType.value = entry.recordType
        startType.value = entry.startType
        blinking.value = entry.isBlinking
    }
    saveStatus.value = tr("Настройки с прошлого прибора подставлены в форму", "Previous device settings were applied to the form")
}

/**
 * Configuration editor. All form fields are remembered here and passed by reference to the card
 * body, the dialogs and the save helpers, which read and write them directly. The card returns
 * early when there is neither a live device nor a loaded file model. Dialogs and pickers are
 * composed after the card whenever their flags are set.
 */
@Composable
fun ConfigCard(
    offlineDevState: State<Device?>,
    deviceTimeState: State<Instant?>,
    deviceName: String,
    periodOptions: List<Int>,
    tr: (String, String) -> String,
) {

    // The initial value is taken only on first composition, so later changes to deviceName do not
    // reset the field. The config loaded below fills it in as well.
    val name = remember { mutableStateOf(deviceName) }
    // Empty until the LaunchedEffect below fills it from the config.
    val period = remember { mutableStateOf("") }
    val periodCustom = remember { mutableStateOf(false) }
    val recType = remember { mutableStateOf(DeviceConfig.RecordType.TEMP) }
    val startType = remember { mutableStateOf(DeviceConfig.StartType.IMMEDIATE) }
    val blinking = remember { mutableStateOf(true) }
    // Daily-cycle flag; it reaches the device only with the TIME start type, because
    // commitConfigToDevice writes false otherwise.
    val scheduled = remember { mutableStateOf(false) }
    val alarmDate = remember { mutableStateOf("") }
    val alarmTime = remember { mutableStateOf("") }
    val stopDate = remember { mutableStateOf("") }
    val stopTime = remember { mutableStateOf("") }
    // Four picker flags, set by the buttons in the date and time rows and cleared by a selection
    // or a dismissal.
    val showAlarmDatePicker = remember { mutableStateOf(false) }
    val showStopDatePicker = remember { mutableStateOf(false) }
    val showAlarmTimePicker = remember { mutableStateOf(false) }
    val showStopTimePicker = remember { mutableStateOf(false) }

    // Zone used to turn picked dates into instants; fmtInputDate formats in the system zone too,
    // so a picked day shows as that same day.
    val zoneCfg = ZoneId.systemDefault()

    // A picked date becomes midnight in the system zone, is written to the field as dd.MM.yyyy and
    // closes the picker; the time field keeps its value.
    fun onAlarmDateSelected(selected: LocalDate) {
        val selectedInstant = selected.atStartOfDay(zoneCfg).toInstant()
        alarmDate.value = fmtInputDate(selectedInstant)
        showAlarmDatePicker.value = false
    }
    fun onStopDateSelected(selected: LocalDate) {
        val selectedInstant = selected.atStartOfDay(zoneCfg).toInstant()
        stopDate.value = fmtInputDate(selectedInstant)
        showStopDatePicker.value = false
    }
    // A picked time is written as HH:mm:ss with the seconds the picker gives, and the picker
    // closes.
    fun onAlarmTimeSelected(t: LocalTime) {
        alarmTime.value = fmtInputTimeFromLocalTime(t)
        showAlarmTimePicker.value = false
    }
    fun onStopTimeSelected(t: LocalTime) {
        stopTime.value = fmtInputTimeFromLocalTime(t)
        showStopTimePicker.value = false
    }

    val offlineDev by offlineDevState

    val deviceTime by deviceTimeState

    // The start delay begins as "0" and is replaced from the config on the first fill.
    val startDelayMin = remember { mutableStateOf("0") }
    val saveStatus = remember { mutableStateOf("") }
    val templateExpanded = remember { mutableStateOf(false) }
    // Raised around a write; the Save button and the interval dialog's Write button are disabled
    // while it is true.
    val isSavingConfig = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    val templateNameInput = remember { mutableStateOf("") }
    // Opened by proceedWithSave when the period differs from the stored one, because that write
    // goes through session clearing.
    val showIntervalChangeConfirm = remember { mutableStateOf(false) }
    // Opened by proceedWithSave when the two clocks differ by more than two minutes on a TIME
    // start.
    val showClockSkewDialog = remember { mutableStateOf(false) }

    val manager = DeviceService.manager
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    // One scope for every save started from this card and its dialogs.
    val saveScope = rememberCoroutineScope()
    // The connected device comes first; with neither it nor a loaded .ecl there is nothing to edit.
    val dev = manager.device ?: offlineDev ?: return
    // cfg is the config of whichever device is shown. It supplies the Reset values, the template
    // hazard fields and the period that a save compares against.
    val cfg = dev.config
    // Whether this logger has a start delay; it decides if the delay field is shown, checked and
    // written.
    val hasStartDelay = dev.hasStartDelayFeature()
    // The form is filled when another logger (or the .ecl model) is shown, not on every re-read of
    // the same one: an erase before a config write re-reads the logger while the edits are pending.
    LaunchedEffect(dev.serialNumber, manager.device == null) {
        // Keyed also on whether a logger is connected, so plugging a logger in or removing it
        // refills the form even when the serial stays the same.
        applyConfigToForm(
            cfg, periodOptions, name, period, recType, startType, blinking, scheduled, periodCustom,
            alarmDate, alarmTime, stopDate, stopTime, startDelayMin, saveStatus
        )
    }
    AppCard(isDark, Modifier.fillMaxWidth()) {
        // The lock flag is the inverse of isConfigWriteAllowed; the same check refuses the write
        // in validateConfigBeforeWrite.
        ConfigCardContent(
            isDark, !manager.isConfigWriteAllowed(), name, templateNameInput, showSaveDialog, templateExpanded,
            period, periodCustom, recType, startType, blinking, tr, periodOptions, saveStatus, hasStartDelay,
            startDelayMin, cfg, appLang, scheduled, alarmDate, alarmTime, stopDate, stopTime,
            showAlarmDatePicker, showAlarmTimePicker, showStopDatePicker, showStopTimePicker, deviceTimeState,
            manager, offlineDevState, isSavingConfig, showClockSkewDialog, showIntervalChangeConfirm, saveScope
        )
    }
    // Template save dialog; an outside tap or back only hides it.
    if (showSaveDialog.value) {
        Dialog(onDismissRequest = { showSaveDialog.value = false }) {
            SaveTemplateDialogContent(
                cfg, tr, templateNameInput, name, period, recType, startType, blinking, saveStatus, showSaveDialog, isDark
            )
        }
    }
    if (showClockSkewDialog.value) {
        Dialog(onDismissRequest = { showClockSkewDialog.value = false }) {
            // The skew shown in the dialog is the absolute difference in whole seconds between the
            // last device reading and now, computed at composition; with no reading it is 0.
            ClockSkewDialogContent(
                tr, cfg, manager, isDark, deviceTime?.let { abs(Duration.between(it, Instant.now()).seconds) } ?: 0L,
                showClockSkewDialog, recType, scheduled, startType, name, alarmDate, alarmTime, stopDate, stopTime,
                hasStartDelay, startDelayMin, period, blinking, periodCustom, isSavingConfig, saveStatus, saveScope,
                showIntervalChangeConfirm, deviceTimeState, periodOptions
            )
        }
    }
    if (showIntervalChangeConfirm.value) {
        Dialog(onDismissRequest = { showIntervalChangeConfirm.value = false }) {
            IntervalChangeConfirmCard(
                isDark, saveScope, manager, tr, cfg, name, period, recType, startType, blinking, scheduled,
                alarmDate, alarmTime, stopDate, stopTime, hasStartDelay, startDelayMin, periodCustom,
                showIntervalChangeConfirm, isSavingConfig, saveStatus, periodOptions
            )
        }
    }
    if (showAlarmDatePicker.value) {
        // The picker opens at the date in the field; text that does not parse gives null, and the
        // picker then opens at today.
        ConfigDatePickerDialog(parseDeviceDateToLocalDate(alarmDate.value, zoneCfg), ::onAlarmDateSelected) { showAlarmDatePicker.value = false }
    }
    if (showStopDatePicker.value) {
        ConfigDatePickerDialog(parseDeviceDateToLocalDate(stopDate.value, zoneCfg), ::onStopDateSelected) { showStopDatePicker.value = false }
    }
    if (showAlarmTimePicker.value) {
        // Same for the time: an unparsable field opens the picker at the current time.
        ConfigTimePickerDialog(parseInputTimeHms(alarmTime.value), ::onAlarmTimeSelected) { showAlarmTimePicker.value = false }
    }
    if (showStopTimePicker.value) {
        ConfigTimePickerDialog(parseInputTimeHms(stopTime.value), ::onStopTimeSelected) { showStopTimePicker.value = false }
    }
}

// Date picker for the start/stop rows; the picker works in UTC days, so the day is read back in UTC.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfigDatePickerDialog(initial: LocalDate?, onSelected: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // The initial day is turned into UTC-midnight millis because the picker counts days in UTC.
    // For example 2026-05-08 becomes 2026-05-08T00:00Z, so the picker highlights that same
    // calendar day in any zone.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = (initial ?: LocalDate.now()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    )
    // OK with no date selected behaves like Cancel and just closes.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onSelected(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                    ?: onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(loc("Отмена", "Cancel")) } },
    ) { DatePicker(state) }
}

// Time picker for the start/stop rows (24 h); the seconds of the picked time are zero.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfigTimePickerDialog(initial: LocalTime?, onSelected: (LocalTime) -> Unit, onDismiss: () -> Unit) {
    // Opens at the field's time or, when none parses, at the current time.
    val start = initial ?: LocalTime.now()
    val state = rememberTimePickerState(start.hour, start.minute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSelected(LocalTime.of(state.hour, state.minute)) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(loc("Отмена", "Cancel")) } },
        text = { TimePicker(state) },
    )
}

/**
 * Applies a saved template to the form. The name is taken only if the template's name is not blank
 * and is clamped to the device limit; period, custom flag, record type, start type and display
 * flag follow. Scheduling fields and the start delay are left as they are, and the status says
 * whether the name had to be shortened.
 */
private fun applyTemplate(
    periodOptions: List<Int>,
    tr: (String, String) -> String,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    t: LoggerTemplate,
) {
    var nameTrimmedFromTemplate = false
    if (t.name.isNotBlank()) {
        val clamped = DeviceConfig.clampToDeviceNameLimit(t.name)
        name.value = clamped
        nameTrimmedFromTemplate = (clamped != t.name)
    }
    // The period text is the template value as stored, while the custom flag uses its low 16 bits.
    // So 70000 shows as "70000" and counts as custom because 70000 and 0xFFFF is 4464, which is
    // not a preset; a later write keeps 4464.
    period.value = t.period.toString()
    periodCustom.value = !periodOptions.contains(t.period and 0xFFFF)
    // An unknown type name in the template keeps the current selection.
    recType.value = runCatching { DeviceConfig.RecordType.valueOf(t.recordType) }.getOrDefault(recType.value)
    // Same fallback for the start type: an unknown name keeps the current choice.
    startType.value = runCatching { DeviceConfig.StartType.valueOf(t.startType) }.getOrDefault(startType.value)
    blinking.value = t.isBlinking
    // Both messages contain the template word, so the config card shows them in green.
    saveStatus.value = if (nameTrimmedFromTemplate) {
        tr(
            "Шаблон применён; имя сокращено — превышен лимит символов",
            "Template applied; name shortened — character limit exceeded"
        )
    } else {
        tr("Шаблон применён", "Template applied")
    }
}

// Проверка полей перед записью конфигурации: текст ошибки или null, если можно писать.
private fun validateConfigBeforeWrite(
    manager: DeviceManager,
    translate: (String, String) -> String,
    hasStartDelay: Boolean,
    name: MutableState<String>,
    startType: MutableState<DeviceConfig.StartType>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    deviceTime: State<Instant?>,
    startDelayMin: MutableState<String>
): String? {
    // First check: a name the manager does not allow to be written stops the save with the blocked
    // message.
    if (!manager.isConfigWriteAllowed()) {
        return translate(
            "⛔ Запись заблокирована: имя начинается с '#'",
            "⛔ Write blocked: name starts with '#'."
        )
    }
    // The name must fit the device buffer. The Save button uses the same test, so this check
    // mostly matters for saves started from the dialogs.
    if (!DeviceConfig.deviceNameFitsInDeviceBuffer(name.value)) {
        return translate(
            "Превышено допустимое количество символов в имени устройства",
            "Device name exceeds the allowed character limit"
        )
    }
    // Запуск по времени: старт не в прошлом по часам регистратора, стоп позже старта.
    if (startType.value == DeviceConfig.StartType.TIME) {
        // Both instants are parsed from the date and time texts; if either is null the save stops
        // with the format message.
        val tStart = parseDateTimeForDeviceFields(alarmDate.value, alarmTime.value)
        val tStop = parseDateTimeForDeviceFields(stopDate.value, stopTime.value)
        if (tStart == null || tStop == null) {
            return translate(
                "Проверьте дату и время старта/стопа (формат как в полях; моменты сравниваются с временем регистратора).",
                "Check start/stop date and time (same format as fields; instants are checked against the recorder clock)."
            )
        }
        // A TIME start cannot be checked without a device clock reading, so a missing reading
        // stops the save and asks for a refresh.
        val refNow = deviceTime.value
        if (refNow == null) {
            return translate(
                "Сначала обновите время регистратора (блок «Время» → «Обновить»): без него проверка старта по расписанию невозможна.",
                "Refresh the recorder clock first (Time → Refresh); scheduled start cannot be validated without it."
            )
        }
        // The start is compared with the recorder clock, not the PC clock: an equal time is
        // allowed, one second earlier is rejected.
        if (tStart.isBefore(refNow)) {
            return translate(
                "Старт не может быть в прошлом (ориентир — время регистратора).",
                "Start cannot be in the past (based on the recorder clock)."
            )
        }
        // The stop must be strictly later, so a stop equal to the start is rejected.
        if (!tStop.isAfter(tStart)) {
            return translate(
                "Время окончания должно быть позже старта",
                "End time must be later than start time."
            )
        }
    }
    // The delay is checked only where it is written, on loggers with the feature and a BUTTON
    // start; an empty or non-numeric field fails here.
    if (hasStartDelay && startType.value == DeviceConfig.StartType.BUTTON) {
        val delay = startDelayMin.value.trim().toIntOrNull()
        if (delay == null || !DeviceConfig.isValidStartDelayMinutes(delay)) {
            return translate(
                "Задержка старта: укажите целое число от 0 до 60 мин",
                "Start delay: enter a whole number from 0 to 60 min"
            )
        }
    }
    // Null means every check passed.
    return null
}

/**
 * Writes the form into a config and sends it. The target is the live device's config when a logger
 * is connected and the passed cfg otherwise. Fields are set in place, then manager.writeConfig
 * runs on Dispatchers.IO. The result text goes to saveStatus, and a success also updates the
 * stored snapshot, the audit log and the period field.
 */
private suspend fun commitConfigToDevice(
    manager: DeviceManager,
    cfg: DeviceConfig,
    hasStartDelay: Boolean,
    translate: (String, String) -> String,
    periodOptions: List<Int>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
    isCustomPeriod: MutableState<Boolean>
) {
    val device = manager.device
    val liveCfg = device?.config ?: cfg
    liveCfg.name = DeviceConfig.clampToDeviceNameLimit(name.value)
    // Применяем только младшие 16 бит; бит 16 (0x10000) сохраняется как был.
    val newPeriodLow = (period.value.toIntOrNull() ?: (liveCfg.period and 0xFFFF)) and 0xFFFF
    // Example: a stored period of 0x1003C (bit 16 set, low part 60) and the field "300" give
    // 0x10000 or 300, which is 0x1012C. Non-numeric text keeps the stored low 16 bits.
    liveCfg.period = (liveCfg.period and 0x10000) or newPeriodLow
    liveCfg.recordType = recType.value
    liveCfg.startType = startType.value
    liveCfg.blinking = blinking.value
    // The daily cycle is written only with a TIME start; any other start type stores it as false.
    liveCfg.scheduled = scheduled.value && (startType.value == DeviceConfig.StartType.TIME)
    if (startType.value == DeviceConfig.StartType.TIME) {
        val tStart = parseDateTimeForDeviceFields(alarmDate.value, alarmTime.value)
        val tStop = parseDateTimeForDeviceFields(stopDate.value, stopTime.value)
        // Unparsable times return here before writeConfig and without a status message;
        // validateConfigBeforeWrite rejects such input before this point.
        if (tStart == null || tStop == null) return
        liveCfg.timeAlarm = tStart
        liveCfg.timeRecStop = tStop
        // The cycle start is set to the same instant as the start.
        liveCfg.timeCycleStart = tStart
    }
    if (hasStartDelay && startType.value == DeviceConfig.StartType.BUTTON) {
        // A missing number is written as 0 minutes.
        liveCfg.startDelayMinutes = startDelayMin.value.trim().toIntOrNull() ?: 0
    }
    // The USB exchange blocks, so it runs off the UI thread.
    val ok = withContext(Dispatchers.IO) { manager.writeConfig() }
    // On failure the manager's own error text is preferred, with a generic message as fallback.
    val mainStatus = if (ok) translate("Сохранено ✓", "Saved ✓")
        else manager.lastConfigWriteError ?: translate("Ошибка записи", "Write error")
    saveStatus.value = mainStatus
    if (ok) {
        // Сохранить снимок записанной конфигурации.
        val psSec = liveCfg.period and 0xFFFF
        // The snapshot holds the name as typed and the low 16 bits of the period, which is what
        // applyLastConfig fills back later.
        LastConfigStore.save(
            name.value,
            psSec,
            recType.value,
            startType.value,
            blinking.value
        )
        // The audit entry lists the connected device's name ("?" when none), the typed name and
        // the period in seconds.
        AuditLogger.log(
            AuditAction.CONFIG_WRITE,
            "${translate("Прибор", "Device")}: ${manager.device?.name ?: "?"}, " +
            "${translate("имя", "name")}: ${name.value}, " +
            "${translate("интервал записи", "recording interval")}: $psSec ${translate("с", "s")}",
        )
        // Обновить UI-стейт period — показать фактически записанное значение.
        period.value = psSec.toString()
        // Записанный период не из списка вариантов — считается пользовательским.
        isCustomPeriod.value = psSec !in periodOptions
    }
}

/**
 * Save sequence in which each step can stop the save. First comes the clock-skew check for TIME
 * starts, skipped once the user has chosen to keep the recorder clock. Then come field validation
 * and a period-change check that hands off to the confirmation dialog. Only when all pass is the
 * config written here, with isSaving raised around the write.
 */
private suspend fun proceedWithSave(
    cfg: DeviceConfig,
    startType: MutableState<DeviceConfig.StartType>,
    deviceTime: State<Instant?>,
    showClockSkewDialog: MutableState<Boolean>,
    manager: DeviceManager,
    translate: (String, String) -> String,
    hasStartDelay: Boolean,
    name: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
    period: MutableState<String>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    periodOptions: List<Int>,
    recType: MutableState<DeviceConfig.RecordType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    isCustomPeriod: MutableState<Boolean>,
    clockSkewDismissed: Boolean = false
) {
    // Расхождение часов проверяется только для «Запуск по времени».
    if (startType.value == DeviceConfig.StartType.TIME && !clockSkewDismissed) {
        // With no device reading the skew check is skipped; validation then stops a TIME save with
        // the refresh message.
        val dt = deviceTime.value
        if (dt != null) {
            // Example: device 10:00:00 and PC 10:03:00 give 180 s, over the 120 s limit, so the
            // dialog opens and the save stops; a difference of exactly 120 s goes on.
            val skewSec = abs(Duration.between(dt, Instant.now()).seconds)
            // Больше 2 минут — спросить пользователя.
            if (skewSec > 120L) {
                showClockSkewDialog.value = true
                return
            }
        }
    }
    val err = validateConfigBeforeWrite(
        manager = manager, translate = translate, hasStartDelay = hasStartDelay,
        name = name, startType = startType,
        alarmDate = alarmDate, alarmTime = alarmTime,
        stopDate = stopDate, stopTime = stopTime,
        deviceTime = deviceTime, startDelayMin = startDelayMin
    )
    if (err != null) {
        // The error goes to the status line and nothing is written.
        saveStatus.value = err
        return
    }
    val newPeriod = period.value.toIntOrNull()
    val effectiveNewPeriod = (newPeriod ?: (cfg.period and 0xFFFF)) and 0xFFFF
    // Only the low 16 bits are compared, so a stored 0x1003C and the field "60" count as
    // unchanged, and non-numeric text also counts as unchanged.
    val periodChanged = effectiveNewPeriod != (cfg.period and 0xFFFF)
    if (periodChanged) {
        // A changed period is not written here; the dialog's Write button goes through
        // runClearSessionsThenWriteConfig.
        showIntervalChangeConfirm.value = true
        return
    }
    // The flag is reset in finally, so a failed or cancelled write also re-enables the buttons.
    isSaving.value = true
    try {
        commitConfigToDevice(
            manager = manager, cfg = cfg, hasStartDelay = hasStartDelay, translate = translate,
            periodOptions = periodOptions,
            name = name, period = period, recType = recType, startType = startType,
            blinking = blinking, scheduled = scheduled,
            alarmDate = alarmDate, alarmTime = alarmTime,
            stopDate = stopDate, stopTime = stopTime,
            startDelayMin = startDelayMin, saveStatus = saveStatus,
            isCustomPeriod = isCustomPeriod
        )
    } finally {
        isSaving.value = false
    }
}

private fun setIsSavingConfig(isSavingConfig: MutableState<Boolean>, value: Boolean) {
    isSavingConfig.value = value
}

/*
 * Clears the device sessions, then writes the configuration, and resets the saving flag.
 */
private fun runClearSessionsThenWriteConfig(
    saveScope: CoroutineScope,
    isSavingConfig: MutableState<Boolean>,
    manager: DeviceManager,
    tr: (String, String) -> String,
    saveStatus: MutableState<String>,
    cfg: DeviceConfig,
    hasStartDelay: Boolean,
    periodOptions: List<Int>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startT: MutableState<DeviceConfig.StartType>,
    blink: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<Boolean>
) {
    // The flag is raised before the launch, so the buttons are disabled at once.
    setIsSavingConfig(isSavingConfig, true)
    saveScope.launch {
        try {
            // Sessions are cleared first; a failure stops before the config write and reports the
            // manager's error or a fallback text.
            val ok = manager.clearDeviceSessionsBlocking()
            if (!ok) {
                setSaveStatus(
                    saveStatus,
                    manager.lastConfigWriteError
                        ?: tr(
                            "Не удалось выполнить очистку как «Очистить сессии на устройстве» в настройках",
                            "Failed to clear data using \"Clear sessions on device\" flow in settings",
                        ),
                )
            } else {
                // Validation and the skew check already ran in proceedWithSave before the dialog
                // opened, so the write follows the clearing directly.
                commitConfigToDevice(
                    manager, cfg, hasStartDelay, tr, periodOptions, name, period, recType, startT, blink,
                    scheduled, alarmDate, alarmTime, stopDate, stopTime, startDelayMin, saveStatus, periodCustom,
                )
            }
        } finally {
            // Lowered in finally whatever the outcome.
            setIsSavingConfig(isSavingConfig, false)
        }
    }
}

// Confirmation card shown after the recording interval was changed:
// writing the configuration erases all sessions on the device.
@Composable
private fun IntervalChangeConfirmCard(
    isDark: Boolean,
    saveScope: kotlinx.coroutines.CoroutineScope,
    manager: DeviceManager,
    tr: (String, String) -> String,
    cfg: DeviceConfig,

    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    periodOptions: List<Int>
) {
    Column(
        modifier = Modifier
            .background(DS.surface(isDark), RoundedCornerShape(12.dp))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(loc("Изменён интервал записи", "Recording interval changed"), color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(
            loc(
                "Вы изменили интервал записи данных. При записи конфигурации на устройстве все сессии будут удалены. Продолжить?",
                "You changed recording interval. When writing configuration to device, all sessions will be erased. Continue?"
            ),
            color = DS.textSub(isDark),
            style = MaterialTheme.typography.bodySmall
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Cancel only closes the card; the new period stays in the form, and the next Save
            // asks again.
            SecondaryButton(loc("Отмена", "Cancel"), onClick = { showIntervalChangeConfirm.value = false }, isDark = isDark, modifier = Modifier.weight(1f))
            // Write hides the card first, then starts the clear-and-write sequence; it is disabled
            // while another save runs.
            PrimaryButton(
                text = loc("Записать", "Write"),
                onClick = {
                    showIntervalChangeConfirm.value = false
                    runClearSessionsThenWriteConfig(
                        saveScope, isSavingConfig, manager, tr, saveStatus, cfg,
                        hasStartDelay, periodOptions,
                        name, period, recType, startType, blinking, scheduled,
                        alarmDate, alarmTime, stopDate, stopTime, startDelayMin,
                        periodCustom
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = !isSavingConfig.value
            )
        }
    }
}

/**
 * Body of the configuration card: title row with the template picker, divider,
 * locked-name hint, the inner settings container, the save / reset / file buttons
 * and the save status line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.ConfigCardContent(
    isDark: Boolean,
    isLocked: Boolean,
    name: MutableState<String>,
    templateNameInput: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
    templateExpanded: MutableState<Boolean>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    tr: (String, String) -> String,
    periodOptions: List<Int>,
    saveStatus: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    cfg: DeviceConfig,
    appLang: AppLanguage,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    showAlarmDatePicker: MutableState<Boolean>,
    showAlarmTimePicker: MutableState<Boolean>,
    showStopDatePicker: MutableState<Boolean>,
    showStopTimePicker: MutableState<Boolean>,
    deviceTime: State<Instant?>,
    manager: DeviceManager,
    offlineDev: State<Device?>,
    isSavingConfig: MutableState<Boolean>,
    showClockSkewDialog: MutableState<Boolean>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    saveScope: CoroutineScope
) {
    // Заголовок + кнопка сохранения шаблона
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            loc("Конфигурация", "Configuration"),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val tplBg = if (isDark) DS.containerDark else DS.containerLight
            val tplFg = DS.textSub(isDark)
            // Opens the template-name dialog prefilled from the device name.
            Button(
                onClick = { configCardOpenSaveDialog(name, templateNameInput, showSaveDialog) },
                modifier = Modifier.height(30.dp),
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tplBg, contentColor = tplFg),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
            ) {
                DeviceScreenSlots.saveTemplateButtonText(this)
            }
            // The list is loaded once on first composition; after that, opening or closing the
            // menu and deleting a template refresh it.
            val savedTemplates = remember { mutableStateOf(LoggerTemplate.listTemplates()) }
            ExposedDropdownMenuBox(
                expanded = templateExpanded.value,
                onExpandedChange = { configCardOnTemplateExpandedChange(savedTemplates, templateExpanded, it) }
            ) {
                TemplateMenuContent(
                    templateExpanded, savedTemplates, isDark, name, period, periodCustom, recType,
                    startType, blinking, tr, periodOptions, saveStatus
                )
            }
        }
    }

    AppDivider(isDark, Modifier.padding(vertical = 12.dp))

    // Shown when the manager does not allow config writes; a save is still attempted and is
    // refused by validation.
    if (isLocked) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isDark) DS.red900bg else DS.red100, RoundedCornerShape(6.dp))
                .border(1.dp, DS.red600.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("⛔", fontSize = 16.sp)
            Text(
                loc(
                    "Имя начинается с «#» — запись настроек с мобильных платформ заблокирована",
                    "Name starts with '#': writing settings from mobile platforms is blocked."
                ),
                color = if (isDark) Color(0xFFFCA5A5) else DS.red600,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        InnerContainerContent(
            name, isDark, hasStartDelay, startDelayMin, cfg, period, appLang, periodCustom, periodOptions,
            recType, startType, blinking, scheduled, saveStatus, alarmDate, alarmTime, stopDate, stopTime,
            showAlarmDatePicker, showAlarmTimePicker, showStopDatePicker, showStopTimePicker
        )
    }

    Spacer(Modifier.height(14.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Save runs the whole proceedWithSave sequence in saveScope. It is disabled while saving
        // and while the name does not fit the device buffer.
        PrimaryButton(
            loc("Сохранить", "Save"),
            {
                saveScope.launch {
                    proceedWithSave(
                        cfg, startType, deviceTime, showClockSkewDialog, manager, tr, hasStartDelay, name,
                        alarmDate, alarmTime, stopDate, stopTime, startDelayMin, saveStatus, period,
                        showIntervalChangeConfirm, isSavingConfig, periodOptions, recType, blinking, scheduled,
                        periodCustom
                    )
                }
            },
            enabled = !isSavingConfig.value && DeviceConfig.deviceNameFitsInDeviceBuffer(name.value)
        )
        SecondaryButton(
            loc("Сброс", "Reset"),
            {
                // Reset fills the form again from cfg, dropping unsaved edits and clearing the
                // status line.
                applyConfigToForm(
                    cfg, periodOptions, name, period, recType, startType, blinking, scheduled, periodCustom,
                    alarmDate, alarmTime, stopDate, stopTime, startDelayMin, saveStatus
                )
            },
            isDark
        )
        // Offered only when LastConfigStore has data.
        if (LastConfigStore.hasData) {
            SecondaryButton(
                loc("Взять с прошлого прибора", "Use previous device"),
                {
                    applyLastConfig(
                        tr, periodOptions, name, period, periodCustom, recType, startType, blinking, saveStatus
                    )
                },
                isDark
            )
        }
        SecondaryButton(
            loc("Сохранить в файл", "Save to file"),
            {
                // The file is written for the live device if one is connected, otherwise for the
                // loaded model, and the suggested name is config-<serial>.ecl.
                val devForSave = manager.device ?: offlineDev.value
                if (devForSave != null) {
                    val sn = devForSave.serialNumber.toString()
                    val file = pickSaveEclFile("config-$sn.ecl")
                    // A cancelled picker gives null and nothing happens; otherwise the manager
                    // saves once ready and reports through onEclSaved.
                    if (file != null) {
                        manager.saveEclConfigWhenReady(file) { ok, msg -> onEclSaved(saveStatus, ok, msg) }
                    }
                }
            },
            isDark
        )
    }

    if (saveStatus.value.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        // Success messages are shown in green, everything else in red.
        val isOk = saveStatus.value.startsWith(loc("Сохранено", "Saved")) ||
            saveStatus.value.contains(loc("скопирован", "copied"), ignoreCase = true) ||
            saveStatus.value.contains(loc("шаблон", "template"), ignoreCase = true) ||
            saveStatus.value.contains(loc("прошлого прибора", "Previous device"), ignoreCase = true)
        // Example: "Saved ✓" starts with the saved word and shows green, while "Write error"
        // matches none of the phrases and shows red.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isOk) DS.green600.copy(alpha = if (isDark) 0.15f else 0.08f)
                    else DS.red600.copy(alpha = if (isDark) 0.15f else 0.08f),
                    RoundedCornerShape(6.dp)
                )
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                saveStatus.value,
                color = if (isOk) DS.green600 else DS.red600,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// The manager's message tells the outcome itself ("Saved: x.ecl" or the reason), whatever ok is.
private fun onEclSaved(saveStatus: MutableState<String>, @Suppress("UNUSED_PARAMETER") ok: Boolean, msg: String) {
    saveStatus.value = msg
}

// The hazard card's save, latch-clear and threshold-edit callbacks, which update state and write settings to the device.
private fun hazardCommitResult(
    clearSessions: Boolean,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    manager: DeviceManager,
    writeFailedMessage: String,
    saveStatus: MutableState<String>,
    ok: Boolean
) {
    // Message after a hazard write. On success it is the sessions-cleared text when sessions were
    // to be cleared on an A-variant logger, and the saved text otherwise; on failure it is the
    // manager's error text or the generic one.
    val s = if (ok) {
        if (clearSessions && device.isHazardLoggerAVariant) sessionsClearedMessage else savedMessage
    } else {
        manager.lastConfigWriteError ?: writeFailedMessage
    }
    setSaveStatus(saveStatus, s)
}

// Enabling with neither limit on switches the upper limit on; disabling turns both limits off
// and writes the disabled configuration.
private fun hazardEnabledChanged(
    saveStatus: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    devType: DeviceType,
    isRht: Boolean,
    upperRhText: MutableState<String>,
    tHiText: MutableState<String>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    enabled: Boolean
) {
    // Any earlier status is cleared first.
    setSaveStatus(saveStatus, "")
    if (enabled) {
        // Turning the mode on when one side is already on changes nothing more. With both sides
        // off, the upper side is switched on with its defaults, and nothing is written until Write
        // thresholds.
        if (!readLowerEnabled(lowerEnabled) && !readUpperEnabled(upperEnabled)) {
            hazardSetUpperEnabled(
                devType,
                isRht,
                saveStatus,
                upperEnabled,
                upperMainText,
                upperRhText,
                tHiText,
                lowerEnabled,
                cfg,
                writingThresholdsMessage,
                manager,
                device,
                sessionsClearedMessage,
                savedMessage,
                writeFailedMessage,
                true
            )
        }
    } else {
        // Turning the mode off unchecks both sides and writes the disabled config at once, without
        // a confirmation and without clearing sessions.
        setLowerEnabled(lowerEnabled, false)
        setUpperEnabled(upperEnabled, false)
        writeDisabledHazardConfig(
            cfg,
            devType,
            writingThresholdsMessage,
            manager,
            saveStatus,
            device,
            sessionsClearedMessage,
            savedMessage,
            writeFailedMessage
        )
    }
}

private fun latchClearResult(
    latchOkMsg: String,
    latchFailMsg: String,
    latchClearStatus: MutableState<String>,
    ok: Boolean
) {
    setLatchClearStatus(latchClearStatus, if (ok) latchOkMsg else latchFailMsg)
}

/**
 * The status is emptied before the request and filled with the ok or fail text by the manager's
 * callback.
 */
private fun hazardLatchClear(
    manager: DeviceManager,
    latchClearStatus: MutableState<String>,
    latchOkMsg: String,
    latchFailMsg: String
) {
    setLatchClearStatus(latchClearStatus, "")
    manager.clearHazardLatchOnDevice { ok ->
        latchClearResult(latchOkMsg, latchFailMsg, latchClearStatus, ok)
    }
}

private fun upperMainTextChanged(
    upperMainText: MutableState<String>,
    saveStatus: MutableState<String>,
    text: String
) {
    setUpperMainText(upperMainText, text)
    setSaveStatus(saveStatus, "")
}

private fun upperRhTextChanged(
    upperRhText: MutableState<String>,
    saveStatus: MutableState<String>,
    text: String
) {
    setUpperRhText(upperRhText, text)
    setSaveStatus(saveStatus, "")
}

private fun tHiTextChanged(
    tHiText: MutableState<String>,
    saveStatus: MutableState<String>,
    text: String
) {
    setTHiText(tHiText, text)
    setSaveStatus(saveStatus, "")
}

private fun lowerMainTextChanged(
    lowerMainText: MutableState<String>,
    saveStatus: MutableState<String>,
    text: String
) {
    setLowerMainText(lowerMainText, text)
    setSaveStatus(saveStatus, "")
}

private fun lowerRhTextChanged(
    lowerRhText: MutableState<String>,
    saveStatus: MutableState<String>,
    text: String
) {
    setLowerRhText(lowerRhText, text)
    setSaveStatus(saveStatus, "")
}

private fun tLoTextChanged(
    tLoText: MutableState<String>,
    saveStatus: MutableState<String>,
    text: String
) {
    setTLoText(tLoText, text)
    setSaveStatus(saveStatus, "")
}

/**
 * The hazard card: its fields start from the thresholds stored in the config (a side whose level
 * is the type's off value starts switched off). The latch mode is on while either side is on.
 */
@Composable
private fun HazardCard(device: Device, isDark: Boolean) {
    val manager = DeviceService.manager
    val appLang = LocalAppLanguage.current
    val cfg = device.config
    val devType = device.type
    val isRht = devType == DeviceType.ECLERK_M_RHT
    // Latest session data from the manager; it feeds the latch analysis below.
    val sessionData = manager.dataFlow.collectAsState()
    // Thresholds are decoded from the config for this device type, and remember recomputes them
    // when the serial or cfg changes.
    val thresholds = remember(device.serialNumber, cfg) { DeviceHazardCodec.toUiHazardThresholds(cfg, devType) }
    // Pressure levels come in hPa and are edited in mmHg; the times are stored in records.
    val mainScale = if (devType == DeviceType.ECLERK_M_P) HPA_TO_MMHG else 1.0
    // The first entry is the main channel; the second, present for humidity loggers, holds the
    // humidity limits.
    val main = thresholds.first()
    val rh = thresholds.getOrNull(1)
    // Period in seconds, at least 1, used to turn stored times into seconds: hazardTimeLo 4 with a
    // 30 s period shows "120", and a stored period of 0 counts as 1.
    val periodSec = (cfg.period and 0xFFFF).coerceAtLeast(1)
    val key = device.serialNumber
    // A side starts switched on when its decoded limit is non-null.
    val lowerEnabled = remember(key, cfg) { mutableStateOf(main.min != null) }
    val upperEnabled = remember(key, cfg) { mutableStateOf(main.max != null) }
    // The stored level is multiplied by mainScale and rounded to two decimals for the field; for
    // every type except pressure the scale is 1.
    val lowerMainText = remember(key, cfg) { mutableStateOf(main.min?.let { hazardText(it * mainScale) } ?: "") }
    val upperMainText = remember(key, cfg) { mutableStateOf(main.max?.let { hazardText(it * mainScale) } ?: "") }
    val lowerRhText = remember(key, cfg) { mutableStateOf(rh?.min?.let { hazardText(it) } ?: "") }
    val upperRhText = remember(key, cfg) { mutableStateOf(rh?.max?.let { hazardText(it) } ?: "") }
    val tLoText = remember(key, cfg) { mutableStateOf((cfg.hazardTimeLo * periodSec).toString()) }
    val tHiText = remember(key, cfg) { mutableStateOf((cfg.hazardTimeHi * periodSec).toString()) }
    // Keyed only on the serial, so unlike the field states it is kept when cfg changes.
    val saveStatus = remember(key) { mutableStateOf("") }
    val latchClearStatus = remember(key) { mutableStateOf("") }
    val showWriteThresholdsConfirm = remember(key) { mutableStateOf(false) }
    val data = readSessionData(sessionData)
    // The analysis of the last session is recomputed when cfg or the session data changes; it may
    // be null, and the card then shows no summary.
    val latchAnalysis = remember(cfg, data) { HazardLatchAnalyzer.analyzeLastSession(cfg, devType, data, device) }
    AppCard(isDark, Modifier.fillMaxWidth()) {
        // The mode switch is on while either side is on, so it follows the two checkboxes rather
        // than a stored flag.
        HazardCardContent(
            isDark, cfg, readLowerEnabled(lowerEnabled) || readUpperEnabled(upperEnabled), device, lowerEnabled, devType,
            lowerMainText, tLoText, isRht, lowerRhText, upperEnabled, upperMainText, tHiText, upperRhText, saveStatus,
            loc("Запись порогов…", "Writing thresholds…"), manager,
            loc("Пороги записаны, старые сессии удалены", "Thresholds written, old sessions erased"),
            loc("Пороги записаны ✓", "Thresholds written ✓"),
            loc("Не удалось записать пороги", "Failed to write thresholds"),
            latchAnalysis,
            loc("Нарушение в приборе сброшено", "Violation cleared on device"),
            loc("Не удалось сбросить нарушение", "Failed to clear violation"),
            appLang, latchClearStatus, showWriteThresholdsConfirm,
        )
    }
}

// A threshold as field text: at most two decimals, no trailing zeros ("-30", "2.5").
private fun hazardText(value: Double): String =
    java.math.BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/**
 * Body of the hazard card: the violation thresholds header, the device latch switch,
 * the latched-violation block, the threshold editor with its write button and the save status.
 */
@Composable
private fun ColumnScope.HazardCardContent(
    isDark: Boolean,
    cfg: DeviceConfig,
    modeEnabled: Boolean,
    device: Device,
    lowerEnabled: MutableState<Boolean>,
    devType: DeviceType,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    isRht: Boolean,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
    saveStatus: MutableState<String>,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    latchAnalysis: HazardLatchAnalysis?,
    latchOkMsg: String,
    latchFailMsg: String,
    appLang: AppLanguage,
    latchClearStatus: MutableState<String>,
    showWriteThresholdsConfirm: MutableState<Boolean>,
) {
    Row(modifier = Modifier.fillMaxWidth(),
         horizontalArrangement = Arrangement.SpaceBetween,
         verticalAlignment = Alignment.CenterVertically,
    ) {
        Text( text = loc("Пороги нарушений", "Violation thresholds"),
             color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold,
             style = MaterialTheme.typography.titleMedium,
        )
        // The VIOLATION badge follows the latch flags in the config, not the analysis.
        val hasViolation = cfg.hazardTriggeredLo || cfg.hazardTriggeredHi
        if (hasViolation) {
            Box(modifier = Modifier.background(DS.red600, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
                 contentAlignment = Alignment.TopStart,
            ) {
                Text(text = loc("НАРУШЕНИЕ", "VIOLATION"),
                     color = androidx.compose.ui.graphics.Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
    AppDivider(isDark, modifier = Modifier.padding(vertical = 12.dp))
    Row(modifier = Modifier.fillMaxWidth(),
         horizontalArrangement = Arrangement.SpaceBetween,
         verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text( text = loc("Фиксация нарушений в приборе", "Device-side violation latch"),
                 color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold,
                 style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The switch shows modeEnabled; flipping it goes through hazardEnabledChanged, which
        // writes straight to the device when turning the mode off.
        Switch(
            checked = modeEnabled,
            onCheckedChange = { checked ->
                hazardEnabledChanged(saveStatus, lowerEnabled, upperEnabled, upperMainText, devType, isRht, upperRhText, tHiText, cfg,
                    writingThresholdsMessage, manager, device, sessionsClearedMessage, savedMessage, writeFailedMessage, checked)
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = androidx.compose.ui.graphics.Color.White,
                checkedTrackColor = DS.blue600,
                uncheckedThumbColor = DS.checkboxUnchecked(isDark),
                uncheckedTrackColor = androidx.compose.ui.graphics.Color.Transparent,
                uncheckedBorderColor = DS.checkboxUnchecked(isDark),
            ),
        )
    }
    val hasDeviceTrigger = cfg.hazardTriggeredLo || cfg.hazardTriggeredHi
    // The latch block appears only when the config has a latched violation, with one row for each
    // set flag.
    if (hasDeviceTrigger) {
        Spacer(modifier = Modifier.height(12.dp))
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            if (cfg.hazardTriggeredLo) HazardViolationRow(loc("Зафиксировано нарушение нижнего порога", "Lower threshold violation detected"), isDark)
            if (cfg.hazardTriggeredHi) HazardViolationRow(loc("Зафиксировано нарушение верхнего порога", "Upper threshold violation detected"), isDark)
            latchAnalysis?.let { analysis ->
                val summary = HazardLatchAnalyzer.formatSummary(analysis, appLang)
                Text(text = summary, color = if (isDark) androidx.compose.ui.graphics.Color(0xFFFCA5A5) else DS.red600, style = MaterialTheme.typography.bodySmall)
            }
            // Asks the device to clear its latch; the result appears in the muted line below.
            SecondaryButton(
                text = loc("Сбросить нарушение в приборе", "Clear violation on device"),
                onClick = {
                    hazardLatchClear(manager, latchClearStatus, latchOkMsg, latchFailMsg)
                },
                isDark = isDark,
            )
            val latchStatusValue = readLatchClearStatus(latchClearStatus)
            if (latchStatusValue.isNotEmpty()) Text(text = latchStatusValue, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
        }
        Spacer(modifier = Modifier.height(12.dp))
    }
    // The threshold editor and its write button appear only in mode; with both sides off the card
    // shows just the switch and any latch block.
    if (modeEnabled) {
        Spacer(modifier = Modifier.height(12.dp))
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            HazardCardThresholdSections(saveStatus, upperEnabled, upperMainText, devType, isRht, upperRhText, tHiText, lowerEnabled, cfg, writingThresholdsMessage, manager, device,
                sessionsClearedMessage, savedMessage, writeFailedMessage, isDark, modeEnabled, lowerMainText, lowerRhText, tLoText)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // A new HazardCardWriteThresholdsClick is created on each recomposition with the current
        // holders; clicking it runs onWriteThresholdsClick.
        PrimaryButton(
            text = loc("Записать пороги", "Write thresholds"),
            onClick = HazardCardWriteThresholdsClick(device, showWriteThresholdsConfirm, cfg, devType, isRht, lowerEnabled, lowerMainText, tLoText, lowerRhText, upperEnabled,
                    upperMainText, tHiText, upperRhText, writingThresholdsMessage, manager, saveStatus, sessionsClearedMessage, savedMessage, writeFailedMessage),
        )
    }
    // Confirm closes the dialog first, then copies the fields into the config and writes with
    // session clearing.
    if (readShowWriteThresholdsConfirm(showWriteThresholdsConfirm)) {
        WriteHazardThresholdsConfirmDialog(isDark, onDismiss = { setShowWriteThresholdsConfirm(showWriteThresholdsConfirm, false) },
            onConfirm = { setShowWriteThresholdsConfirm(showWriteThresholdsConfirm, false); writeHazardConfigWithSessionClear(cfg, devType, isRht, lowerEnabled, lowerMainText, tLoText, lowerRhText, upperEnabled,
                upperMainText, tHiText, upperRhText, writingThresholdsMessage, manager, saveStatus, device, sessionsClearedMessage, savedMessage, writeFailedMessage) })
    }
    // The status line shows the writing message first, then the result set by the manager's
    // callback.
    if (readSaveStatus(saveStatus).isNotEmpty()) {
        Spacer(modifier = Modifier.height(6.dp))
        val statusColor = DS.green600
        Row(modifier = Modifier.fillMaxWidth().background(statusColor.copy(alpha = if (isDark) 0.15f else 0.08f), RoundedCornerShape(6.dp)).padding(8.dp),
             verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) { Text(text = readSaveStatus(saveStatus), color = statusColor, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Confirmation for A-variant loggers: writing thresholds there erases old sessions, so the write
 * waits for this choice.
 */
@Composable
private fun WriteHazardThresholdsConfirmDialog(
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(min = 400.dp, max = 480.dp)
                .background(DS.surface(isDark), RoundedCornerShape(16.dp))
                .border(1.dp, DS.border(isDark), RoundedCornerShape(16.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                loc("Записать пороги?", "Write thresholds?"),
                style = MaterialTheme.typography.titleMedium,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                loc(
                    "Старые сессии на приборе будут удалены. Продолжить?",
                    "Old sessions on the device will be erased. Continue?",
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = DS.textSub(isDark),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SecondaryButton(
                    text = loc("Отмена", "Cancel"),
                    onClick = onDismiss,
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                )
                PrimaryButton(
                    text = loc("Записать", "Write"),
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// Applies the date mask to new input and moves the cursor to the end.
private fun onDateFieldValueChange(
    onDateChange: (String) -> Unit,
    dateField: MutableState<TextFieldValue>,
    newValue: TextFieldValue,
) {
    // Example: typing a fourth digit into "12.0" gives the raw text "12.05", which the mask turns
    // into "12.05."; the new text then goes to the parent.
    val masked = formatDateMaskInput(newValue.text, dateField.value.text)
    dateField.value = TextFieldValue(masked, TextRange(masked.length))
    onDateChange(masked)
}

// When the time field loses focus and holds at least six digits, rewrites it in canonical form.
private fun onTimeFieldFocusChanged(
    onTimeChange: (String) -> Unit,
    timeField: MutableState<TextFieldValue>,
    focus: FocusState,
) {
    // Only leaving the field triggers the rewrite, and only with six or more digits, so a partly
    // typed time stays as typed.
    if (!focus.isFocused) {
        if (timeField.value.text.filter { it.isDigit() }.length >= 6) {
            val canonical = canonicalizeTimeHmsInput(timeField.value.text)
            // The field and the parent are updated only when the canonical text differs from what
            // is already there.
            if (canonical != timeField.value.text) {
                timeField.value = TextFieldValue(canonical, TextRange(canonical.length))
                onTimeChange(canonical)
            }
        }
    }
}

// Applies the time mask (or canonical form) to new input and moves the cursor to the end.
private fun onTimeFieldValueChange(
    onTimeChange: (String) -> Unit,
    timeField: MutableState<TextFieldValue>,
    newValue: TextFieldValue,
) {
    // The mask function gets the new text and the current field text; its result becomes both the
    // field value and the parent's value.
    val out = formatTimeHmsMaskInputOrCanonical(newValue.text, timeField.value.text)
    timeField.value = TextFieldValue(out, TextRange(out.length))
    onTimeChange(out)
}

/**
 * 28dp icon button at the end of the date field that opens the date picker.
 */
@Composable
private fun DateTimeDatePickerButton(
    onOpenDatePicker: () -> Unit,
) {
    IconButton(
        onClick = onOpenDatePicker,
        modifier = Modifier.size(28.dp),
    ) {
        DeviceScreenSlots.selectDateIcon()
    }
}

/**
 * Tooltip bubble with a dark background in both themes and light text; the width is capped at
 * 280dp, so long help texts wrap.
 */
@Composable
private fun HoverTooltipSurface(
    isDark: Boolean,
    tooltip: String,
) {
    val tipBg = if (isDark) androidx.compose.ui.graphics.Color(0xFF3F3F46) else androidx.compose.ui.graphics.Color(0xFF1F2937)
    val tipFg = androidx.compose.ui.graphics.Color(0xFFF4F4F5)
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = tipBg,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
    ) {
        Text(
            tooltip,
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 7.dp)
                .widthIn(max = 280.dp),
            color = tipFg,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * 28dp icon button at the end of the time field that opens the time picker.
 */
@Composable
private fun DateTimeTimePickerButton(
    onOpenTimePicker: () -> Unit,
) {
    IconButton(
        onClick = onOpenTimePicker,
        modifier = Modifier.size(28.dp),
    ) {
        DeviceScreenSlots.selectTimeIcon()
    }
}

/**
 * Clock card: it collects the device time from the manager and keeps a PC time string that a loop
 * refreshes.
 */
@Composable
private fun TimeSyncCard(isDark: Boolean) {
    val manager: DeviceManager = DeviceService.manager
    val deviceTime = manager.deviceTime.collectAsState()
    // Empty until the first tick of the loop below.
    val sysTime = remember { mutableStateOf("") }

    // Requests the device clock once, then refreshes the local clock every second.
    LaunchedEffect(Unit) {
        // One request for the device clock on entry; later readings come from Refresh or Sync.
        manager.getDeviceTime()
        // The loop ends when the effect is cancelled as the card leaves the composition, and delay
        // also stops at cancellation.
        while (isActive) {
            timeSyncCardEditTimeChanged(sysTime, fmtDateTime(Instant.now()))
            delay(1000L)
        }
    }

    AppCard(
        isDark,
        Modifier.fillMaxWidth()
    ) {
        TimeSyncCardBody(isDark, sysTime, deviceTime, manager)
    }
}

/**
 * Seconds field parser: a comma is accepted, the value is rounded to the nearest whole second and
 * floored at zero. So "12,6" gives 13, "-5" gives 0, and empty or non-numeric text gives 0.
 */
private fun parseHazardSeconds(text: String): Int {
    // Пустое или нечисловое поле считаем нулём.
    val value = text.trim().replace(',', '.').toDoubleOrNull() ?: return 0
    return value.roundToInt().coerceAtLeast(0)
}

/**
 * Help icon with a hover tooltip: a pointer loop on the 22dp box is given showTipState and
 * tipLocalState, and the popup is drawn from those two states.
 */
@Composable
private fun HoverTooltipHelpIcon(tooltip: String, isDark: Boolean) {
    val showTipState = remember { mutableStateOf(false) }
    val tipLocalState = remember { mutableStateOf(Offset.Zero) }
    var showTip by showTipState
    val tipLocal by tipLocalState
    val density = LocalDensity.current

    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier.size(22.dp).pointerInput(Unit) {
                awaitPointerEventScope { hoverTooltipPointerLoop(showTipState, tipLocalState) }
            },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(Res.drawable.ic_help),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = DS.textMuted(isDark),
            )
        }
        if (showTip) {
            // Place the popup slightly below and to the right of the pointer
            val shiftX = with(density) { 10.dp.roundToPx() }
            val shiftY = with(density) { 8.dp.roundToPx() }
            // Example at density 2: a pointer at (30, 12) px gives a popup offset of (50, 28) px.
            val x = tipLocal.x.roundToInt() + shiftX
            val y = tipLocal.y.roundToInt() + shiftY
            // The popup is not focusable and is not dismissed by outside clicks, so it takes no
            // focus and closes only when showTip turns false.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(x, y),
                onDismissRequest = { showTip = false },
                properties = PopupProperties(focusable = false, dismissOnClickOutside = false),
            ) {
                HoverTooltipSurface(isDark = isDark, tooltip = tooltip)
            }
        }
    }
}

/**
 * Shared text field colours: themed border and surface, with a blue border when focused.
 */
@Composable
private fun dsFieldColors(isDark: Boolean): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedBorderColor = DS.Blue600,
        unfocusedBorderColor = DS.border(isDark),
        focusedContainerColor = DS.surface(isDark),
        unfocusedContainerColor = DS.surface(isDark),
    )

/**
 * Date and time inputs for either the start or the stop. Each field keeps its own TextFieldValue
 * so the cursor can be placed, while the parent holds plain strings. Edits go up through the
 * callbacks, and outside changes come back through the keyed remember and the effects.
 */
@Composable
private fun DateTimeInputRow(
    label: String,
    dateValue: String,
    timeValue: String,
    onDateChange: (String) -> Unit,
    onTimeChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onOpenTimePicker: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on the incoming value, so a new value from the parent, such as a picked date,
    // recreates the field state with the cursor at the end.
    val dateFieldState = remember(dateValue) {
        mutableStateOf(TextFieldValue(text = dateValue, selection = TextRange(dateValue.length)))
    }
    val timeFieldState = remember(timeValue) {
        // The time field starts from the formatter with an empty previous text, so the stored
        // value is shown in masked form.
        val initial = timeValue.formatTimeHmsMaskInputOrCanonical("")
        mutableStateOf(TextFieldValue(text = initial, selection = TextRange(initial.length)))
    }
    // Keep the editable fields in sync when the external values change
    LaunchedEffect(dateValue) {
        // After the user's own edit the incoming value already equals the field text, so the
        // effect writes nothing.
        if (dateFieldState.value.text != dateValue) {
            dateFieldState.value = TextFieldValue(text = dateValue, selection = TextRange(dateValue.length))
        }
    }
    // Same sync for the time; the incoming value is formatted first so the comparison uses the
    // same form as the field.
    LaunchedEffect(timeValue) {
        val formatted = timeValue.formatTimeHmsMaskInputOrCanonical("")
        if (timeFieldState.value.text != formatted) {
            timeFieldState.value = TextFieldValue(text = formatted, selection = TextRange(formatted.length))
        }
    }
    Column(modifier = modifier) {
        // The label carries the expected format hint in the current language.
        Text(
            text = "$label (${loc("дд.ММ.гггг / ЧЧ:мм:сс", "dd.MM.yyyy / HH:mm:ss")})",
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Typed digits are masked as dd.MM.yyyy; while deleting no dot is added, so backspace
            // can remove it.
            OutlinedTextField(
                value = dateFieldState.value,
                onValueChange = { onDateFieldValueChange(onDateChange, dateFieldState, it) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall,
                placeholder = DeviceScreenSlots.dateFormatHint,
                trailingIcon = { DateTimeDatePickerButton(onOpenDatePicker) },
                colors = dsFieldColors(isDark),
            )
            // Typing is masked as HH:mm:ss; leaving the field with a full time rewrites it in
            // canonical form.
            OutlinedTextField(
                value = timeFieldState.value,
                onValueChange = { onTimeFieldValueChange(onTimeChange, timeFieldState, it) },
                modifier = Modifier
                    .widthIn(min = 112.dp, max = 148.dp)
                    .onFocusChanged { onTimeFieldFocusChanged(onTimeChange, timeFieldState, it) },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall,
                placeholder = DeviceScreenSlots.timeFormatHint,
                trailingIcon = { DateTimeTimePickerButton(onOpenTimePicker) },
                colors = dsFieldColors(isDark),
            )
        }
    }
}

//region Template IO

@Composable
private fun noTemplatesText(isDark: Boolean) {
    Text(loc("Нет шаблонов", "No templates"),
        color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
}

/**
 * Delete button of one template entry: it removes the file, reloads the list, writes an audit
 * entry and sets a status message that contains the template word, so it shows in green.
 */
@Composable
private fun templateDeleteIcon(
    file: File, tr: (String, String) -> String, displayName: String,
    savedTemplates: MutableState<List<Pair<String, File>>>, saveStatus: MutableState<String>
) {
    // Remembered per file, translator and name; the state holders are left out of the keys because
    // they are the same objects for the card's life.
    val onClick = remember(file, tr, displayName) {{
        file.delete()
        savedTemplates.value = LoggerTemplate.listTemplates()
        AuditLogger.log(AuditAction.TEMPLATE_DELETE, tr("Шаблон","Template") + ": $displayName")
        saveStatus.value = tr("Шаблон «","Template \"") + displayName + tr("» удалён","\" deleted")
    }}
    Box(
        Modifier.size(20.dp).background(DS.red600.copy(alpha = 0.12f),
            RoundedCornerShape(4.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text("×", color = DS.red600, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun ColumnScope.templateMenuItems(
    savedTemplates: MutableState<List<Pair<String, File>>>, isDark: Boolean,
    templateExpanded: MutableState<Boolean>, name: MutableState<String>, period: MutableState<String>,
    periodCustom: MutableState<Boolean>, recType: MutableState<DeviceConfig.RecordType>, startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>, tr: (String, String) -> String, periodOptions: List<Int>,
    saveStatus: MutableState<String>
) {
    // An empty list gets one "No templates" entry that only closes the menu.
    if (savedTemplates.value.isEmpty()) {
        DropdownMenuItem(text = { noTemplatesText(isDark) }, onClick = { templateExpanded.value = false })
    }
    savedTemplates.value.forEach { (tplName, file) ->
        // Prefer the name stored in the template, fall back to the file-based name
        val template = LoggerTemplate.load(file)
        // The display name is the template's stored name when it is not blank, otherwise the name
        // from the listing.
        val displayName = template?.name?.takeIf { it.isNotBlank() } ?: tplName
        // The click loads the file again, so the contents applied are those on disk at that
        // moment; a null load applies nothing, and the menu still closes.
        val onClick = remember(file, name, period, periodCustom, recType, startType, blinking, tr) {{
            LoggerTemplate.load(file)?.let {
                applyTemplate(periodOptions, tr, name, period, periodCustom, recType, startType, blinking,
                    saveStatus, it)
            }
            templateExpanded.value = false
        }}
        DropdownMenuItem(
            text = { ConfigCardTemplateItemText(isDark, displayName) },
            onClick = onClick,
            trailingIcon = { templateDeleteIcon(file, tr, displayName, savedTemplates, saveStatus) },
            contentPadding = PaddingValues(12.dp, 2.dp)
        )
    }
}
//endregion

private fun readName(nameState: State<String>) = nameState.value
private fun readPeriod(periodState: State<String>) = periodState.value
private fun readStartType(startTypeState: State<DeviceConfig.StartType>) = startTypeState.value
private fun readBlinking(blinkingState: State<Boolean>) = blinkingState.value
private fun readScheduled(scheduledState: State<Boolean>) = scheduledState.value
private fun readAlarmDate(alarmDateState: State<String>) = alarmDateState.value
private fun readAlarmTime(alarmTimeState: State<String>) = alarmTimeState.value
private fun readStopDate(stopDateState: State<String>) = stopDateState.value
private fun readStopTime(stopTimeState: State<String>) = stopTimeState.value
private fun readStartDelayMin(startDelayMinState: State<String>) = startDelayMinState.value

// Content of the config card's inner container: the device name, the logging interval, record type
// and start type pickers, the display and daily-cycle flags, the start delay and the start and stop
// date-time rows.
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun ColumnScope.InnerContainerContent(
    nameState: MutableState<String>, isDark: Boolean, hasStartDelay: Boolean, startDelayMinState: MutableState<String>, cfg: DeviceConfig, periodState: MutableState<String>, appLang: AppLanguage, periodCustomState: MutableState<Boolean>, periodOptions: List<Int>, recTypeState: MutableState<DeviceConfig.RecordType>, startTypeState: MutableState<DeviceConfig.StartType>, blinkingState: MutableState<Boolean>, scheduledState: MutableState<Boolean>, saveStatusState: MutableState<String>, alarmDateState: MutableState<String>, alarmTimeState: MutableState<String>, stopDateState: MutableState<String>, stopTimeState: MutableState<String>, showAlarmDatePicker: MutableState<Boolean>, showAlarmTimePicker: MutableState<Boolean>, showStopDatePicker: MutableState<Boolean>, showStopTimePicker: MutableState<Boolean>
): Unit = run {
    // Device name field limited to NAME_MAX_BYTES through LabeledField and filtered by
    // sanitizeName; the Save button also checks that the name fits the buffer.
    LabeledField(loc("Имя устройства", "Device name"), readName(nameState), onValueChange = { nameState.value = it }, isDark = isDark, maxLength = DeviceConfig.NAME_MAX_BYTES, inputFilter = DeviceConfig.Companion::sanitizeName)
    Spacer(modifier = Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The open flags of the three dropdowns are local to this content, so they reset when it
        // leaves the composition.
        val periodExpanded: MutableState<Boolean> = remember { mutableStateOf(false) }
        // Number given to periodField: the field text if numeric, otherwise the stored period's
        // low 16 bits, so an empty field with a stored 0x1003C gives 60.
        val periodVal: Int = readPeriod(periodState).toIntOrNull() ?: (cfg.period and 65535)
        Column(modifier = Modifier.weight(1f)) {
            Text(text = loc("Интервал записи данных", "Data recording interval"), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 4.dp))
            ExposedDropdownMenuBox(expanded = periodExpanded.value, onExpandedChange = { periodExpanded.value = it }) {
                periodField(periodVal, appLang, isDark, periodCustomState, periodState, periodExpanded, cfg, periodOptions)
            }
        }
        val recExpanded: MutableState<Boolean> = remember { mutableStateOf(false) }
        Column(modifier = Modifier.weight(1f)) {
            Text(text = loc("Тип записи", "Record type"), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 4.dp))
            ExposedDropdownMenuBox(expanded = recExpanded.value, onExpandedChange = { recExpanded.value = it }) {
                recField(isDark, recTypeState, recExpanded)
            }
        }
    }
    Spacer(modifier = Modifier.height(12.dp))
    run {
        val stExpanded: MutableState<Boolean> = remember { mutableStateOf(false) }
        Column(modifier = Modifier) {
            Text(text = loc("Тип старта", "Start type"), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 4.dp))
            ExposedDropdownMenuBox(expanded = stExpanded.value, onExpandedChange = { stExpanded.value = it }) {
                startTypeMenuBox(isDark, startTypeState, stExpanded)
            }
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    run {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // Display flag with a help tooltip; it is written as cfg.blinking on save.
            DsCheckRow(checked = readBlinking(blinkingState), label = loc("Индикация 10 сек", "10 s indication"), onCheckedChange = { blinkingState.value = it }, isDark = isDark, tooltip = loc("Каждые 10 с включает дисплей — можно следить за состоянием прибора без нажатия кнопки. Удобно, если регистратор включён и установлен без постоянного доступа (например, в лаборатории за стеклом).\nДанная функция ускоряет разряд батареи.", "Turns the display on every 10 s so you can monitor the device without pressing the button. Useful when the logger is on and left where you cannot reach it constantly (e.g. in a lab behind glass).\nThis function increases battery drain."))
            // The daily-cycle option appears only for a TIME start, and commitConfigToDevice
            // writes false for any other start.
            if (readStartType(startTypeState) == DeviceConfig.StartType.TIME) {
                DsCheckRow(checked = readScheduled(scheduledState), label = loc("Суточный цикл", "Daily cycle"), onCheckedChange = { scheduledState.value = it }, isDark = isDark, tooltip = loc("При включённом суточном цикле запись ведётся отдельно в каждый календарный день внутри временного окна, заданного временем «Старт» и «Стоп» (а не одной непрерывной записью от даты/времени старта до даты/времени остановки).\nДиапазон дат — с даты старта по дату остановки (включительно); ежедневное окно — по времени суток из этих полей (например, с 8:30 до 9:30).\nПример: старт 08.05.2026 8:30, стоп 12.05.2026 9:30 — 9–12 мая каждый день запись с 8:30 до 9:30; в первый день (8 мая) запись может начаться с 8:30.", "When daily cycle is enabled, the logger records separately on each calendar day within the time window set by the Start and Stop times (not one continuous recording from the start datetime to the end datetime).\nThe date range runs from the start date through the stop date (inclusive); the daily window uses the time-of-day from those fields (e.g. 8:30 to 9:30).\nExample: start 08 May 2026 8:30, stop 12 May 2026 9:30 — on 9–12 May recording runs 8:30–9:30 each day; on the first day (8 May) recording may begin at 8:30."))
            }
        }
    }
    // The delay field appears only where the delay is written: on loggers with the feature and a
    // BUTTON start.
    if (hasStartDelay && readStartType(startTypeState) == DeviceConfig.StartType.BUTTON) {
        Spacer(modifier = Modifier.height(10.dp))
        LabeledField(loc("Задержка старта, мин", "Start delay, min"), readStartDelayMin(startDelayMinState), onValueChange = { onStartDelayChange(it, startDelayMinState, saveStatusState) }, isDark = isDark, placeholder = "0")
    }
    // Start and stop rows for the TIME start; their picker buttons set ConfigCard's flags, and the
    // dialogs are composed there.
    if (readStartType(startTypeState) == DeviceConfig.StartType.TIME) {
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            val alarmDate = readAlarmDate(alarmDateState)
            val alarmTime = readAlarmTime(alarmTimeState)
            DateTimeInputRow(label = loc("Старт", "Start"), dateValue = alarmDate, timeValue = alarmTime, onDateChange = { alarmDateState.value = it }, onTimeChange = { alarmTimeState.value = it }, onOpenDatePicker = { showAlarmDatePicker.value = true }, onOpenTimePicker = { showAlarmTimePicker.value = true }, isDark = isDark, modifier = Modifier.weight(1f))
            val stopDate = readStopDate(stopDateState)
            val stopTime = readStopTime(stopTimeState)
            DateTimeInputRow(label = loc("Стоп", "Stop"), dateValue = stopDate, timeValue = stopTime, onDateChange = { stopDateState.value = it }, onTimeChange = { stopTimeState.value = it }, onOpenDatePicker = { showStopDatePicker.value = true }, onOpenTimePicker = { showStopTimePicker.value = true }, isDark = isDark, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Body of the template save dialog: a name field bound to templateNameInput, then Cancel and Save.
 */
@Composable
private fun SaveTemplateDialogContent(
    cfg: DeviceConfig,
    tr: (String, String) -> String,
    templateNameInput: MutableState<String>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
    isDark: Boolean = false,
) {
    Column(
        modifier = Modifier
            .background(DS.surface(isDark), RoundedCornerShape(12.dp))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(loc("Сохранить шаблон", "Save template"), style = MaterialTheme.typography.titleSmall,
            color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold)

        // Typed text is stored as it is; forbidden characters are replaced only on Save.
        OutlinedTextField(
            value = templateNameInput.value, onValueChange = { configCardOnTemplateNameChange(templateNameInput, it) },
            label = DeviceScreenSlots.templateNameLabel,
            placeholder = DeviceScreenSlots.exampleLabel,
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = DS.blue600, unfocusedBorderColor = DS.border(isDark),
                focusedContainerColor = DS.surface(isDark),
                unfocusedContainerColor = DS.surface(isDark)
            )
        )

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel hides the dialog; the typed name is replaced on the next open.
            SecondaryButton(text = loc("Отмена", "Cancel"), onClick = { showSaveDialog.value = false },
                modifier = Modifier.weight(1f), isDark = isDark)
            // A blank name falls back to a timestamped file name in configCardSaveTemplate.
            PrimaryButton(
                text = loc("Сохранить", "Save"),
                onClick = {
                    configCardSaveTemplate(
                        cfg, tr, templateNameInput, name, period, recType, startType, blinking, saveStatus, showSaveDialog
                    )
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Clock-skew prompt shown before saving: keep the recorder clock as is or sync it with the PC.
@Composable
private fun ClockSkewDialogContent(
    tr: (String, String) -> String,
    cfg: DeviceConfig,
    manager: DeviceManager,
    darkTheme: Boolean,
    skewSec: Long,
    showClockSkewDialog: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    scheduled: MutableState<Boolean>,
    startType: MutableState<DeviceConfig.StartType>,
    name: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    period: MutableState<String>,
    blinking: MutableState<Boolean>,
    periodCustom: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    saveScope: CoroutineScope,
    showIntervalChangeConfirm: MutableState<Boolean>,
    deviceTime: State<Instant?>,
    periodOptions: List<Int>
) {
                // Body of the clock-skew dialog: title, the skew in seconds and two choices.
                Column(
                    modifier = Modifier
                        .background(DS.surface(darkTheme), RoundedCornerShape(12.dp))
                        .border(1.dp, DS.border(darkTheme), RoundedCornerShape(12.dp))
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                                Text(
                                    text = loc("Время регистратора и ПК", "Recorder vs PC clock"),
                                    color = DS.textPrimary(darkTheme),
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleSmall
                                )
                                // The seconds value comes from ConfigCard, computed when the
                                // dialog was composed.
                                Text(
                                    text = loc(
                                        "Время на регистраторе заметно отличается от времени этого компьютера (≈ $skewSec с). Проверка «старт не в прошлом» выполняется по часам регистратора. Синхронизировать прибор с ПК или сохранить конфигурацию без смены времени на приборе?",
                                        "The recorder clock differs from this computer by about $skewSec s. The \"start not in the past\" check uses the recorder. Sync the recorder with the PC, or save the configuration without changing the device clock?"
                                    ),
                                    color = DS.textSub(darkTheme),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    SecondaryButton(
                                        loc(
                                            "Оставить как есть",
                                            "Leave as is"
                                        ),
                                        {
                                            // The dialog is closed first, then the save runs with
                                            // clockSkewDismissed = true to record that the user chose
                                            // to keep the recorder clock unchanged.
                                            showClockSkewDialog.value = false
                                            // With clockSkewDismissed set, the skew check is
                                            // skipped, but validation still compares the start
                                            // with the recorder clock, so a start in the past by
                                            // that clock is still rejected.
                                            saveScope.launch { proceedWithSave(
                                                cfg = cfg,
                                                startType = startType,
                                                manager = manager,
                                                translate = tr,
                                                hasStartDelay = hasStartDelay,
                                                name = name,
                                                alarmDate = alarmDate,
                                                alarmTime = alarmTime,
                                                stopDate = stopDate,
                                                stopTime = stopTime,
                                                startDelayMin = startDelayMin,
                                                isSaving = isSavingConfig,
                                                saveStatus = saveStatus,
                                                period = period,
                                                showIntervalChangeConfirm = showIntervalChangeConfirm,
                                                recType = recType,
                                                blinking = blinking,
                                                scheduled = scheduled,
                                                isCustomPeriod = periodCustom,
                                                deviceTime = deviceTime,
                                                showClockSkewDialog = showClockSkewDialog,
                                                periodOptions = periodOptions,
                                                clockSkewDismissed = true,
                                            ) }
                                        },
                                        darkTheme,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // The dialog is hidden before the sync runs in saveScope. This
                                    // branch only sets the recorder clock and reads it back; the
                                    // user saves again after checking the Time block.
                                    PrimaryButton(
                                        text = loc(
                                            "Синхронизировать с ПК",
                                            "Sync with PC"
                                        ),
                                        onClick = {
                                            configCardSyncClock(manager, saveScope, showClockSkewDialog, tr, saveStatus)
                                        },
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                }
}

// Upper and lower threshold sections of the hazard card: a header with an on/off switch
// for each bound, followed by a row of its value fields.
@Composable
private fun ColumnScope.HazardCardThresholdSections(
    saveStatusState: MutableState<String>,
    upperEnabledState: MutableState<Boolean>,
    upperMainTextState: MutableState<String>,
    devType: DeviceType,
    isRht: Boolean,
    upperRhTextState: MutableState<String>,
    tHiTextState: MutableState<String>,
    lowerEnabledState: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    isDark: Boolean,
    modeEnabled: Boolean,
    lowerMainTextState: MutableState<String>,
    lowerRhTextState: MutableState<String>,
    tLoTextState: MutableState<String>,
) {
    // Each field edit below resets saveStatus to "", so a "saved" or "write failed" message
    // never stays on screen next to values that have changed since.
    var saveStatus by saveStatusState
    // The property delegates let the field lambdas assign the holders directly; each write goes to
    // the same MutableState objects that HazardCard created.
    val upperEnabled by upperEnabledState
    var upperMainText by upperMainTextState
    var upperRhText by upperRhTextState
    var tHiText by tHiTextState
    val lowerEnabled by lowerEnabledState
    var lowerMainText by lowerMainTextState
    var lowerRhText by lowerRhTextState
    var tLoText by tLoTextState

    // === ВЕРХНЯЯ ГРАНИЦА === если включена, то данные редактируемые
    HazardBoundHeader(
        title = loc("Верхняя граница", "Upper limit"),
        checked = upperEnabled,
        onCheckedChange = hazardUpperEnabledHandler(
            devType, isRht, saveStatusState, upperEnabledState, upperMainTextState, upperRhTextState,
            tHiTextState, lowerEnabledState, cfg, writingThresholdsMessage, manager, device,
            sessionsClearedMessage, savedMessage, writeFailedMessage
        ),
        isDark = isDark,
        enabled = modeEnabled || !upperEnabled,
    )

    // This section is composed only inside the modeEnabled block of HazardCardContent, so each
    // header is enabled there and each field follows its own side's checkbox.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The main level is kept as typed; it is parsed and, for pressure, converted only when
        // written.
        HazardDsField(
            label = hazardMainLabel(devType),
            value = upperMainText,
            onValueChange = {
                upperMainText = it
                saveStatus = ""
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = modeEnabled && upperEnabled,
        )
        // Humidity field only on RHT loggers; its text is written into the second level slot.
        if (isRht) {
            HazardDsField(
                label = loc("Влажность, %", "Humidity, %"),
                value = upperRhText,
                onValueChange = {
                    upperRhText = it
                    saveStatus = ""
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                enabled = modeEnabled && upperEnabled,
            )
        }
        // Allowed time in seconds; the write converts it to device units using the config period.
        HazardDsField(
            label = loc("Макс. допустимое время, с", "Max allowed time, s"),
            value = tHiText,
            onValueChange = {
                tHiText = it
                saveStatus = ""
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = modeEnabled && upperEnabled,
        )
    }

    Spacer(Modifier.height(12.dp))

    // === НИЖНЯЯ ГРАНИЦА === если включена, то данные редактируемые
    HazardBoundHeader(
        title = loc("Нижняя граница", "Lower limit"),
        checked = lowerEnabled,
        onCheckedChange = hazardLowerEnabledHandler(
            devType, isRht, saveStatusState, lowerEnabledState, lowerMainTextState, lowerRhTextState,
            tLoTextState, upperEnabledState, cfg, writingThresholdsMessage, manager, device,
            sessionsClearedMessage, savedMessage, writeFailedMessage
        ),
        isDark = isDark,
        enabled = modeEnabled || !lowerEnabled,
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        HazardDsField(
            label = hazardMainLabel(devType),
            value = lowerMainText,
            onValueChange = {
                lowerMainText = it
                saveStatus = ""
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = modeEnabled && lowerEnabled,
        )
        if (isRht) {
            HazardDsField(
                label = loc("Влажность, %", "Humidity, %"),
                value = lowerRhText,
                onValueChange = {
                    lowerRhText = it
                    saveStatus = ""
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                enabled = modeEnabled && lowerEnabled,
            )
        }
        HazardDsField(
            label = loc("Макс. допустимое время, с", "Max allowed time, s"),
            value = tLoText,
            onValueChange = {
                tLoText = it
                saveStatus = ""
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = modeEnabled && lowerEnabled,
        )
    }

}

private fun readSessionData(sessionData: State<DeviceData?>) = sessionData.value

private fun readLatchClearStatus(latchClearStatus: MutableState<String>) = latchClearStatus.value

private fun setLatchClearStatus(latchClearStatus: MutableState<String>, value: String) {
    latchClearStatus.value = value
}

private fun readLowerEnabled(lowerEnabled: MutableState<Boolean>) = lowerEnabled.value

private fun setLowerEnabled(lowerEnabled: MutableState<Boolean>, value: Boolean) {
    lowerEnabled.value = value
}

private fun readUpperEnabled(upperEnabled: MutableState<Boolean>) = upperEnabled.value

private fun setUpperEnabled(upperEnabled: MutableState<Boolean>, value: Boolean) {
    upperEnabled.value = value
}

private fun readLowerMainText(lowerMainText: MutableState<String>) = lowerMainText.value

private fun setLowerMainText(lowerMainText: MutableState<String>, value: String) {
    lowerMainText.value = value
}

private fun readUpperMainText(upperMainText: MutableState<String>) = upperMainText.value

private fun setUpperMainText(upperMainText: MutableState<String>, value: String) {
    upperMainText.value = value
}

private fun readLowerRhText(lowerRhText: MutableState<String>) = lowerRhText.value

private fun setLowerRhText(lowerRhText: MutableState<String>, value: String) {
    lowerRhText.value = value
}

private fun readUpperRhText(upperRhText: MutableState<String>) = upperRhText.value

private fun setUpperRhText(upperRhText: MutableState<String>, value: String) {
    upperRhText.value = value
}

private fun readTLoText(tLoText: MutableState<String>) = tLoText.value

private fun setTLoText(tLoText: MutableState<String>, value: String) {
    tLoText.value = value
}

private fun readTHiText(tHiText: MutableState<String>) = tHiText.value

private fun setTHiText(tHiText: MutableState<String>, value: String) {
    tHiText.value = value
}

private fun readSaveStatus(saveStatus: MutableState<String>) = saveStatus.value

private fun setSaveStatus(saveStatus: MutableState<String>, value: String) {
    saveStatus.value = value
}

private fun readShowWriteThresholdsConfirm(showWriteThresholdsConfirm: MutableState<Boolean>) =
    showWriteThresholdsConfirm.value

private fun setShowWriteThresholdsConfirm(showWriteThresholdsConfirm: MutableState<Boolean>, value: Boolean) {
    showWriteThresholdsConfirm.value = value
}

/**
 * Moves the threshold fields into the config. For an enabled side the main level goes through
 * encodeHazardMainValue, the seconds through secondsToHazardTicks with the config period, and on
 * RHT the humidity through encodeHazardRhValue. A disabled side gets its type's off values.
 * Unparsable level text counts as 0.0 and unparsable seconds as 0.
 */
private fun applyHazardThresholdsToConfig(
    cfg: DeviceConfig,
    devType: DeviceType,
    isRht: Boolean,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
) {
    if (readLowerEnabled(lowerEnabled)) {
        cfg.hazardLvlLo = DeviceHazardCodec.encodeHazardMainValue(
            devType,
            parseHazardDouble(readLowerMainText(lowerMainText))
        )
        cfg.hazardTimeLo = DeviceHazardCodec.secondsToHazardTicks(
            parseHazardSeconds(readTLoText(tLoText)),
            cfg.period
        )
        // Only RHT writes the second level slot; for other types it keeps its stored value.
        if (isRht) {
            cfg.hazardLvlLo2 = DeviceHazardCodec.encodeHazardRhValue(parseHazardDouble(readLowerRhText(lowerRhText)))
        }
    } else {
        cfg.disableHazardLower(devType)
    }

    if (readUpperEnabled(upperEnabled)) {
        cfg.hazardLvlHi = DeviceHazardCodec.encodeHazardMainValue(
            devType,
            parseHazardDouble(readUpperMainText(upperMainText))
        )
        cfg.hazardTimeHi = DeviceHazardCodec.secondsToHazardTicks(
            parseHazardSeconds(readTHiText(tHiText)),
            cfg.period
        )
        if (isRht) {
            cfg.hazardLvlHi2 = DeviceHazardCodec.encodeHazardRhValue(parseHazardDouble(readUpperRhText(upperRhText)))
        }
    } else {
        cfg.disableHazardUpper(devType)
    }
    // Only the two lowest flag bits are kept, and the rest are cleared before the write.
    cfg.hazardFlags = cfg.hazardFlags and 0x03
}

/**
 * Sets the writing message, then asks the manager to write the hazard config, passing whether to
 * clear sessions; the callback replaces the message with the result.
 */
private fun commitHazardConfigToDevice(
    writingThresholdsMessage: String,
    manager: DeviceManager,
    saveStatus: MutableState<String>,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    clearSessionsOnSuccess: Boolean = false,
) {
    setSaveStatus(saveStatus, writingThresholdsMessage)
    manager.writeHazardConfigWithSessionClear(clearSessionsOnSuccess) {
        hazardCommitResult(
            clearSessionsOnSuccess,
            device,
            sessionsClearedMessage,
            savedMessage,
            manager,
            writeFailedMessage,
            saveStatus,
            it
        )
    }
}

/**
 * Disables both sides, masks the flags the same way as applyHazardThresholdsToConfig, and writes
 * without clearing sessions.
 */
private fun writeDisabledHazardConfig(
    cfg: DeviceConfig,
    devType: DeviceType,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    saveStatus: MutableState<String>,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    cfg.disableHazardLower(devType)
    cfg.disableHazardUpper(devType)
    cfg.hazardFlags = cfg.hazardFlags and 0x03
    commitHazardConfigToDevice(
        writingThresholdsMessage = writingThresholdsMessage,
        manager = manager,
        saveStatus = saveStatus,
        device = device,
        sessionsClearedMessage = sessionsClearedMessage,
        savedMessage = savedMessage,
        writeFailedMessage = writeFailedMessage
    )
}

/**
 * Path behind the A-variant confirmation: the fields go into the config, then a write clears
 * sessions on success.
 */
private fun writeHazardConfigWithSessionClear(
    cfg: DeviceConfig,
    devType: DeviceType,
    isRht: Boolean,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    saveStatus: MutableState<String>,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    applyHazardThresholdsToConfig(
        cfg,
        devType,
        isRht,
        lowerEnabled,
        lowerMainText,
        tLoText,
        lowerRhText,
        upperEnabled,
        upperMainText,
        tHiText,
        upperRhText,
    )
    commitHazardConfigToDevice(
        writingThresholdsMessage = writingThresholdsMessage,
        manager = manager,
        saveStatus = saveStatus,
        device = device,
        sessionsClearedMessage = sessionsClearedMessage,
        savedMessage = savedMessage,
        writeFailedMessage = writeFailedMessage,
        clearSessionsOnSuccess = true
    )
}

private fun onWriteThresholdsClick(
    device: Device,
    showWriteThresholdsConfirm: MutableState<Boolean>,
    cfg: DeviceConfig,
    devType: DeviceType,
    isRht: Boolean,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    saveStatus: MutableState<String>,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    // A-variant loggers ask for confirmation before the thresholds are written
    if (device.isHazardLoggerAVariant) {
        setShowWriteThresholdsConfirm(showWriteThresholdsConfirm, true)
    } else {
        // Other loggers write at once, with no confirmation and no session clearing.
        applyHazardThresholdsToConfig(
            cfg,
            devType,
            isRht,
            lowerEnabled,
            lowerMainText,
            tLoText,
            lowerRhText,
            upperEnabled,
            upperMainText,
            tHiText,
            upperRhText,
        )
        commitHazardConfigToDevice(
            writingThresholdsMessage = writingThresholdsMessage,
            manager = manager,
            saveStatus = saveStatus,
            device = device,
            sessionsClearedMessage = sessionsClearedMessage,
            savedMessage = savedMessage,
            writeFailedMessage = writeFailedMessage
        )
    }
}

/**
 * Checkbox handler for the lower side. Turning it on fills blank fields with defaults and a
 * 20-second time, and nothing is written yet. Turning it off writes the disabled config at once
 * only when the upper side is also off; with the upper side on, the lower side stays off in the
 * form until Write thresholds.
 */
private fun hazardSetLowerEnabled(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    lowerRhText: MutableState<String>,
    tLoText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    on: Boolean,
) {
    setSaveStatus(saveStatus, "")
    setLowerEnabled(lowerEnabled, on)
    if (on) {
        // Only blank fields are filled, so values typed before the side was unchecked are kept.
        if (readLowerMainText(lowerMainText).isBlank()) {
            setLowerMainText(lowerMainText, defaultHazardMainValue(devType, true))
        }
        if (isRht && readLowerRhText(lowerRhText).isBlank()) {
            setLowerRhText(lowerRhText, defaultHazardRhValue(true))
        }
        // A blank or "0" time becomes 20 s; other texts such as "0.0" do not match and stay.
        if (readTLoText(tLoText).isBlank() || readTLoText(tLoText) == "0") setTLoText(tLoText, "20")
    } else {
        if (!readUpperEnabled(upperEnabled)) {
            writeDisabledHazardConfig(
                cfg,
                devType,
                writingThresholdsMessage,
                manager,
                saveStatus,
                device,
                sessionsClearedMessage,
                savedMessage,
                writeFailedMessage
            )
        }
    }
}

/**
 * Mirrors hazardSetLowerEnabled for the upper side, using the upper defaults and the same 20-second
 * delay rule.
 */
private fun hazardSetUpperEnabled(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    upperRhText: MutableState<String>,
    tHiText: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    on: Boolean,
) {
    setSaveStatus(saveStatus, "")
    setUpperEnabled(upperEnabled, on)
    if (on) {
        if (readUpperMainText(upperMainText).isBlank()) {
            setUpperMainText(upperMainText, defaultHazardMainValue(devType, false))
        }
        if (isRht && readUpperRhText(upperRhText).isBlank()) {
            setUpperRhText(upperRhText, defaultHazardRhValue(false))
        }
        // Same 20-second rule for the upper time.
        if (readTHiText(tHiText).isBlank() || readTHiText(tHiText) == "0") {
            setTHiText(tHiText, "20")
        }
    } else {
        // When this was the last side still on, the disabled config is written straight away.
        if (!readLowerEnabled(lowerEnabled)) {
            writeDisabledHazardConfig(
                cfg,
                devType,
                writingThresholdsMessage,
                manager,
                saveStatus,
                device,
                sessionsClearedMessage,
                savedMessage,
                writeFailedMessage
            )
        }
    }
}

/**
 * Direct status path, used when no confirmation is needed; it forwards to
 * deviceInfoApplyStatusChange.
 */
suspend fun deviceInfoStatusChangeDirect(
    target: DeviceStatus,
    manager: DeviceManager,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
) {
    deviceInfoApplyStatusChange(
        manager = manager,
        msgErr = msgErr,
        statusApplyInProgress = statusApplyInProgress,
        statusChangeError = statusChangeError,
        target = target,
    )
}

/**
 * Delegates exactly like deviceInfoStatusChangeDirect; keep both in step if the parameters of
 * deviceInfoApplyStatusChange change.
 */
suspend fun deviceInfoStatusChangeConfirmed(
    target: DeviceStatus,
    manager: DeviceManager,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
) {
    deviceInfoApplyStatusChange(
        manager = manager,
        msgErr = msgErr,
        statusApplyInProgress = statusApplyInProgress,
        statusChangeError = statusChangeError,
        target = target,
    )
}

/** Меняет [verificationBusy], [verificationError], [verificationSummary]. */
suspend fun deviceInfoVerification(
    device: Device,
    appLang: AppLanguage,
    verificationBusy: MutableState<Boolean>,
    verificationSummary: MutableState<MeterVerificationSummary?>,
    verificationError: MutableState<String?>
) {
    // Busy is raised before the check, so the button disables and the spinner shows.
    verificationBusy.value = true
    // On failure the message in the chosen language is shown and the summary is cleared; on
    // success the summary replaces any error.
    when (val r = FgisMeterVerification.check(device)) {
        is MeterVerificationOutcome.Failure -> {
            verificationSummary.value = null
            verificationError.value = if (appLang == AppLanguage.RU) r.messageRu else r.messageEn
        }

        is MeterVerificationOutcome.Success -> {
            verificationError.value = null
            verificationSummary.value = r.summary
        }
    }
    // Lowered after either branch.
    verificationBusy.value = false
}

/** Меняет [saveStatus] после запроса времени у устройства. */
suspend fun configCardTimeSync(manager: DeviceManager, tr: (ru: String, en: String) -> String, saveStatus: MutableState<String>) {
    // Waits 900 ms after the caller's setDeviceTime before reading the clock back with
    // getDeviceTime(true).
    delay(900)
    manager.getDeviceTime(true)
    // The message asks the user to check the Time block and save again; the configuration is not
    // written here.
    saveStatus.value = tr(
        "Запрос синхронизации времени отправлен. Проверьте блок «Время» и при необходимости снова нажмите «Сохранить».",
        "Time sync was sent. Check the Time section and tap Save again if needed.",
    )
}

/**
 * Click handler object for the Write thresholds button that holds every argument
 * onWriteThresholdsClick needs. HazardCardContent builds a new one on each recomposition, so it
 * carries the current holders and messages.
 */
private class HazardCardWriteThresholdsClick(
    private val device: Device,
    private val showWriteThresholdsConfirm: MutableState<Boolean>,
    private val cfg: DeviceConfig,
    private val devType: DeviceType,
    private val isRht: Boolean,
    private val lowerEnabled: MutableState<Boolean>,
    private val lowerMainText: MutableState<String>,
    private val tLoText: MutableState<String>,
    private val lowerRhText: MutableState<String>,
    private val upperEnabled: MutableState<Boolean>,
    private val upperMainText: MutableState<String>,
    private val tHiText: MutableState<String>,
    private val upperRhText: MutableState<String>,
    private val writingThresholdsMessage: String,
    private val manager: DeviceManager,
    private val saveStatus: MutableState<String>,
    private val sessionsClearedMessage: String,
    private val savedMessage: String,
    private val writeFailedMessage: String,
) : () -> Unit {
    /**
     * Forwards all held values by name.
     */
    override fun invoke() {
        onWriteThresholdsClick(
            device = device,
            showWriteThresholdsConfirm = showWriteThresholdsConfirm,
            cfg = cfg,
            devType = devType,
            isRht = isRht,
            lowerEnabled = lowerEnabled,
            lowerMainText = lowerMainText,
            tLoText = tLoText,
            lowerRhText = lowerRhText,
            upperEnabled = upperEnabled,
            upperMainText = upperMainText,
            tHiText = tHiText,
            upperRhText = upperRhText,
            writingThresholdsMessage = writingThresholdsMessage,
            manager = manager,
            saveStatus = saveStatus,
            sessionsClearedMessage = sessionsClearedMessage,
            savedMessage = savedMessage,
            writeFailedMessage = writeFailedMessage,
        )
    }
}

/** Использует [saveStatus], [lowerEnabled], [lowerMainText], [lowerRhText], [tLoText], [upperEnabled]. */
private fun hazardLowerEnabledHandler(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    lowerRhText: MutableState<String>,
    tLoText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String
): (Boolean) -> Unit =
    { value ->
        hazardSetLowerEnabled(
            devType,
            isRht,
            saveStatus,
            lowerEnabled,
            lowerMainText,
            lowerRhText,
            tLoText,
            upperEnabled,
            cfg,
            writingThresholdsMessage,
            manager,
            device,
            sessionsClearedMessage,
            savedMessage,
            writeFailedMessage,
            value
        )
    }

/** Использует [saveStatus], [upperEnabled], [upperMainText], [upperRhText], [tHiText], [lowerEnabled]. */
private fun hazardUpperEnabledHandler(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    upperRhText: MutableState<String>,
    tHiText: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String
): (Boolean) -> Unit =
    { value ->
        hazardSetUpperEnabled(
            devType,
            isRht,
            saveStatus,
            upperEnabled,
            upperMainText,
            upperRhText,
            tHiText,
            lowerEnabled,
            cfg,
            writingThresholdsMessage,
            manager,
            device,
            sessionsClearedMessage,
            savedMessage,
            writeFailedMessage,
            value
        )
    }
