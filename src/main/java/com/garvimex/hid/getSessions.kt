package com.garvimex.hid

import com.garvimex.logging.AppLogger

internal suspend fun DeviceManager.getSessions(
        forceRefresh: Boolean,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>
) {
        try {
            if (forceRefresh) {
                // A forced refresh drops the list, every cached selection and the host serial
                // before reloading.
                _sessionInfos.value = emptyList()
                dataCacheBySelection.clear()
                hostSessionDataDeviceSerial = null
            }
            // Список сессий уже загружен: только обновляем счётчик
            if (!withData && !forceRefresh && _sessionInfos.value.isNotEmpty()) {
                _sessionsCount.value = _sessionInfos.value.size
                return
            }
            // Данные для этой выборки уже есть в кэше
            if (withData && !forceRefresh) {
                val key = selectionKey(selectedSessionIndexes)
                dataCacheBySelection[key]?.let { cached ->
                    data = cached
                    _dataFlow.value = cached
                    // Prefer the loaded list size; when it is zero, use the cached data's session
                    // count.
                    _sessionsCount.value = _sessionInfos.value.size.takeIf { it > 0 } ?: cached.sessions.size
                    _loadingProgress.value = LoadingProgress()
                    return
                }
            }
            // The finally block below also runs on the early cache returns, resetting loading
            // state they never set.
            isLoading = true
            _isLoadingState.value = true
            loadSessionsDataImpl(
                forceRefresh = forceRefresh,
                withData = withData,
                selectedSessionIndexes = selectedSessionIndexes
            )
        } catch (e: Exception) {
            // Errors are logged and swallowed, so callers never see an exception.
            AppLogger.error("SessionLoad", "loadSessionsDataImpl failed", e)
        } finally {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        }
}
