/*
 * Builds the key for an index by passing it and items[idx] to keyParam.
 */
package com.garvimex

class IndexedItemKey<T>(private val keyParam: (index: Int, item: T) -> Any, private val items: List<T>) : (Int)-> Any {
    override fun invoke(idx: Int): Any = keyParam(idx, items[idx])
}
