package com.garvimex.device

import com.garvimex.common.AppDirs
import java.io.File
import java.util.Properties

/**
 * The settings last written to a logger (name, interval, record type, start type, blinking),
 * kept in `last_config.properties` in the data folder so they can be applied to another logger.
 */
object LastConfigStore {
    class Entry(
        val name: String,
        val period: Int,
        val recordType: DeviceConfig.RecordType,
        val startType: DeviceConfig.StartType,
        val isBlinking: Boolean,
    )

    private fun file(): File = AppDirs.file("last_config.properties")

    val hasData: Boolean get() = file().isFile

    fun save(
        name: String,
        interval: Int,
        bandwidth: DeviceConfig.RecordType,
        misc: DeviceConfig.StartType,
        startFlags: Boolean,
    ) {
        val p = Properties()
        p["name"] = name
        p["period"] = interval.toString()
        p["recordType"] = bandwidth.name
        p["startType"] = misc.name
        p["blinking"] = startFlags.toString()
        file().writer(Charsets.UTF_8).use { p.store(it, null) }
    }

    /** Runs [block] with the stored entry; does nothing when none is stored or it cannot be read. */
    fun apply(block: (Entry) -> Unit) {
        val f = file()
        if (!f.isFile) return
        val entry = runCatching {
            val p = Properties().apply { f.reader(Charsets.UTF_8).use { load(it) } }
            Entry(
                name = p.getProperty("name", ""),
                period = p.getProperty("period").toInt(),
                recordType = DeviceConfig.RecordType.valueOf(p.getProperty("recordType")),
                startType = DeviceConfig.StartType.valueOf(p.getProperty("startType")),
                isBlinking = p.getProperty("blinking").toBoolean(),
            )
        }.getOrNull() ?: return
        block(entry)
    }
}
