package com.garvimex

import androidx.compose.ui.graphics.Color

import com.garvimex.device.DeviceChannel

/** Канал онлайн-дашборда, в т.ч. производный. */
private data class OnlineDisplayChannel(
    val dataSeriesIndex: Int,
    val rawDeviceChannelIndex: Int,
    val name: String,
    val chartShortName: String,
    val unit: String,
    val type: DeviceChannel.Type,
    val color: Color,
    val isDerived: Boolean = false,
    val derivedKind: String? = null,
)
