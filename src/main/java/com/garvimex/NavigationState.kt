package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_audit
import norvonix.common.generated.resources.ic_nav_calibration
import norvonix.common.generated.resources.ic_nav_chart
import norvonix.common.generated.resources.ic_nav_data
import norvonix.common.generated.resources.ic_nav_device
import norvonix.common.generated.resources.ic_nav_instruction
import norvonix.common.generated.resources.ic_nav_online
import norvonix.common.generated.resources.ic_nav_our_devices
import norvonix.common.generated.resources.ic_nav_report
import norvonix.common.generated.resources.ic_nav_settings
import org.jetbrains.compose.resources.DrawableResource

/** Экраны главного окна: иконка и заголовок пункта боковой панели. */
sealed class Screen(val iconRes: DrawableResource, val titleKey: TrKey) {
    data object Device : Screen(Res.drawable.ic_nav_device, TrKey.NAV_DEVICE)
    data object Online : Screen(Res.drawable.ic_nav_online, TrKey.NAV_ONLINE)
    data object Data : Screen(Res.drawable.ic_nav_data, TrKey.NAV_DATA)
    data object Chart : Screen(Res.drawable.ic_nav_chart, TrKey.NAV_CHART)
    data object Report : Screen(Res.drawable.ic_nav_report, TrKey.NAV_REPORT)
    data object Calibration : Screen(Res.drawable.ic_nav_calibration, TrKey.NAV_CALIBRATION)
    data object Audit : Screen(Res.drawable.ic_nav_audit, TrKey.NAV_AUDIT)
    data object OurDevices : Screen(Res.drawable.ic_nav_our_devices, TrKey.NAV_OUR_DEVICES)
    data object Instruction : Screen(Res.drawable.ic_nav_instruction, TrKey.NAV_INSTRUCTION)
    data object Settings : Screen(Res.drawable.ic_nav_settings, TrKey.NAV_SETTINGS)
}

/** Текущий экран и свёрнутость боковой панели; живёт столько же, сколько App. */
@Stable
class NavigationState {
    var currentScreen: Screen by mutableStateOf(Screen.Device)

    var sidebarCollapsed: Boolean by mutableStateOf(false)
        private set

    fun toggleSidebarByUser() {
        sidebarCollapsed = !sidebarCollapsed
    }

    /**
     * Called only when the window width crosses the threshold, so a narrow window collapses the
     * panel and a wide one expands it again; the user's toggle in between stands until then.
     */
    fun applyAutoCollapse(narrow: Boolean) {
        sidebarCollapsed = narrow
    }
}
