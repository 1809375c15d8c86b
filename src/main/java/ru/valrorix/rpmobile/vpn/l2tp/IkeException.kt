package ru.valrorix.rpmobile.vpn.l2tp

/** Ошибка обмена IKE. */
internal class IkeException(message: String) : Exception(message)
