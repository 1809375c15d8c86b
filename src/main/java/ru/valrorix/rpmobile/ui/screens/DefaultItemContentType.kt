/*
 * Supplies a content-type lambda that returns null for every item.
 */
package ru.valrorix.rpmobile.ui.screens

private fun defaultItemContentType(): (Any) -> Any? = { null }
