package ru.valrorix.rpmobile.ui.screens

/** Надписи экрана резервной копии (BackupScreen). */
internal object BackupScreenStrings {
    const val TITLE = "Резервная копия"
    const val BACK = "Назад"
    const val INFO = "Резервная копия содержит настройки приложения: конфигурации VPN, профили L2TP/SSTP, " +
        "раздельный туннель, серверы и площадки замера. Она шифруется паролем — без него её не открыть."
    const val EXPORT_FILE = "Экспорт в файл"
    const val EXPORT_QR = "Экспорт в QR-код"
    const val IMPORT_FILE = "Импорт из файла"
    const val SCAN_QR = "Импорт по QR-коду"
    const val PASSPHRASE = "Пароль"
    const val CONFIRM = "Повторите пароль"
    const val OK = "ОК"
    const val CANCEL = "Отмена"
    const val QR_TITLE = "QR-код резервной копии"
}
