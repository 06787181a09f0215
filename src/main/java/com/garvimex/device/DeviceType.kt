package com.garvimex.device

import com.garvimex.device.adjust.RawCodec

/**
 * One measuring channel of a logger: its name, its kind and how its raw u16 is stored
 * ([RawCodec]).
 */
data class DeviceChannel(
    val chName: String,
    val chType: Type,
    internal val codec: RawCodec,
) {
    /** The kind of value; [unit] is its base unit, the one the decoded values are in. */
    enum class Type(val unit: String) {
        TEMPERATURE("°C"),
        WETNESS("%"),
        PRESSURE("hPa"),
        PRESSURE_KGF("kgf/cm²"),
    }
}

private fun temperature(name: String, codec: RawCodec = RawCodec.S100) =
    DeviceChannel(name, DeviceChannel.Type.TEMPERATURE, codec)

private val HUMIDITY = DeviceChannel("RH", DeviceChannel.Type.WETNESS, RawCodec.H100)
private val PRESSURE = DeviceChannel("P", DeviceChannel.Type.PRESSURE, RawCodec.P10)

/**
 * Logger model. [code] is the byte in the GET_DEVICE_TYPE reply ([2]) and in the .ecl header.
 *
 * A record in the data area holds one u16 per channel in channel order; [channelsNumber] 0 means
 * the single-array layout (one u16 per record). The channels (raw index: name, codec):
 * - UNKNOWN (0, any other code) and T (1): 0 T S100;
 * - 2PT (2): 0 T1 K100, 1 T2 K100;
 * - RHT (3): 0 T S100, 1 RH H100;
 * - K (4): 0 T (thermocouple) S10, 1 Tx (cold junction) S100;
 * - P (5): 0 P P10, 1 T S100;
 * - WS (6): 0 T S100, 1 RH H100, 2 P P10.
 */
enum class DeviceType(
    val code: Byte,
    val title: String,
    val channelsNumber: Int,
    internal val channels: List<DeviceChannel>,
) {
    UNKNOWN(0, "EClerk-M", 0, listOf(temperature("T"))),
    ECLERK_M_T(1, "EClerk-M-T", 0, listOf(temperature("T"))),
    ECLERK_M_2PT(2, "EClerk-M-2Pt", 2, listOf(temperature("T1", RawCodec.K100), temperature("T2", RawCodec.K100))),
    ECLERK_M_RHT(3, "EClerk-M-RHT", 2, listOf(temperature("T"), HUMIDITY)),
    ECLERK_M_K(4, "EClerk-M-K", 2, listOf(temperature("T", RawCodec.S10), temperature("Tx"))),
    ECLERK_M_P(5, "EClerk-M-P", 2, listOf(PRESSURE, temperature("T"))),
    ECLERK_M_WS(6, "EClerk-M-WS", 3, listOf(temperature("T"), HUMIDITY, PRESSURE));

    /** Every channel with its raw index, in channel order. */
    fun uiChannelEntries(): List<Pair<Int, DeviceChannel>> = channels.mapIndexed { i, ch -> i to ch }

    companion object {
        fun fromByte(b: Byte): DeviceType = entries.firstOrNull { it != UNKNOWN && it.code == b } ?: UNKNOWN
    }
}
