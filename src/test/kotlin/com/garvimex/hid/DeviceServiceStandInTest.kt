/*
 * Runs DeviceManager, through DeviceService, against two test loggers, RHT 1001 and latching 2PT
 * 1002. The tests run in a fixed order, and each starts from the state the previous one left. They
 * cover connect, session loading and its cache, config and clock writes, status changes, online
 * monitoring, switching loggers with calibration and hazard writes, an .ecl file reopened offline,
 * erasing, and a retried clock reply. Device jobs report through state flows or callbacks, so the
 * tests poll with await or block on a latch through callback.
 */
package com.garvimex.hid

import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjustPT
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder

/**
 * The device jobs of the HID layer, run as the program joins them: [DeviceService.start] over the
 * logger stand-in (stubs/hidapi on -Djna.library.path) with ECLERK_STANDIN=RHT:1001,2PT:1002:latch.
 * The tests share the one service and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class DeviceServiceStandInTest {
    companion object {
        /**
         * A getter, so each use reads the manager the service holds at that moment.
         */
        private val manager get() = DeviceService.manager

        @JvmStatic
        @BeforeAll
        fun startService() {
            // Starts the one service all tests share. A later test stops it and starts it again.
            DeviceService.start()
            awaitIdleWithData()
        }

        private fun await(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!cond()) {
                // Checks cond every 50 ms and fails the test with the description once the
                // deadline has passed.
                if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
                Thread.sleep(50)
            }
        }

        /** A hazard-capable logger loads every session with data on connect. */
        private fun awaitIdleWithData() =
            await("connected logger with its sessions loaded") {
                // All three must hold: a device, loaded data with records, and no read in
                // progress. Every step that changes the connected logger waits on this.
                manager.device != null && manager.data?.hasData == true && !manager.isLoadingState.value
            }

        /**
         * Turns a callback API into a blocking call. block receives a function that stores the
         * result and releases the latch, and the test fails if that function is not called within
         * 60 s.
         */
        private fun <T> callback(block: ((T) -> Unit) -> Unit): T {
            val done = CountDownLatch(1)
            var result: T? = null
            block { result = it; done.countDown() }
            assertTrue(done.await(60, TimeUnit.SECONDS), "callback not called")
            @Suppress("UNCHECKED_CAST")
            return result as T
        }
    }

    @Test
    @Order(1)
    fun `connect reads full info, sessions, last measure and clock`() {
        val dev = assertNotNull(manager.device)
        assertEquals(DeviceType.ECLERK_M_RHT, dev.type)
        assertEquals(1001, dev.serialNumber)
        assertEquals(DeviceStatus.OFF, dev.status)
        // The two test loggers give two HID paths.
        assertEquals(2, manager.usbHidPaths.value.size)
        assertEquals(DeviceService.activeHidPath, manager.activeUsbHidPath.value)
        // The label of the active path ends with that logger's serial number.
        assertTrue(manager.usbPathDisplayLabel(manager.activeUsbHidPath.value!!).endsWith("SN 1001"))
        assertTrue(manager.sessionInfos.value.isNotEmpty())
        // On connect, data are loaded for every session the logger lists.
        assertEquals(manager.sessionInfos.value, manager.data!!.sessions)
        assertNotNull(manager.lastMeasure.value)
        await("device clock") { manager.deviceTime.value != null }
        // The logger's clock must be within 5 s of the host clock.
        assertTrue(Duration.between(Instant.now(), manager.deviceTime.value).abs().seconds < 5)
    }

    @Test
    @Order(2)
    fun `session data of all and of chosen sessions, cached by selection`() {
        val all = manager.data!!
        val first = manager.sessionInfos.value.first()

        // Asking for session 0 alone produces a new data object, told apart from the full one by
        // identity.
        manager.getSessions(withData = true, selectedSessionIndexes = setOf(0))
        await("session 0 loaded") { manager.data !== all && !manager.isLoadingState.value }
        val chosen = manager.data!!
        assertEquals(listOf(first), chosen.sessions)
        // Channel 0 of the first session is the same whether it is read alone or with all
        // sessions.
        assertContentEquals(all.data[first]!![0], chosen.data[first]!![0])

        // A selection loaded before comes from the cache: the same data, no new read.
        manager.getSessions(withData = true, selectedSessionIndexes = null)
        await("all sessions from cache") { manager.data === all }
        manager.getSessions(withData = true, selectedSessionIndexes = setOf(0))
        await("session 0 from cache") { manager.data === chosen }

        // forceRefresh skips the cache, so the result is a new object unlike both cached ones, yet
        // it lists the same sessions.
        manager.getSessions(withData = true, forceRefresh = true)
        await("all sessions re-read") { manager.data !== chosen && manager.data !== all && !manager.isLoadingState.value }
        assertEquals(all.sessions, manager.data!!.sessions)
    }

    @Test
    @Order(3)
    fun `config write reads back, clock set reads back`() {
        // Edits the in-memory config, writes it, then reads the logger again so the check sees
        // what the logger holds.
        manager.device!!.config.name = "Probe 7"
        // If the write fails, lastConfigWriteError becomes the assertion message.
        assertTrue(manager.writeConfig(), manager.lastConfigWriteError)
        runBlocking { manager.getFullInfoSuspend() }
        assertEquals("Probe 7", manager.device!!.config.name)

        // Waits past a whole second, so the clock read after setting can differ from the one taken
        // before.
        Thread.sleep(1100)
        val before = manager.deviceTime.value
        manager.setDeviceTime()
        await("clock read back") { manager.deviceTime.value != before }
        assertTrue(Duration.between(Instant.now(), manager.deviceTime.value).abs().seconds < 5)
    }

    @Test
    @Order(4)
    fun `status ON, WAIT, OFF and an adjust write refused unless OFF`() {
        runBlocking {
            assertTrue(manager.applyDeviceStatusChange(DeviceStatus.ON))
            assertEquals(DeviceStatus.ON, manager.device!!.status)
            // An adjust write is refused while the logger is ON.
            assertFalse(manager.writeAdjust(byteArrayOf(16)))
            assertTrue(manager.applyDeviceStatusChange(DeviceStatus.WAIT))
            assertEquals(DeviceStatus.WAIT, manager.device!!.status)
            assertTrue(manager.applyDeviceStatusChange(DeviceStatus.OFF))
            // Reads the status back from the logger before the OFF check.
            manager.getStatus()
        }
        assertEquals(DeviceStatus.OFF, manager.device!!.status)
    }

    @Test
    @Order(5)
    fun `online monitoring starts, polls, pauses, resumes and stops with the session saved`() {
        // A period of 2 s is written before starting, and the poll interval then comes out as 1 s.
        manager.device!!.config.period = 2
        assertTrue(manager.writeConfig())
        runBlocking { manager.getFullInfoSuspend() }
        val sessionsBefore = manager.sessionInfos.value.size

        assertEquals(OnlineMonitoringStartResult.Success, runBlocking { manager.startOnlineMonitoring() })
        assertEquals(1, manager.onlinePollIntervalSec.value)
        await("monitoring shown for the active logger") { manager.onlineMonitoringActiveForActiveDevice.value }
        await("two online points") { manager.onlineHistory.value.size >= 2 }
        val points = manager.onlineHistory.value
        // Points carry consecutive indexes from 0.
        assertEquals(points.map { it.index }, points.indices.toList())
        // Between neighbouring points, record numbers rise strictly and times never go backwards.
        assertTrue(points.zipWithNext().all { (a, b) -> a.lastNum < b.lastNum && a.time <= b.time })

        // switchToOff = false pauses with the session still open, so the logger stays ON.
        manager.stopOnlineMonitoring(switchToOff = false)
        await("paused") { manager.onlineMonitoringPhase.value == OnlineMonitoringPhase.PausedOpenSession }
        assertEquals(DeviceStatus.ON, manager.device!!.status)

        assertEquals(OnlineMonitoringStartResult.Success, runBlocking { manager.startOnlineMonitoring() })
        assertEquals(OnlineMonitoringPhase.Active, manager.onlineMonitoringPhase.value)
        // Resuming keeps the points gathered so far.
        assertTrue(manager.onlineHistory.value.size >= points.size)

        // The default stop saves the open session as one more session and turns the logger OFF.
        manager.stopOnlineMonitoring()
        await("stopped and saved") {
            manager.onlineMonitoringPhase.value == OnlineMonitoringPhase.StoppedSaved &&
                manager.sessionInfos.value.size == sessionsBefore + 1 && !manager.isLoadingState.value
        }
        assertEquals(DeviceStatus.OFF, manager.device!!.status)
    }

    @Test
    @Order(6)
    fun `switch to the second logger and write its calibration`() {
        // The path that is not active belongs to the second logger.
        val other = manager.usbHidPaths.value.first { it != manager.activeUsbHidPath.value }
        assertTrue(runBlocking { manager.switchActiveUsbDeviceSuspend(other) })
        await("second logger") { manager.device?.serialNumber == 1002 }
        awaitIdleWithData()
        assertEquals(DeviceType.ECLERK_M_2PT, manager.device!!.type)
        assertEquals(other, manager.activeUsbHidPath.value)

        // T1 zero offset 0.25 in the 2PT calibration block, checksum renewed as the logger wants.
        val block = manager.device!!.eclLegacyCalibrBlock()!!
        // The float at byte 2 is the T1 zero offset. The checksum over all bytes except the last
        // two is then stored low byte first.
        ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).putFloat(2, 0.25f)
        val sum = Checksum.fletcher16UsbLegacy(block, block.size - 2)
        block[block.size - 2] = sum.toByte()
        block[block.size - 1] = (sum shr 8).toByte()
        assertTrue(manager.writeAdjust(block))
        // After the write, the model's adjust holds the new offset in udata[0].
        assertEquals(0.25f, (manager.device!!.adjust as DeviceAdjustPT).udata[0])
    }

    @Test
    @Order(7)
    fun `hazard thresholds write and the latch clears, then back to the first logger`() {
        // The 2PT logger latches its hazards, so an alert with the high side triggered is pending.
        await("latch alert") { manager.pendingHazardLatchAlert.value?.triggeredHi == true }
        manager.device!!.config.hazardLvlHi = 4321
        // false is passed for the session clear, and the boolean result arrives through the
        // callback.
        assertTrue(callback<Boolean> { done -> manager.writeHazardConfigWithSessionClear(false, done) })
        assertTrue(callback<Boolean> { done -> manager.clearHazardLatchOnDevice(done) })
        assertNull(manager.pendingHazardLatchAlert.value)

        // Reading the logger again shows the level was written and the high latch bit cleared.
        runBlocking { manager.getFullInfoSuspend() }
        val config = manager.device!!.config
        assertEquals(4321, config.hazardLvlHi)
        assertFalse(config.hazardTriggeredHi)

        // Switches back to the first logger, which the later tests rely on.
        val first = manager.usbHidPaths.value.first { it != manager.activeUsbHidPath.value }
        assertTrue(runBlocking { manager.switchActiveUsbDeviceSuspend(first) })
        await("first logger again") { manager.device?.serialNumber == 1001 }
        awaitIdleWithData()
    }

    @Test
    @Order(8)
    fun `an ecl file saved from the logger loads back offline`() {
        // The file is deleted when the JVM exits.
        val file = File.createTempFile("standin", ".ecl").apply { deleteOnExit() }
        val saved = manager.data!!
        // Saves the data loaded from the logger. The callback returns success and a message that
        // is shown if the save fails.
        val result = callback<Pair<Boolean, String>> { done -> manager.saveEclConfigWhenReady(file) { ok, msg -> done(ok to msg) } }
        assertTrue(result.first, result.second)

        // With the service stopped the logger disconnects, so loading the file gives the offline
        // model.
        DeviceService.stop()
        try {
            await("logger gone") { manager.device == null }
            manager.loadEclConfig(file)
            await("offline model") { manager.isOfflineFromEclFile.value && manager.uiDevice.value?.serialNumber == 1001 }
            assertEquals(file.name, manager.offlineEclFileName.value)
            val loaded = manager.data!!
            assertEquals(saved.sessions.size, loaded.sessions.size)
            val s = saved.sessions.last()
            val l = loaded.sessions.last()
            assertEquals(s.startDateTime, l.startDateTime)
            // Channel 0 of the last session must match the data that were saved.
            assertEquals(saved.data[s]!![0].toList(), loaded.data[l]!![0].toList())
        } finally {
            // Restarted in finally, so the following tests have the logger again even if a check
            // failed.
            DeviceService.start()
            awaitIdleWithData()
        }
        // The connected logger replaces the offline model from the file.
        await("the logger wins over the file") { !manager.isOfflineFromEclFile.value }
    }

    @Test
    @Order(9)
    fun `erase leaves the logger with no sessions`() {
        // Erasing empties the session list at once, and a fresh read of the logger finds no
        // sessions either.
        assertTrue(runBlocking { manager.clearDeviceSessionsBlocking() })
        assertEquals(emptyList(), manager.sessionInfos.value)
        runBlocking { manager.getFullInfoSuspend() }
        assertEquals(emptyList(), manager.sessionInfos.value)
    }

    @Test
    @Order(10)
    fun `a clock reply that does not parse is asked again`() {
        var timeGets = 0
        // Wraps the normal transport and changes only the TIME_GET replies.
        val real = defaultDeviceTransport()
        val flaky = object : DeviceTransport by real {
            override fun performReport(bytes: List<Byte>): ByteArray {
                val reply = real.performReport(bytes)
                if (bytes[0] != UsbCommands.TIME_GET.value) return reply
                // The first clock reply is cut to 3 bytes, too short to parse, and later replies
                // pass unchanged.
                return if (++timeGets == 1) reply.copyOf(3) else reply
            }
        }
        // A separate manager uses the wrapped transport, so the service's manager is not involved.
        val second = DeviceManager(transport = flaky)
        runBlocking { second.getFullInfoSuspend() }
        second.getDeviceTime(force = true)
        await("clock after a bad reply") { second.deviceTime.value != null }
        // Exactly two clock requests are expected: the bad reply and one retry.
        assertEquals(2, timeGets)
    }
}
