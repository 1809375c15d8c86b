package ru.valrorix.rpmobile.stubs
// Stand-in for ui-test-manifest's <activity androidx.activity.ComponentActivity>, which AGP merges into a test's manifest; test class path only.

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Registers the empty ComponentActivity that Compose UI tests host their content in
 * (createComposeRule / createAndroidComposeRule<ComponentActivity>), as the ui-test-manifest
 * library's manifest would in a Gradle build. Order it before the compose rule.
 */
class TestActivityRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = ComponentActivity::class.java.name
            packageName = context.packageName
        })
    }
}
