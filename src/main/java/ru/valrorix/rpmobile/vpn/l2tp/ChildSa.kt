/*
 * Data class holding spi, encryption, encapMode and keyBits.
 */
package ru.valrorix.rpmobile.vpn.l2tp

internal data class ChildSa(val spi: Int, val encryption: Int, val encapMode: Int, val keyBits: Int)
