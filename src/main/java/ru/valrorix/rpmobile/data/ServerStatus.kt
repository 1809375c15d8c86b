/*
 * Enumerates four server states, one of them a checking state.
 */
package ru.valrorix.rpmobile.data

enum class ServerStatus { UNKNOWN, CHECKING, ONLINE, OFFLINE }
