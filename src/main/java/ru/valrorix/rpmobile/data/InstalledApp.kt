/*
 * Holds an installed app's package name, display label and system flag.
 */
package ru.valrorix.rpmobile.data

data class InstalledApp(
    val packageName: String,
    val label: String,
    val system: Boolean,
)
