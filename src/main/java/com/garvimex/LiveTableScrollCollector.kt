/*
 * Turns scroll snapshots of first visible index, first visible offset and an in-progress flag into
 * the shared autoFollowTop state.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Собирает события прокрутки таблицы онлайн-замеров и переключает авто-follow. */
internal class LiveTableScrollCollector(
    private val autoFollowTop: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (firstVisibleIndex, firstVisibleOffset, inProgress) = value
        val atTop = firstVisibleIndex == 0 && firstVisibleOffset == 0
        // atTop is checked first, so index 0 with offset 0 turns follow on even mid-scroll; an
        // idle position away from the top leaves the flag unchanged.
        when {
            atTop -> autoFollowTop.value = true
            inProgress -> autoFollowTop.value = false
        }
    }
}
