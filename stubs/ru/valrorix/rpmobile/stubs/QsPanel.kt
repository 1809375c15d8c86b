package ru.valrorix.rpmobile.stubs
// Stand-in for the system's quick settings panel that hosts a TileService; test class path only.

import android.app.PendingIntent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import org.robolectric.util.ReflectionHelpers

/**
 * What the panel gives its tile: the Tile it shows, and on Android 14+ starting an activity from
 * a click (Robolectric's own tile shadow knows only the Intent form, which API 34 forbids).
 */
@Implements(TileService::class)
class ShadowQsPanel : ShadowService() {
    private val tile: Tile = ReflectionHelpers.callConstructor(Tile::class.java)

    @Implementation
    protected fun getQsTile(): Tile = tile

    @Implementation
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
