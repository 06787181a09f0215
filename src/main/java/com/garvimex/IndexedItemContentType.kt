/*
 * Gives every index a null content type; out-of-range indices still throw.
 */
package com.garvimex

class IndexedItemContentType<T>(private val items: List<T>) : (Int)-> Any? {
    // Тип содержимого не задаётся
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
