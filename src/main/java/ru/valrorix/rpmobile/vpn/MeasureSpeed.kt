package ru.valrorix.rpmobile.vpn

import android.net.Network
import java.util.concurrent.CancellationException

/**
 * Полный замер через [SpeedTest]: пинг, загрузка и, если у площадки есть адрес отдачи, отдача.
 * [onStage] получает название этапа перед загрузкой и отдачей.
 */
suspend fun measureSpeed(
    endpoint: SpeedEndpoint,
    network: Network?,
    routeLabel: String,
    onStage: (String) -> Unit,
): SpeedTestResult {
    val (pingMs, jitterMs) = SpeedTest.ping(host = endpoint.host, network = network)
    onStage("Загрузка")
    val download = SpeedTest.download(endpoint = endpoint, network = network)
    var upload: Double? = null
    // A failed upload only adds a note; the rest of the measurement is still reported
    val uploadError = if (endpoint.uploadUrl == null) {
        null
    } else {
        onStage("Отдача")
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
    return SpeedTestResult(
        endpointName = endpoint.name,
        pingMs = pingMs,
        jitterMs = jitterMs,
        downloadMbps = download,
        uploadMbps = upload,
        routeLabel = routeLabel,
        note = note,
    )
}
