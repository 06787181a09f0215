package com.garvimex.hid

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.Device
import com.garvimex.device.DeviceType
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DeviceManager(
    coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : DeviceServiceDelegate {
    private val scope = coroutineScope

    private var isLoading = false
    private val _isLoadingState = MutableStateFlow(false)

    private val _loadingProgress = MutableStateFlow(LoadingProgress())

    fun legacyNormalizeDeviceLikeSave(onFinished: ((Boolean) -> Unit)? = null) {
        if (legacyNormalizeInProgress) {
            // Even an early rejection is reported asynchronously on Main, matching the normal
            // path.
            scope.launch {
                withContext(Dispatchers.Main) {
                    onFinished?.invoke(false)
                }
            }
            return
        }
        if (device == null) {
            scope.launch {
                withContext(Dispatchers.Main) { onFinished?.invoke(false) }
            }
            return
        }
        scope.launch(Dispatchers.Default) {
            var ok = false
            try {
                legacyNormalizeInProgress = true
                isLoading = true
                _isLoadingState.value = true
                _loadingProgress.value = LoadingProgress(
                    isLoading = true,
                    message = tr("Инициализация прибора…", "Device initialization...")
                )
                normalizeDeviceLegacySaveFlowBlocking()
                loadSessionsDataImpl(false, null)
                // ok becomes true only if both normalization and the session reload finish without
                // throwing.
                ok = true
            } catch (e: Exception) {
                AppLogger.error("LegacySave", "legacyNormalizeDeviceLikeSave error", e)
            } finally {
                // The loading state is reset in finally so a failure never leaves the progress
                // indicator stuck.
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
                legacyNormalizeInProgress = false
            }
            withContext(Dispatchers.Main) { onFinished?.invoke(ok) }
        }
    }

    /**
     * onFinished: (ok, errorUserMessage); при ok=true сообщение null.
     * Защита от concurrent вызовов.
     */
    fun legacyMainFormSaveMrYes(
        onFinished: ((Boolean, String?) -> Unit)? = null
    ) {
        // The same flag guards both legacy operations, so either one running rejects a call to the
        // other.
        if (legacyNormalizeInProgress) {
            val msg = tr(
                "Уже выполняется другая операция (legacy-нормализация или повторный запуск).",
                "Another operation is already running (legacy normalization or repeated launch)."
            )
            legacyMrYesLog(msg)
            scope.launch { withContext(Dispatchers.Main) { onFinished?.invoke(false, msg) } }
            return
        }
        if (device == null) {
            val msg = tr("Прибор не выбран (device == null).", "Device is not selected (device == null).")
            legacyMrYesLog(msg)
            scope.launch { withContext(Dispatchers.Main) { onFinished?.invoke(false, msg) } }
            return
        }
        scope.launch(Dispatchers.Default) {
            var failure: String? = null
            try {
                legacyNormalizeInProgress = true
                isLoading = true
                _isLoadingState.value = true
                _loadingProgress.value = LoadingProgress(
                    isLoading = true,
                    message = tr("Сохранение прибора…", "Saving device...")
                )
                legacyMrYesLog(tr("старт цепочки mrYes", "mrYes flow started"))
                // A null return means the flow succeeded; any text is the user-facing error.
                failure = legacyMainFormSaveMrYesFlowBlocking()
                if (failure != null) {
                    legacyMrYesLog(tr("ошибка", "error") + ": " + failure)
                } else {
                    legacyMrYesLog(tr("цепочка завершена успешно", "flow completed successfully"))
                }
            } catch (e: Exception) {
                // A null or blank exception message falls back to toString(), so the caller never
                // gets an empty error text.
                failure = e.message?.ifBlank { e.toString() } ?: e.toString()
                legacyMrYesLog(tr("исключение", "exception") + ": " + failure)
                AppLogger.error("LegacyMrYes", "legacyNormalizeDeviceLikeSave", e)
                // Логирование изменения настроек
                AuditLogger.log(
                    AuditAction.SETTINGS_CHANGE,
                    "Legacy mrYes: ${tr("исключение", "exception")} - ${failure}"
                )
            } finally {
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
                legacyNormalizeInProgress = false
                // The retry runs only after a failure while a device is still selected. It is a
                // child of this coroutine, so it starts after the in-progress flag is cleared and
                // can overlap the callback below.
                if (failure != null && device != null) {
                    launch { legacyMainFormSaveMrYesRetry() }
                }
            }
            // This runs on Main after the finally block. The caller always gets exactly one
            // result, and the message is null only on success.
            withContext(Dispatchers.Main) {
                onFinished?.invoke(failure == null, failure)
            }
        }
    }

    private var legacyNormalizeInProgress = false

    private fun legacyMrYesLog(msg: String) {
        AppLogger.info("LegacyMrYes", msg)
    }

    /**
     * Returns true only when hazard is supported and the type is one of the five listed.
     */
    private fun Device.legacyMrYesClearsHazardLikeCpp(): Boolean {
        if (!flags.supportHazard) return false
        return when (type) {
            DeviceType.ECLERK_M_T,
            DeviceType.ECLERK_M_RHT,
            DeviceType.ECLERK_M_2PT,
            DeviceType.ECLERK_M_P,
            DeviceType.ECLERK_M_WS -> true
            else -> false
        }
    }

}
