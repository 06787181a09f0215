package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.hid.DeviceManager

import kotlinx.coroutines.delay

/** Меняет [saveStatus] после запроса времени у устройства. */
suspend fun configCardTimeSync(manager: DeviceManager, tr: (ru: String, en: String) -> String, saveStatus: MutableState<String?>) {
    // Pauses 900 ms before the time request; saveStatus changes only after getDeviceTime returns.
    delay(900)
    manager.getDeviceTime(true)
    // The message asks the user to check the time and save again.
    saveStatus.value = tr(
        "Запрос синхронизации времени отправлен. Проверьте блок «Время» и при необходимости снова нажмите «Сохранить».",
        "Time sync was sent. Check the Time section and tap Save again if needed.",
    )
}
