package ru.garreria.vizmi.ui.screens

/** Maps a row index of the admin user list to its content type. */
private class AdminUserContentTypeOfItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if i is outside items; the type follows the item itself.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
