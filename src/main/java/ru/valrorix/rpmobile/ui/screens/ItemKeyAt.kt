/*
 * The same index adaptation for keys, going from index to item to key.
 */
package ru.valrorix.rpmobile.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
