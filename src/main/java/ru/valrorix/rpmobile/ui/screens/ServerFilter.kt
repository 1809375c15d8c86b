/*
 * Enumerates four server filters: all, favorites, fastest and nearby.
 */
package ru.valrorix.rpmobile.ui.screens

enum class ServerFilter { ALL, FAVORITES, FASTEST, NEARBY }
