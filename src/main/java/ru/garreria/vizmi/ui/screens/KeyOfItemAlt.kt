/*
 * Does the same index-to-key mapping as KeyOfItem, calling key and items without an explicit this.
 */
package ru.garreria.vizmi.ui.screens

/**
 * Ключ элемента для items(): key(items[index]).
 */
class KeyOfItemAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
