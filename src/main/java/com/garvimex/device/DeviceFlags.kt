package com.garvimex.device

/**
 * Model options from the GET_DEVICE_TYPE reply: [subtype] = [3], [exid] = u16 LE at [4..5].
 * - subtype bit 0 (0x01): [extendedRange] (title suffix "-C");
 * - exid bit 0 (0x0001): [supportHazard] (title suffix "-A"; the config carries the hazard block);
 * - exid bit 1 (0x0002): [supportDelayedStart].
 *
 * Other bits are kept as read; the .ecl file stores both raw values.
 */
data class DeviceFlags(val subtype: Byte, val exid: Short) {
    val extendedRange: Boolean get() = subtype.toInt() and 0x01 != 0
    val supportHazard: Boolean get() = exid.toInt() and 0x0001 != 0
    val supportDelayedStart: Boolean get() = exid.toInt() and 0x0002 != 0

    val legacyFileSubtypeByte: Byte get() = subtype
    val legacyFileExidShort: Short get() = exid
}
