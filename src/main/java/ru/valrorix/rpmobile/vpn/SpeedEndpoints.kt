/*
 * Builds the default list of speed-test endpoints and turns a user-supplied link into an endpoint
 * after validating it. SpeedTest.download reads each entry's downloadUrl up to downloadBytes.
 * SpeedTest.upload needs uploadUrl, and only the first default entry sets it.
 */
package ru.valrorix.rpmobile.vpn

import java.net.URL

/**
 * Entries that point at ordinary pages may end their response before downloadBytes. download then
 * measures whatever arrived, as long as it reaches 8 KiB.
 */
val defaultSpeedEndpoints = listOf(
    SpeedEndpoint(
        id = "cloudflare",
        name = "Cloudflare",
        host = "speed.cloudflare.com",
        downloadUrl = "https://speed.cloudflare.com/__down?bytes=25000000",
        downloadBytes = 25_000_000,
        uploadUrl = "https://speed.cloudflare.com/__up",
    ),
    SpeedEndpoint(
        id = "ovh",
        name = "OVH · Франция",
        host = "proof.ovh.net",
        downloadUrl = "https://proof.ovh.net/files/10Mb.dat",
        downloadBytes = 10 * 1024 * 1024,
        note = "только загрузка",
    ),
    SpeedEndpoint(
        id = "hetzner",
        name = "Hetzner · Германия",
        host = "speed.hetzner.de",
        downloadUrl = "https://speed.hetzner.de/10MB.bin",
        downloadBytes = 10 * 1024 * 1024,
        note = "только загрузка",
    ),
    SpeedEndpoint(
        id = "yandex",
        name = "Яндекс · yandex.by/internet",
        host = "yandex.by",
        downloadUrl = "https://yandex.by/internet",
        downloadBytes = 5 * 1024 * 1024,
        note = "страница, только загрузка",
    ),
    SpeedEndpoint(
        id = "speedtest",
        name = "Speedtest.net",
        host = "www.speedtest.net",
        downloadUrl = "https://www.speedtest.net/",
        downloadBytes = 8 * 1024 * 1024,
        note = "страница, только загрузка",
    ),
)

/** Пользовательская площадка для замера скорости: нужен только HTTPS-адрес. */
fun customSpeedEndpoint(raw: String): SpeedEndpoint? {
    val input = raw.trim()
    // The 2048-character cap bounds the input, and 253 below is the maximum length of a DNS host
    // name.
    if (input.isEmpty() || input.length > 2048) return null
    // The URL constructor throws on malformed text or an unknown protocol, and runCatching turns
    // either case into a null result.
    val uri = runCatching { URL(input) }.getOrNull() ?: return null
    val host = uri.host
    if (uri.protocol != "https" || host.isNullOrBlank() || host.length > 253) return null

    return SpeedEndpoint(
        id = "custom:$input",
        name = host,
        host = host,
        downloadUrl = input,
        downloadBytes = 5 * 1024 * 1024,
        note = "своя ссылка, только загрузка",
    )
}
