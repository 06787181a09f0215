/*
 * Exposes DeviceConfig's encoded-name byte-length computation as a top-level String-to-Int
 * function value.
 */
package com.garvimex

import com.garvimex.device.DeviceConfig

val deviceNameByteLength: (String) -> Int = DeviceConfig::deviceNameEncodedByteLength
