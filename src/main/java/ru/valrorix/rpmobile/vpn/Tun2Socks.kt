package ru.valrorix.rpmobile.vpn

/**
 * Движок tun2socks — нативная библиотека libtun2socks.so, в исходники приложения не входит.
 * Читает IP-пакеты из TUN-интерфейса и ведёт их через SOCKS5-шлюз с аутентификацией по логину и
 * паролю: TCP — командой CONNECT, UDP (в том числе DNS) — через UDP ASSOCIATE.
 */
object Tun2Socks {
    /** [run] вернулся после [stop]. */
    const val STOPPED = 0
    /** Шлюз не отвечает. */
    const val UNREACHABLE = 1
    /** Шлюз отклонил логин/пароль. */
    const val AUTH_FAILED = 2
    /** Сессия со шлюзом оборвалась. */
    const val BROKEN = 3

    init {
        System.loadLibrary("tun2socks")
    }

    /** Работает, пока не вызван [stop] или не оборвалась сессия со шлюзом; возвращает код выше. */
    external fun run(
        tunFd: Int,
        mtu: Int,
        socksHost: String,
        socksPort: Int,
        username: String,
        password: String,
        dnsServer: String,
    ): Int

    external fun stop()
}
