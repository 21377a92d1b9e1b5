/*
 * Maps an index to the contentType of that list element; an out-of-range index throws from the
 * list.
 */
package ru.garreria.vizmi.ui.screens

// Тип содержимого элемента для items(): contentType(items[index]).
class ContentTypeOfItem(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items[index])
    }
}
