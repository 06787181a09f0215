package com.garvimex.hid

/**
 * Eclerk-M HID command codes: the first byte of every request and of its reply
 * (/work/formats.md §1).
 */
enum class UsbCommands(val value: Byte) {
    GET_DEVICE_TYPE(0x10),
    GET_SERIAL_NUMBER(0x11),
    GET_FIRMWARE_VERSION(0x12),
    GET_STATUS(0x13),
    SET_STATUS(0x14),
    GET_ADJUST(0x15),
    WRT_ADJUST(0x16),
    GET_CONFIG(0x17),
    WRT_CONFIG(0x18),
    GET_MFT(0x19),
    SET_MFT(0x1A),
    GET_DATA(0x1B),
    RESET_DATA(0x1C),
    RESET_DEVICE(0x1D),
    TIME_GET(0x1E),
    TIME_SET(0x1F),
    LET_MEASURE_ONCE(0x20),
    GET_MEASURE_LAST(0x21);

    companion object {
        /** The command with this code, or null for an unknown byte. */
        fun fromByte(b: Byte): UsbCommands? = entries.firstOrNull { it.value == b }
    }
}
