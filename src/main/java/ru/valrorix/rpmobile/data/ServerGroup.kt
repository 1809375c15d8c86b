/*
 * Pairs a group title with its ordered list of host names.
 */
package ru.valrorix.rpmobile.data

data class ServerGroup(val title: String, val hosts: List<String>)
