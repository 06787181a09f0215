/*
 * Declares the common module's drawable resources and a collector that registers them by name.
 * Each property is a lazy extension on Res.drawable. On first read it builds one DrawableResource
 * whose id is "drawable:" plus the name, holding a single ResourceItem with an empty qualifier set
 * and a path under MD. Lazy delegation returns the same instance on every later read, so the
 * collector's map values are the same objects code gets by direct access. Calling the collector
 * reads, and so creates, all 33 resources at once.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package norvonix.common.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Common path prefix; each resource item path is built by appending to it. Icons are vector XML
 * (recoloured by an Icon's tint), the wordmark and product pictures are PNG.
 */
private const val MD: String = "composeResources/norvonix.common.generated.resources/"

/**
 * With an empty qualifier set there is a single variant, so this one file is served in every
 * environment. The same holds for every item below.
 */
internal val Res.drawable.eclerk_wordmark: DrawableResource
  by lazy { DrawableResource("drawable:eclerk_wordmark", setOf(
      ResourceItem(setOf(), "${MD}drawable/eclerk_wordmark.png", -1, -1),
    )) }

/**
 * Every ic_ entry, 22 in all, points at an .xml file in the same drawable folder under MD.
 */
internal val Res.drawable.ic_alert_triangle: DrawableResource
  by lazy { DrawableResource("drawable:ic_alert_triangle", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_alert_triangle.xml", -1, -1),
    )) }

internal val Res.drawable.ic_calendar: DrawableResource
  by lazy { DrawableResource("drawable:ic_calendar", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_calendar.xml", -1, -1),
    )) }

internal val Res.drawable.ic_clock: DrawableResource
  by lazy { DrawableResource("drawable:ic_clock", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_clock.xml", -1, -1),
    )) }

internal val Res.drawable.ic_cpu: DrawableResource
  by lazy { DrawableResource("drawable:ic_cpu", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_cpu.xml", -1, -1),
    )) }

/**
 * ic_dark_mode and ic_light_mode are two separate resources. Nothing here relates them, so any
 * choice between them is made by the code that reads them.
 */
internal val Res.drawable.ic_dark_mode: DrawableResource
  by lazy { DrawableResource("drawable:ic_dark_mode", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_dark_mode.xml", -1, -1),
    )) }

internal val Res.drawable.ic_help: DrawableResource
  by lazy { DrawableResource("drawable:ic_help", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_help.xml", -1, -1),
    )) }

internal val Res.drawable.ic_light_mode: DrawableResource
  by lazy { DrawableResource("drawable:ic_light_mode", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_light_mode.xml", -1, -1),
    )) }

/**
 * The ten ic_nav_ entries run from audit to settings, in the same alphabetical order the whole
 * file and the collector follow.
 */
internal val Res.drawable.ic_nav_audit: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_audit", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_audit.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_calibration: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_calibration", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_calibration.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_chart: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_chart", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_chart.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_data: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_data", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_data.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_device: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_device", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_device.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_instruction: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_instruction", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_instruction.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_online: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_online", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_online.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_our_devices: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_our_devices", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_our_devices.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_report: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_report", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_report.xml", -1, -1),
    )) }

internal val Res.drawable.ic_nav_settings: DrawableResource
  by lazy { DrawableResource("drawable:ic_nav_settings", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_nav_settings.xml", -1, -1),
    )) }

/**
 * ic_rotate_right through ic_water_drop are the five icons that come after the nav group.
 */
internal val Res.drawable.ic_rotate_right: DrawableResource
  by lazy { DrawableResource("drawable:ic_rotate_right", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_rotate_right.xml", -1, -1),
    )) }

internal val Res.drawable.ic_sidebar_menu: DrawableResource
  by lazy { DrawableResource("drawable:ic_sidebar_menu", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_sidebar_menu.xml", -1, -1),
    )) }

internal val Res.drawable.ic_speed: DrawableResource
  by lazy { DrawableResource("drawable:ic_speed", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_speed.xml", -1, -1),
    )) }

internal val Res.drawable.ic_thermostat: DrawableResource
  by lazy { DrawableResource("drawable:ic_thermostat", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_thermostat.xml", -1, -1),
    )) }

internal val Res.drawable.ic_water_drop: DrawableResource
  by lazy { DrawableResource("drawable:ic_water_drop", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_water_drop.xml", -1, -1),
    )) }

/**
 * The ten product_ entries run from 2pt_g2_120_b_k to t_site. For each, the id, the path stem and
 * the collector key spell the same name.
 */
internal val Res.drawable.product_eclerk_m_2pt_g2_120_b_k: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_2pt_g2_120_b_k", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_2pt_g2_120_b_k.png", -1, -1),
    )) }

internal val Res.drawable.product_eclerk_m_2pt_hp: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_2pt_hp", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_2pt_hp.png", -1, -1),
    )) }

internal val Res.drawable.product_eclerk_m_2pt_site: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_2pt_site", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_2pt_site.png", -1, -1),
    )) }

internal val Res.drawable.product_eclerk_m_cryo: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_cryo", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_cryo.png", -1, -1),
    )) }

internal val Res.drawable.product_eclerk_m_k_hp: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_k_hp", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_k_hp.png", -1, -1),
    )) }

internal val Res.drawable.product_eclerk_m_pt_hp: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_pt_hp", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_pt_hp.png", -1, -1),
    )) }

internal val Res.drawable.product_eclerk_m_refrigerator_kit: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_refrigerator_kit", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_refrigerator_kit.png", -1, -1),
    )) }

/**
 * product_eclerk_m_rht and product_eclerk_m_rhtp are separate files, and the trailing letter is
 * the only difference between their ids, paths and keys.
 */
internal val Res.drawable.product_eclerk_m_rht: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_rht", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_rht.png", -1, -1),
    )) }

internal val Res.drawable.product_eclerk_m_rhtp: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_rhtp", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_rhtp.png", -1, -1),
    )) }

internal val Res.drawable.product_eclerk_m_t_site: DrawableResource
  by lazy { DrawableResource("drawable:product_eclerk_m_t_site", setOf(
      ResourceItem(setOf(), "${MD}drawable/product_eclerk_m_t_site.png", -1, -1),
    )) }

/**
 * Adds each of the 33 resources to the caller's map under its bare name. It never removes or
 * clears entries, and a key already present is overwritten by MutableMap.put. It is marked
 * InternalResourceApi, so callers elsewhere need the same opt-in this file declares at its top.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map key matches the name after "drawable:" in the resource id.
  map.put("eclerk_wordmark", Res.drawable.eclerk_wordmark)
  // Reading each property here is what first creates it, if nothing has read it before.
  map.put("ic_alert_triangle", Res.drawable.ic_alert_triangle)
  map.put("ic_calendar", Res.drawable.ic_calendar)
  map.put("ic_clock", Res.drawable.ic_clock)
  map.put("ic_cpu", Res.drawable.ic_cpu)
  map.put("ic_dark_mode", Res.drawable.ic_dark_mode)
  map.put("ic_help", Res.drawable.ic_help)
  map.put("ic_light_mode", Res.drawable.ic_light_mode)
  // The nav entries are put in the same order they are declared, so the declarations and this list
  // can be checked against each other one by one.
  map.put("ic_nav_audit", Res.drawable.ic_nav_audit)
  map.put("ic_nav_calibration", Res.drawable.ic_nav_calibration)
  map.put("ic_nav_chart", Res.drawable.ic_nav_chart)
  map.put("ic_nav_data", Res.drawable.ic_nav_data)
  map.put("ic_nav_device", Res.drawable.ic_nav_device)
  map.put("ic_nav_instruction", Res.drawable.ic_nav_instruction)
  map.put("ic_nav_online", Res.drawable.ic_nav_online)
  map.put("ic_nav_our_devices", Res.drawable.ic_nav_our_devices)
  map.put("ic_nav_report", Res.drawable.ic_nav_report)
  map.put("ic_nav_settings", Res.drawable.ic_nav_settings)
  map.put("ic_rotate_right", Res.drawable.ic_rotate_right)
  map.put("ic_sidebar_menu", Res.drawable.ic_sidebar_menu)
  map.put("ic_speed", Res.drawable.ic_speed)
  map.put("ic_thermostat", Res.drawable.ic_thermostat)
  map.put("ic_water_drop", Res.drawable.ic_water_drop)
  // Product keys keep the full file name without the .png extension, like every other key.
  map.put("product_eclerk_m_2pt_g2_120_b_k", Res.drawable.product_eclerk_m_2pt_g2_120_b_k)
  map.put("product_eclerk_m_2pt_hp", Res.drawable.product_eclerk_m_2pt_hp)
  map.put("product_eclerk_m_2pt_site", Res.drawable.product_eclerk_m_2pt_site)
  map.put("product_eclerk_m_cryo", Res.drawable.product_eclerk_m_cryo)
  map.put("product_eclerk_m_k_hp", Res.drawable.product_eclerk_m_k_hp)
  map.put("product_eclerk_m_pt_hp", Res.drawable.product_eclerk_m_pt_hp)
  map.put("product_eclerk_m_refrigerator_kit", Res.drawable.product_eclerk_m_refrigerator_kit)
  map.put("product_eclerk_m_rht", Res.drawable.product_eclerk_m_rht)
  map.put("product_eclerk_m_rhtp", Res.drawable.product_eclerk_m_rhtp)
  // This is the last put. The map then holds one entry per property declared above, 33 in all,
  // with no key repeated.
  map.put("product_eclerk_m_t_site", Res.drawable.product_eclerk_m_t_site)
}
