/*
 * Supplies a key lambda that returns null for every item.
 */
package ru.valrorix.rpmobile.ui.screens

private fun defaultItemKey(): (Any) -> Any? = { null }
