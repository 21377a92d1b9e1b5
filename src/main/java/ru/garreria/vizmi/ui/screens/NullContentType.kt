package ru.garreria.vizmi.ui.screens

/**
 * Значение по умолчанию для items(): всегда null.
 */
object NullContentType : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one reuse group.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
