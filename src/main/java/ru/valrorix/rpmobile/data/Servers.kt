/*
 * Holds the built-in VPN server catalogue, titled groupings of its hosts, and a normalizer for
 * hostnames typed by users. Groups refer to servers by host string rather than by VpnServer
 * instance, and one host can sit in more than one group. normalizeServerHost reduces input to a
 * bare lowercase hostname, or returns null when the result is not a valid dotted DNS name.
 */
package ru.valrorix.rpmobile.data

/**
 * Only the WireGuard entry sets a port; every L2TP entry leaves port null.
 */
val vpnServers = listOf(
    VpnServer(host = "wireguard-nl-1.alpha-net.example", protocol = "WireGuard", port = 51820),
    VpnServer(host = "eu.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "us-1.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "nl-1.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "nl-2.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "nl-3.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "nl-4.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "de-1.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "de-2.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "de-3.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "de-4.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "fi-1.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "fi-2.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "fi-3.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "fi-4.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "nl-1-spb-1.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "fi-1-spb-1.alpha-net.example", protocol = "L2TP"),
    VpnServer(host = "ru-5.beta-net.example", protocol = "L2TP"),
    VpnServer(host = "ru-5-1.beta-net.example", protocol = "L2TP"),
    VpnServer(host = "ru-5-2.beta-net.example", protocol = "L2TP"),
    VpnServer(host = "ru-5-3.beta-net.example", protocol = "L2TP"),
    VpnServer(host = "ru-5-4.beta-net.example", protocol = "L2TP"),
)

const val ruClusterGroupTitle = "Кластер ru-5.beta-net.example"
const val euClusterGroupTitle = "Кластер eu.alpha-net.example"
const val outsideClusterGroupTitle = "Серверы вне кластера"
const val usGroupTitle = "США"
const val customServerGroupTitle = "Свои серверы"

/**
 * Pinned groups are kept apart from defaultServerGroups, and the US host is in no default group.
 */
val pinnedServerGroups = listOf(
    ServerGroup(
        title = usGroupTitle,
        hosts = listOf("us-1.alpha-net.example"),
    ),
)

/**
 * The two spb hosts are listed in both the eu group and the outside-cluster group, and the ru
 * group lists only the numbered ru-5 hosts, not bare ru-5.
 */
val defaultServerGroups = listOf(
    ServerGroup(
        title = euClusterGroupTitle,
        hosts = listOf(
            "eu.alpha-net.example",
            "nl-1.alpha-net.example",
            "nl-2.alpha-net.example",
            "nl-3.alpha-net.example",
            "nl-4.alpha-net.example",
            "de-1.alpha-net.example",
            "de-2.alpha-net.example",
            "de-3.alpha-net.example",
            "de-4.alpha-net.example",
            "fi-1.alpha-net.example",
            "fi-2.alpha-net.example",
            "fi-3.alpha-net.example",
            "fi-4.alpha-net.example",
            "nl-1-spb-1.alpha-net.example",
            "fi-1-spb-1.alpha-net.example",
        ),
    ),
    ServerGroup(
        title = ruClusterGroupTitle,
        hosts = listOf(
            "ru-5-1.beta-net.example",
            "ru-5-2.beta-net.example",
            "ru-5-3.beta-net.example",
            "ru-5-4.beta-net.example",
        ),
    ),
    ServerGroup(
        title = outsideClusterGroupTitle,
        hosts = listOf(
            "nl-1-spb-1.alpha-net.example",
            "fi-1-spb-1.alpha-net.example",
        ),
    ),
)

/**
 * Matches one or more dot-terminated labels plus a final label, each 1 to 63 lowercase letters,
 * digits or hyphens with no hyphen at either end; at least one dot is required, so a single label
 * such as localhost fails.
 */
private val serverHostPattern = Regex(
    "^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$",
)

fun normalizeServerHost(raw: String): String? {
    val normalized = raw
        .trim()
        .lowercase()
        .removePrefix("https://")
        .removePrefix("http://")
        .substringBefore('/')
        .substringBefore(':')
        .trimEnd('.')

    // 253 is the DNS limit on the text length of a full name.
    if (normalized.isEmpty() || normalized.length > 253) return null
    if (!serverHostPattern.matches(normalized)) return null
    return normalized
}
