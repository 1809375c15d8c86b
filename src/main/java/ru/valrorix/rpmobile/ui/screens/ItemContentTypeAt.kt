/*
 * Turns an item content-type function into an index lookup, going from index to item to type.
 */
package ru.valrorix.rpmobile.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
