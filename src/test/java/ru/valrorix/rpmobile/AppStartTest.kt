/*
 * Starts MainActivity under Robolectric with native graphics on a 411 by 891 dp screen and checks
 * that the expiry reminder's unique work is enqueued once. It then clicks each bottom-bar label in
 * turn and asserts that the matching screen title is displayed. For every tab it draws the
 * window's decor view into a bitmap saved as a PNG. It also writes every text in the unmerged
 * semantics tree to a text file of the same name.
 */
package ru.valrorix.rpmobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.valrorix.rpmobile.data.ExpiryReminderWorker
import ru.valrorix.rpmobile.stubs.DeviceRule

/**
 * The app's start in its host (README): MainActivity comes up on Home with the expiry
 * reminder scheduled, and each tab of the bottom bar shows its screen; a screenshot and the text of
 * each tab are left in target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * Order 0 makes this the outer rule, so the device rule is applied before the order 1 compose
     * rule launches MainActivity.
     */
    @get:Rule(order = 0) val device = DeviceRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeAndShowsEveryTab() {
        // getInstance takes the activity as its Context, and get() blocks on the future until the
        // infos for that unique work name are returned.
        val work = WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork(ExpiryReminderWorker.WORK_NAME).get()
        // This demands exactly one entry in state ENQUEUED, so a second work under the name, or a
        // run already started or finished, fails the test.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        val out = File("target/screens").apply { mkdirs() }
        // Each pair is the bottom-bar label to click and a title text expected on that tab's
        // screen, so clicking Home first also checks the start screen.
        for ((tab, title) in listOf("Home" to "Защита", "Servers" to "Серверы", "Speed" to "Тест скорости", "Settings" to "Настройки")) {
            app.onNodeWithText(tab).performClick()
            app.onNodeWithText(title).assertIsDisplayed()
            val name = tab.lowercase()
            val root = app.activity.window.decorView
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw before anything is drawn.
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            // PNG is lossless, so the quality of 100 has no effect; files are named by the
            // lowercased label, for example servers.png.
            File(out, "$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // SemanticsProperties.Text holds a list per node, so flatMap puts each string on its
            // own line; the unmerged tree keeps child texts apart instead of folding them into the
            // parent.
            File(out, "$name.txt").writeText(app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString("\n", postfix = "\n"))
        }
    }
}
