package com.garvimex.reports

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import kotlin.math.exp
import kotlin.math.ln

/** Raw channel indexes of the temperature and relative humidity a derived series is computed from. */
data class DerivedHygroConfig(val tempRawIdx: Int, val rhRawIdx: Int) {
    companion object {
        /** The first temperature and humidity channels of [type], or null when it lacks either. */
        fun forDeviceType(type: DeviceType): DerivedHygroConfig? {
            val entries = type.uiChannelEntries()
            val t = entries.firstOrNull { it.second.chType == DeviceChannel.Type.TEMPERATURE }?.first
            val rh = entries.firstOrNull { it.second.chType == DeviceChannel.Type.WETNESS }?.first
            return if (t != null && rh != null) DerivedHygroConfig(t, rh) else null
        }
    }
}

// Magnus coefficients over water (Sonntag 1990): e_s = 6.112 · exp(17.62 · t / (243.12 + t)) hPa.
private const val MAGNUS_A = 17.62
private const val MAGNUS_B = 243.12

/** Dew point in °C for [tC] °C and [rh] % (Magnus); NaN for rh ≤ 0. */
fun calcDewPointC(tC: Double, rh: Double): Double {
    if (rh <= 0.0) return Double.NaN
    val gamma = ln(rh / 100.0) + MAGNUS_A * tC / (MAGNUS_B + tC)
    return MAGNUS_B * gamma / (MAGNUS_A - gamma)
}

/** Absolute humidity in g/m³ for [tC] °C and [rh] %: 216.7 · e / (273.15 + t), e in hPa (Magnus). */
fun calcAbsoluteHumidityGm3(tC: Double, rh: Double): Double {
    val e = rh / 100.0 * 6.112 * exp(MAGNUS_A * tC / (MAGNUS_B + tC))
    return 216.7 * e / (273.15 + tC)
}
