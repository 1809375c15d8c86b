/*
 * Enumerates four connection states: idle, connecting, connected and error.
 */
package ru.valrorix.rpmobile.ui.screens

enum class ConnectState { IDLE, CONNECTING, CONNECTED, ERROR }
