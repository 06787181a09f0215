package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceService
import com.garvimex.theme.LocalThemeIsDark
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import kotlinx.coroutines.runBlocking
import org.hid4java.HidManager

/**
 * Plugs fresh loggers into the stand-in (stubs/hidapi): sets ECLERK_STANDIN in the process, lets
 * the stand-in forget its loggers and has DeviceService reopen them. [restore] brings back the
 * loggers the run started with.
 */
internal object StandInLoggers {
    private interface CLib : Library {
        fun setenv(name: String, value: String, overwrite: Int): Int
    }

    private val libc by lazy { Native.load("c", CLib::class.java) }
    private val manager get() = DeviceService.manager

    fun use(spec: String, firstSerial: Int) {
        libc.setenv("ECLERK_STANDIN", spec, 1)
        NativeLibrary.getInstance("hidapi").getFunction("hid_exit").invokeInt(emptyArray())
        DeviceService.start()
        HidManager.getHidServices().scan()
        DeviceService.reset()
        await("logger $firstSerial loaded") {
            val dev = manager.device
            dev?.serialNumber == firstSerial && !manager.isLoadingState.value &&
                (!dev.flags.supportHazard || manager.data?.hasData == true)
        }
    }

    fun restore() {
        libc.setenv("ECLERK_STANDIN", System.getenv("ECLERK_STANDIN") ?: "", 1)
        NativeLibrary.getInstance("hidapi").getFunction("hid_exit").invokeInt(emptyArray())
        HidManager.getHidServices().scan()
        DeviceService.reset()
    }

    fun await(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** Reads the logger again, so the checks see what it holds rather than the edited model. */
    fun reread() = runBlocking { manager.getFullInfoSuspend() }
}

/** The window content around a screen, as App provides it (English texts, light theme). */
@Composable
internal fun AsInApp(content: @Composable () -> Unit) =
    CompositionLocalProvider(
        LocalThemeIsDark provides mutableStateOf(false),
        LocalAppLanguage provides AppLanguage.EN,
        content = content,
    )
