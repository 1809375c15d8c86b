/*
 * Holds one speed test's ping, jitter and throughput figures for an endpoint and route.
 */
package ru.valrorix.rpmobile.vpn

/**
 * Upload speed may be null, and note defaults to null.
 */
data class SpeedTestResult(
    val endpointName: String,
    val pingMs: Double,
    val jitterMs: Double,
    val downloadMbps: Double,
    val uploadMbps: Double?,
    val routeLabel: String,
    val note: String? = null,
)
