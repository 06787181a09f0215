package com.garvimex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceService
import com.garvimex.theme.AppCard
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
private fun TimeSyncCard(isDark: Boolean) {
    val manager: DeviceManager = DeviceService.manager
    val deviceTime by manager.deviceTime.collectAsState()
    // Starts empty, so the first frame shows a blank system time until the effect's first tick.
    var sysTime by remember { mutableStateOf("") }

    // Requests the device clock once, then refreshes the local clock every second.
    LaunchedEffect(Unit) {
        manager.getDeviceTime()
        // The loop stops when the card leaves composition, which cancels the effect; the Unit key
        // keeps recomposition from restarting it.
        while (isActive) {
            sysTime = fmtDateTime(Instant.now())
            delay(1000L)
        }
    }

    AppCard(
        isDark,
        Modifier.fillMaxWidth()
    ) {
        Text(text = sysTime)
        Text(text = deviceTime.toString())
    }
}
