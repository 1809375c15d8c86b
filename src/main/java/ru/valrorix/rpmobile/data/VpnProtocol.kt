/*
 * Enumerates exactly two protocol constants, L2TP and SSTP, as a fixed set.
 */
package ru.valrorix.rpmobile.data

enum class VpnProtocol { L2TP, SSTP }
