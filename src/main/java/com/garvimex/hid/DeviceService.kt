/*
 * Keeps every attached HID device whose vendor ID and product ID match the supported set open in a
 * slot keyed by its path, and sends request reports to one active device at a time. Hotplug events
 * from hid4java, start and reset all pass through checkDevices and closeHidSlot. These update the
 * slot map under usbLock and then tell the delegate, outside the lock, about path changes,
 * connects, disconnects and switches of the active device. performReport writes a report to the
 * active device and polls it for a reply that carries the same command byte. On Android every
 * entry point returns early and hid4java is never touched.
 */
package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.getCurrentPlatform
import com.garvimex.logging.AppLogger
import org.hid4java.HidDevice
import org.hid4java.HidManager
import org.hid4java.HidServicesListener
import org.hid4java.event.HidServicesEvent

/**
 * Only one instance exists, held in the companion; it owns the slot state and is itself the
 * registered hid4java listener.
 */
class DeviceService private constructor() : HidServicesListener {
    companion object {
        /**
         * checkDevices keeps only devices with this vendor ID and one of these product IDs; all
         * others are ignored.
         */
        private const val VID = 0x4d8
        private val SUPPORTED_PIDS = setOf(0x0204, 0x3F)

        /**
         * Each of up to RETRIES writes is followed by up to READ_ATTEMPTS reads, so one
         * performReport does at most 3 writes and 75 reads before giving up.
         */
        private const val RETRIES = 3
        private const val READ_ATTEMPTS = 25
        /**
         * Lower-case substrings searched for in the lower-cased process list; a match on any one
         * counts as a conflict.
         */
        private val legacyProcessHints = listOf(
            "eclerkm_reset.exe",
            "eclerk-mix.exe",
            "eclerk_mix.exe",
            "\\eclerkmreset\\eclerkm_reset.exe",
        )
        private val instance = DeviceService()
        /**
         * Set as the delegate on every platform, and it receives the getFullInfo call after the
         * first device of a session opens.
         */
        val manager = DeviceManager()

        /**
         * The copy is taken under the lock, so callers can iterate it while hotplug events change
         * the map.
         */
        val openHidPaths: List<String>
            get() = synchronized(instance.usbLock) {
                instance.openHidByPath.keys.toList()
            }

        val activeHidPath: String?
            get() = synchronized(instance.usbLock) {
                instance.activeHidPath
            }

        /**
         * @return `true`, если выбор действительно сменился (и вызван [DeviceServiceDelegate.activeHidSwitched]).
         */
        fun setActiveHidPath(path: String): Boolean {
            if (getCurrentPlatform() == Platform.ANDROID) {
                if (path != DeviceManager.ANDROID_USB_ACTIVE_PATH) return false
                return false
            }
            // Returns false without a callback when the path is not open or is already active; the
            // delegate is called only after the lock is released.
            val changed = synchronized(instance.usbLock) {
                if (!instance.openHidByPath.containsKey(path)) return false
                if (instance.activeHidPath == path) return false
                instance.activeHidPath = path
                true
            }
            if (changed) {
                instance.delegate?.activeHidSwitched()
            }
            return changed
        }

        fun start() {
            if (getCurrentPlatform() == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.start: hid4java disabled on Android")
                instance.delegate = manager
                return
            }
            AppLogger.info("HID", "DeviceService.start")
            instance.delegate = manager
            // The listener is added before start. checkDevices then opens devices that were
            // attached before it existed.
            // A restart (resetTransport) keeps one registration.
            HidManager.getHidServices().removeHidServicesListener(instance)
            HidManager.getHidServices().addHidServicesListener(instance)
            HidManager.getHidServices().start()
            instance.checkDevices()
        }

        fun stop() {
            if (getCurrentPlatform() == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.stop: hid4java disabled on Android")
                return
            }
            AppLogger.info("HID", "DeviceService.stop")
            // Closing first sends the delegate an empty path list and a disconnect, and only then
            // are the hid4java services stopped.
            instance.closeAllHidSlotsQuiet()
            HidManager.getHidServices().stop()
        }

        fun reset() {
            if (getCurrentPlatform() == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.reset: hid4java disabled on Android")
                // On Android a reset only reports a disconnect to the manager.
                manager.didDisconnectDevice()
                return
            }
            AppLogger.info("HID", "DeviceService.reset")
            // The services keep running: every slot is closed and the attached devices are
            // reopened, so the first one that opens becomes active, didConnectDevice fires again
            // and getFullInfo runs unless it is deferred.
            instance.closeAllHidSlotsQuiet()
            instance.checkDevices()
        }

        /**
         * Serialises whole request and response exchanges; it is always taken before usbLock, and
         * no other code holds usbLock while taking it.
         */
        private val hidIoMonitor = Any()

        fun performReport(bytes: List<Byte>): ByteArray {
            if (getCurrentPlatform() == Platform.ANDROID) {
                throw UnsupportedOperationException("HID via DeviceService is disabled on Android; use DeviceManager transport")
            }
            synchronized(hidIoMonitor) {
                // usbLock is held for the whole exchange, so a detach or reset waits until a reply
                // arrives or the attempts run out.
                synchronized(instance.usbLock) {
                    val path = instance.activeHidPath ?: error("Device is null")
                    val device = instance.openHidByPath[path] ?: error("Active HID not open: $path")
                    val msg = bytes.toByteArray()
                    // This check comes after the device lookups, so an empty list sent with no
                    // active device fails with the missing-device error instead.
                    val commandByte = bytes.firstOrNull() ?: throw IllegalArgumentException("Empty report")
                    repeat(RETRIES) { attempt ->
                        try {
                            AppLogger.trace("HID-IO") { ">> ${UsbCommands.fromByte(commandByte)} ${bytes.take(minOf(10, bytes.size)).map { it.toLong() }}" }
                            // The first byte serves both as the report ID passed to hid4java and
                            // as the command code expected back.
                            device.write(msg, msg.size, msg[0])
                            repeat(READ_ATTEMPTS) {
                                // return@repeat moves on to the next read, so null, empty or
                                // unrelated reports each use up one of the 25 reads.
                                val data = device.read() ?: return@repeat
                                if (data.isEmpty()) return@repeat
                                // A reply counts when the command code is at index 0 or index 1;
                                // for command 0x10, both [0x10, …] and [0x00, 0x10, …] match.
                                val cmdMatches = data[0] == commandByte || (data.size > 1 && data[1] == commandByte)
                                if (!cmdMatches) return@repeat
                                // If this header check throws, the catch below treats it like an
                                // I/O error, and the whole write-and-read cycle is tried again.
                                ProtocolContract.requireReportHeader(data.toByteArray(), commandByte)
                                AppLogger.trace("HID-IO") { "<< ${UsbCommands.fromByte(commandByte)} ${data.take(minOf(10, data.size)).map { it.toLong() }}" }
                                return data.toByteArray()
                            }
                        } catch (e: Exception) {
                            // Failures on earlier attempts are swallowed and the report is written
                            // again; only a failure on the third attempt is logged and rethrown.
                            if (attempt == RETRIES - 1) {
                                AppLogger.warn(
                                    "HID-IO",
                                    "performReport failed (attempt ${attempt + 1}/$RETRIES)",
                                    e,
                                )
                                throw IllegalStateException("performReport failed for ${UsbCommands.fromByte(commandByte)}", e)
                            }
                        }
                    }
                    // Reached when the attempts run out of reads without a matching reply and the
                    // last attempt did not throw.
                    throw IllegalStateException("No response for command ${UsbCommands.fromByte(commandByte)}")
                }
            }
        }

        fun hasLegacyProcessConflict(): Boolean {
            if (getCurrentPlatform() == Platform.ANDROID) return false
            return isLegacyAppRunning()
        }

        private fun isLegacyAppRunning(): Boolean {
            return try {
                // Runs the Windows tasklist command; where cmd does not exist, start throws and
                // the result is false, as it is for any other failure.
                val process = ProcessBuilder("cmd", "/c", "tasklist /fo csv /nh").start()
                val output = process.inputStream.bufferedReader().use { it.readText() }.lowercase()
                // The output is read to the end before waitFor, so the child process cannot block
                // on a full pipe.
                process.waitFor()
                legacyProcessHints.any { output.contains(it) }
            } catch (_: Exception) {
                false
            }
        }
    }

    /** Ключ слота — путь устройства из hid4java. */
    private fun stablePath(hidDevice: HidDevice): String = hidDevice.path

    /**
     * Guards openHidByPath and activeHidPath; closeHidSlot and notifyPathsChanged call the
     * delegate only after releasing it.
     */
    private val usbLock = Any()
    /**
     * The map keeps insertion order, and its first key becomes the active path when the active
     * device closes.
     */
    private val openHidByPath = mutableMapOf<String, HidDevice>()
    /**
     * Null only while no slot is open; the first successful open of a session sets it.
     */
    private var activeHidPath: String? = null
    private var delegate: DeviceServiceDelegate? = null

    private fun notifyPathsChanged() {
        val paths = synchronized(usbLock) { openHidByPath.keys.toList() }
        delegate?.usbHidPathsChanged(paths)
    }

    /** @return `true`, если устройство впервые попало в слот сессии ([activeHidPath] был `null`). */
    private fun tryOpenAndRegister(hidDevice: HidDevice): Boolean {
        val path = stablePath(hidDevice)
        synchronized(usbLock) {
            // Stops a duplicate open when two checkDevices calls both passed their earlier
            // membership check for the same path.
            if (openHidByPath.containsKey(path)) return false
            if (!hidDevice.open()) {
                AppLogger.warn("HID", "open failed for $path")
                return false
            }
            openHidByPath[path] = hidDevice
            // Example: with A open and active, opening B returns false and A stays active; once
            // every slot has closed, the next open returns true.
            val firstInSession = activeHidPath == null
            if (firstInSession) {
                activeHidPath = path
            }
            AppLogger.info("HID", "Device opened: path=$path firstInSession=$firstInSession")
            return firstInSession
        }
    }

    private fun closeHidSlot(path: String) {
        val removed: Triple<String?, Boolean, Boolean>? = synchronized(usbLock) {
            // An unknown path yields null, and the method then ends below without any callback.
            val device = openHidByPath.remove(path) ?: return@synchronized null
            try {
                device.close()
            } catch (e: Exception) {
                AppLogger.warn("HID", "close error: path=$path", e)
            }
            val wasAct = activeHidPath == path
            if (activeHidPath == path) {
                // Example: with A, B and C open and B active, closing B makes A active, and
                // activeHidSwitched fires afterwards.
                activeHidPath = openHidByPath.keys.firstOrNull()
            }
            Triple(activeHidPath, openHidByPath.isEmpty(), wasAct)
        }
        val (newActive, becameEmpty, wasActive) = removed ?: return
        AppLogger.info("HID", "Device closed: path=$path active=$newActive empty=$becameEmpty")
        notifyPathsChanged()
        // An emptied map reports a disconnect rather than a switch.
        if (becameEmpty) {
            delegate?.didDisconnectDevice()
        } else if (wasActive && newActive != null) {
            delegate?.activeHidSwitched()
        }
    }

    private fun closeAllHidSlotsQuiet() {
        synchronized(usbLock) {
            // Close errors are logged and the loop continues, so one failing device does not leave
            // the others open.
            openHidByPath.forEach { (_, hid) ->
                try {
                    hid.close()
                } catch (e: Exception) {
                    AppLogger.warn("HID", "closeAll: $e", e)
                }
            }
            openHidByPath.clear()
            activeHidPath = null
        }
        // Both callbacks fire even when nothing was open, for example on a second stop.
        notifyPathsChanged()
        delegate?.didDisconnectDevice()
    }

    private fun checkDevices() {
        val attached = HidManager.getHidServices().attachedHidDevices.filter {
            it.vendorId == VID && it.productId in SUPPORTED_PIDS
        }
        val attachedPaths = attached.map { stablePath(it) }.toSet()
        // Devices that are no longer reported as attached are closed first, each with its own
        // callbacks, before new ones are opened.
        val stalePaths = synchronized(usbLock) {
            openHidByPath.keys.filter { it !in attachedPaths }
        }
        stalePaths.forEach { closeHidSlot(it) }

        var anyFirstInSession = false
        attached.forEach { hidDevice ->
            val path = stablePath(hidDevice)
            val isNew = synchronized(usbLock) { path !in openHidByPath }
            // Paths that are already open are skipped; notifyPathsChanged fires after every new
            // open attempt, even a failed one.
            if (isNew) {
                val first = tryOpenAndRegister(hidDevice)
                anyFirstInSession = anyFirstInSession || first
                notifyPathsChanged()
            }
        }
        // Connect handling runs at most once per call, and only when this call opened the first
        // device of a session; adding a second device produces just a path-change notice.
        if (anyFirstInSession) {
            delegate?.didConnectDevice()
            // The delegate can postpone the getFullInfo call, and in that case only a debug line
            // is logged.
            if (delegate?.shouldDeferGetFullInfoAfterUsbAttach() == true) {
                AppLogger.debug("HID", "defer getFullInfo (legacy sequence in progress)")
            } else {
                manager.getFullInfo()
            }
        }
    }

    override fun hidDeviceAttached(event: HidServicesEvent?) {
        AppLogger.debug("HID", "hidDeviceAttached")
        // An attach triggers a full rescan rather than opening only the device named in the event.
        checkDevices()
    }

    override fun hidDeviceDetached(event: HidServicesEvent?) {
        AppLogger.debug("HID", "hidDeviceDetached")
        // Only the reported device's slot is closed; a null event or a null device is ignored.
        event?.hidDevice?.let { closeHidSlot(stablePath(it)) }
    }

    /**
     * Failure and incoming-data events are only logged.
     */
    override fun hidFailure(event: HidServicesEvent?) {
        AppLogger.warn("HID", "hidFailure: $event")
    }

    override fun hidDataReceived(event: HidServicesEvent?) {
        AppLogger.trace("HID") { "hidDataReceived: $event" }
    }
}
