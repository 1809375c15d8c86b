package ru.valrorix.rpmobile.ui

import android.net.Network
import java.util.concurrent.CancellationException
import ru.valrorix.rpmobile.vpn.SpeedEndpoint
import ru.valrorix.rpmobile.vpn.SpeedTest
import ru.valrorix.rpmobile.vpn.SpeedTestResult

suspend fun runSpeedTestMeasurement(
    endpoint: SpeedEndpoint,
    network: Network,
    model: VpnViewModel,
    routeLabel: String,
) {
    try {
        val (pingMs, jitterMs) = SpeedTest.ping(host = endpoint.host, network = network)
        model.setSpeedTestStage("Загрузка")
        val download = SpeedTest.download(endpoint = endpoint, network = network)
        var upload: Double? = null
        // A failed upload only adds a note; the rest of the measurement is still reported
        val uploadError = if (endpoint.uploadUrl == null) {
            null
        } else {
            model.setSpeedTestStage("Отдача")
            try {
                upload = SpeedTest.upload(endpoint = endpoint, network = network)
                null
            } catch (ce: CancellationException) {
                // Rethrown so the generic catch below cannot turn a cancelled job into an upload
                // note.
                throw ce
            } catch (ex: Exception) {
                "отдача не измерена"
            }
        }
        // A blank endpoint note is dropped. With both parts the text is "note, error", and with
        // neither it is null, not "".
        val note = listOfNotNull(
            endpoint.note.takeIf { it.isNotBlank() },
            uploadError,
        ).joinToString(", ").ifEmpty { null }
        model.setSpeedTestResult(
            SpeedTestResult(
                endpointName = endpoint.name,
                pingMs = pingMs,
                jitterMs = jitterMs,
                downloadMbps = download,
                uploadMbps = upload,
                routeLabel = routeLabel,
                note = note,
            ),
        )
    } catch (ce: CancellationException) {
        // Cancellation propagates instead of being reported as a failed measurement.
        throw ce
    } catch (ex: Exception) {
        model.setSpeedTestError(ex.message ?: "Не удалось выполнить замер")
    } finally {
        // Runs after success, error and cancellation alike, so the stage and running flag are
        // always reset.
        model.setSpeedTestStage(null)
        model.setSpeedTestRunning(false)
    }
}
