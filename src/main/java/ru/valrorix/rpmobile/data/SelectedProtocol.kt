/*
 * Fixed set of three protocol choices: L2TP, SSTP and WireGuard.
 */
package ru.valrorix.rpmobile.data

enum class SelectedProtocol { L2TP, SSTP, WIREGUARD }
