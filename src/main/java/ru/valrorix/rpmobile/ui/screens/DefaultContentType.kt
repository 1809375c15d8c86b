/*
 * A content-type function that maps every item to null.
 */
package ru.valrorix.rpmobile.ui.screens

private object DefaultContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?) = null
}
