/*
 * Checks two things. violatesHazard flags a value only when it lies strictly outside a threshold's
 * bounds. DeviceHazardCodec turns a config's raw hazard levels into per-channel thresholds and
 * converts a time in seconds into hazard ticks.
 */
package com.garvimex.device

import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HazardThresholdTest {
    @Test
    fun violationIsStrictlyOutsideTheBoundsAndNeverForNaNOrNoThreshold() {
        val thr = HazardThreshold(min = -20.0, max = 8.0)
        assertTrue(violatesHazard(thr, -20.01))
        assertTrue(violatesHazard(thr, 8.5))
        // A value equal to a bound is not a violation.
        assertFalse(violatesHazard(thr, -20.0))
        assertFalse(violatesHazard(thr, 8.0))
        assertFalse(violatesHazard(thr, Double.NaN))
        assertFalse(violatesHazard(null, 100.0))
        // A threshold with only a minimum has no upper bound, so even 1e9 passes.
        assertFalse(violatesHazard(HazardThreshold(min = 0.0), 1e9))
    }

    @Test
    fun configLevelsBecomeThresholdsAndOffSidesBecomeNull() {
        val rht = DeviceConfig(ByteArray(64), DeviceConfigParamKind.HAZARD)
        // 0x8000 leaves that side off, so it reads back as null.
        rht.hazardLvlLo = 0x8000
        rht.hazardLvlHi = DeviceHazardCodec.encodeHazardMainValue(DeviceType.ECLERK_M_RHT, 25.5)
        rht.hazardLvlLo2 = DeviceHazardCodec.encodeHazardRhValue(30.0)
        rht.hazardLvlHi2 = 0x8000
        assertEquals(
            listOf(HazardThreshold(null, 25.5), HazardThreshold(30.0, null)),
            DeviceHazardCodec.toUiHazardThresholds(rht, DeviceType.ECLERK_M_RHT),
        )

        val p = DeviceConfig(ByteArray(64), DeviceConfigParamKind.HAZARD)
        p.hazardLvlHi = DeviceHazardCodec.encodeHazardMainValue(DeviceType.ECLERK_M_P, 750.062)
        // For ECLERK_M_P, the value given to the encoder reads back as 1000.0. The main low side
        // and the whole second pair stay null although their raw levels are zero.
        val (main, other) = DeviceHazardCodec.toUiHazardThresholds(p, DeviceType.ECLERK_M_P)
        assertEquals(HazardThreshold(null, 1000.0), main)
        assertEquals(HazardThreshold(null, null), other)

        // 0x1003C has 60 in its low 16 bits. 125 s over 60-second ticks is 2.08, and the codec
        // gives 3, so the count is rounded up.
        assertEquals(3, DeviceHazardCodec.secondsToHazardTicks(125, 0x1003C))
        assertEquals(0, DeviceHazardCodec.secondsToHazardTicks(0, 60))
    }
}
