/*
 * Checks the derived hygrometric values: dew point and absolute humidity against reference figures
 * within the stated tolerances, and which device types get a derived series.
 */
package com.garvimex.reports

import com.garvimex.device.DeviceType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DerivedHygroTest {
    @Test
    fun dewPointAndAbsoluteHumidityMatchReferenceValues() {
        // Reference values of the Magnus formula (psychrometric tables agree within 0.2 g/m³).
        assertEquals(9.26, calcDewPointC(20.0, 50.0), 0.02)
        // At 100 % relative humidity the dew point equals the air temperature.
        assertEquals(20.0, calcDewPointC(20.0, 100.0), 1e-9)
        assertEquals(16.7, calcDewPointC(25.0, 60.0), 0.05)
        assertEquals(8.63, calcAbsoluteHumidityGm3(20.0, 50.0), 0.05)
        assertEquals(30.4, calcAbsoluteHumidityGm3(30.0, 100.0), 0.2)
        // Zero humidity yields NaN rather than a number or an exception.
        assertTrue(calcDewPointC(20.0, 0.0).isNaN())
    }

    @Test
    fun derivedSeriesNeedTemperatureAndHumidityChannels() {
        // For the WS type, temperature is channel 0 and humidity is channel 1; a type without a
        // humidity channel gets null.
        assertEquals(DerivedHygroConfig(0, 1), DerivedHygroConfig.forDeviceType(DeviceType.ECLERK_M_WS))
        assertNull(DerivedHygroConfig.forDeviceType(DeviceType.ECLERK_M_2PT))
    }
}
