package ru.valrorix.rpmobile.data

/** Сортирует пакеты для показа: сначала с разрешённым доступом, затем с неизвестным,
 *  затем с запрещённым; внутри группы — по убыванию даты истечения. */
fun List<AccountPackage>.sortedForDisplay(): List<AccountPackage> {
    fun rank(ap: AccountPackage) = when (ap.accessAllowed) {
        true -> 0
        null -> 1
        false -> 2
    }
    return sortedWith(Comparator { a, b ->
        val r = rank(a).compareTo(rank(b))
        // A missing expiry counts as Long.MIN_VALUE, so with the descending order those packages
        // come last in their group.
        if (r != 0) r else (b.expiresAt ?: Long.MIN_VALUE).compareTo(a.expiresAt ?: Long.MIN_VALUE)
    })
}
