package com.garvimex.device

import androidx.compose.runtime.snapshots.Snapshot
import kotlin.test.Test
import kotlin.test.assertEquals

class DeviceStatusTest {
    /** A composition runs in a snapshot taken before DeviceManager, on its own thread, builds the Device it shows. */
    @Test
    fun statusOfADeviceBuiltAfterASnapshotIsReadableInIt() {
        val composition = Snapshot.takeSnapshot()
        try {
            val dev = Device.fromEcl(DeviceType.ECLERK_M_T, 1, DeviceConfig(ByteArray(64), DeviceConfigParamKind.BASIC))
            composition.enter { assertEquals(DeviceStatus.UNKNOWN, dev.status) }
        } finally {
            composition.dispose()
        }
    }
}
