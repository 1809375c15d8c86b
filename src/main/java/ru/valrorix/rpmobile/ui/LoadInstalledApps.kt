package ru.valrorix.rpmobile.ui

import android.app.Application
import android.content.pm.ApplicationInfo
import ru.valrorix.rpmobile.data.InstalledApp

/**
 * Список приложений устройства для Split-tunnel picker'а, кроме самого приложения.
 * Сначала пользовательские, затем системные; внутри — по названию без учёта регистра.
 */
internal fun VpnViewModel.loadInstalledApps(): List<InstalledApp> {
    val pm = getApplication<Application>().packageManager
    val self = getApplication<Application>().packageName
    return pm.getInstalledApplications(0)
        .asSequence()
        .filter { it.packageName != self }
        .map { info ->
            InstalledApp(
                packageName = info.packageName,
                label = pm.getApplicationLabel(info).toString(),
                system = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
            )
        }
        .sortedWith(compareBy({ it.system }, { it.label.lowercase() }))
        .toList()
}
