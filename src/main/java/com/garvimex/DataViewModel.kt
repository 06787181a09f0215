/*
 * Keeps the data screen's state in a StateFlow and keeps it in step with the shared device manager
 * by polling it. Each update reads the manager's latest data, preferring the flow value over its
 * stored data. It turns each session into a text row and copies the rows, the loading flag, the
 * data and a clamped selection into a new DataState. Refresh calls ask the manager for sessions
 * and then run the same update, while the search, page and selection setters change only view
 * fields. Polling starts on construction, and dispose cancels the scope that runs every job.
 */
package com.garvimex

import com.garvimex.common.fullDateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

public class DataViewModel {
    private val _uiState = MutableStateFlow(DataState())
    public val uiState: StateFlow<DataState> = _uiState.asStateFlow()

    public val deviceManager: DeviceManager = DeviceService.manager

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope, such as
     * the poll loop.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var autoRefreshJob: Job? = null

    /**
     * The first update fills the state at once, and the poll loop's first pass then runs another
     * straight away.
     */
    init {
        updateData()
        startAutoRefresh()
    }

    public fun stopAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    public fun startAutoRefresh() {
        // Stopping first means a second call never leaves two poll loops running.
        stopAutoRefresh()
        // Poll the device manager every 500 ms until cancelled
        autoRefreshJob = coroutineScope.launch {
            while (true) {
                updateData()
                delay(500)
            }
        }
    }

    public fun updateData() {
        // Data and the loading flag are read on the calling thread, so the launched coroutine
        // works from that snapshot.
        val data = deviceManager.dataFlow.value ?: deviceManager.data
        val isLoading = deviceManager.isLoadingState.value

        coroutineScope.launch {
            val dataRows = generateSessionRows(data)
            val sessionCount = data?.sessions?.size ?: 0
            // Keep the selected index within the current session list
            val selectedIndex = if (sessionCount <= 0) {
                0
            } else {
                // With three sessions and a stored index of 5, coerceIn(0, 2) yields 2, while with
                // no sessions the index is 0.
                _uiState.value.selectedSessionIndex.coerceIn(0, sessionCount - 1)
            }

            _uiState.value = _uiState.value.copy(
                dataRows = dataRows,
                isLoading = isLoading,
                loadedData = data,
                selectedSessionIndex = selectedIndex
            )
        }
    }

    public fun refreshData(selectedSessionIndexes: Set<Int>? = null) {
        deviceManager.getSessions(
            withData = true,
            selectedSessionIndexes = selectedSessionIndexes
        )

        // The loading flag is read after getSessions has returned, so it shows whatever state that
        // call left.
        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = deviceManager.isLoadingState.value
            )
            updateData()
        }
    }

    public fun refreshSessionListAndLoadedData(lastLoadSelection: Set<Int> = emptySet()) {
        val data = deviceManager.dataFlow.value ?: deviceManager.data
        // Loaded means data with at least one session: then sessions are refetched with their
        // data, otherwise only the list is forced.
        val loaded = data != null && data.sessions.isNotEmpty()

        if (loaded) {
            // An empty selection is passed as null rather than as an empty set.
            val selected = if (lastLoadSelection.isNotEmpty()) {
                lastLoadSelection
            } else {
                null
            }

            deviceManager.getSessions(
                withData = true,
                selectedSessionIndexes = selected,
                forceRefresh = true
            )
        } else {
            deviceManager.getSessions(
                withData = false,
                forceRefresh = true
            )
        }

        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = deviceManager.isLoadingState.value
            )
            updateData()
        }
    }

    public fun selectSession(index: Int) {
        // Choosing a session clears the search and goes back to the first page.
        _uiState.value = _uiState.value.copy(selectedSessionIndex = index, search = "", page = 0)
    }

    public fun setSearch(query: String) {
        // A new query restarts paging at page 0.
        _uiState.value = _uiState.value.copy(search = query, page = 0)
    }

    public fun setPage(page: Int) {
        _uiState.value = _uiState.value.copy(page = page)
    }

    private fun generateSessionRows(data: DeviceData?): List<DataRow> {
        // Null data or a null session list gives no rows.
        if (data?.sessions == null) return emptyList()

        // One row per session; the screen draws the column titles itself, so search and paging
        // count sessions only.
        val rows = mutableListOf<DataRow>()

        // Arguments follow DataRow's order: end time, measures count, start time.
        data.sessions.forEach { session ->
            rows.add(
                DataRow(
                    fullDateTimeString(session.endDateTime),
                    session.measuresCount.toString(),
                    fullDateTimeString(session.startDateTime)
                )
            )
        }

        return rows
    }

    public fun clearData() {
        // Only the rows are emptied, and loadedData stays. The next poll, within 500 ms, rebuilds
        // the rows from the manager.
        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(dataRows = emptyList())
        }
    }

    public fun dispose() {
        // Once cancelled, the scope starts no more coroutines, so polling and every later update
        // or refresh stop for good.
        coroutineScope.cancel()
    }
}

/** What the data screen shows: a row per loaded session, the loaded data and the view choices. */
data class DataState(
    val dataRows: List<DataRow> = emptyList(),
    val isLoading: Boolean = false,
    val loadedData: DeviceData? = null,
    val selectedSessionIndex: Int = 0,
    val search: String = "",
    val page: Int = 0,
)

/** One loaded session as the screen lists it: end, measures count and start, as text. */
data class DataRow(val endText: String, val countText: String, val startText: String)
