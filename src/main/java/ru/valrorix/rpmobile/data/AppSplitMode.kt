package ru.valrorix.rpmobile.data

/**
 * Under OFF the selected app list has no effect.
 */
enum class AppSplitMode {
    OFF,            // весь трафик в тоннеле
    ONLY_SELECTED,  // в тоннель только выбранные
    EXCEPT_SELECTED // всё в тоннеле, кроме выбранных
}
