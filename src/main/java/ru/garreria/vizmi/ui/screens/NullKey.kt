package ru.garreria.vizmi.ui.screens

/**
 * Значение по умолчанию для items(): всегда null.
 */
object NullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
