/*
 * Runs one speed measurement over the given network, forwarding each stage, the result or an error
 * message to the view model, and always clears the stage and running flag afterwards.
 */
package ru.valrorix.rpmobile.ui

import android.net.Network
import java.util.concurrent.CancellationException
import ru.valrorix.rpmobile.vpn.SpeedEndpoint
import ru.valrorix.rpmobile.vpn.measureSpeed

suspend fun runSpeedTestMeasurement(
    endpoint: SpeedEndpoint,
    network: Network,
    model: VpnViewModel,
    routeLabel: String,
) {
    try {
        model.setSpeedTestResult(measureSpeed(endpoint, network, routeLabel) { model.setSpeedTestStage(it) })
    } catch (ce: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a measurement
        // error.
        throw ce
    } catch (ex: Exception) {
        // An exception without a message falls back to a fixed text.
        model.setSpeedTestError(ex.message ?: "Не удалось выполнить замер")
    } finally {
        model.setSpeedTestStage(null)
        model.setSpeedTestRunning(false)
    }
}
