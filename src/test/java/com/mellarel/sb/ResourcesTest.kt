package com.mellarel.sb

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.webkit.WebView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource package and manifest that aapt builds, as the app's screens and the platform read them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun mainLayoutInflatesWithTheViewsTheActivityLooksUp() {
        val root = LayoutInflater.from(ContextThemeWrapper(context, R.style.AppTheme)).inflate(R.layout.activity_main, null)
        assertTrue(root.findViewById<android.view.View>(R.id.main_tool_bar) is Toolbar)
        assertTrue(root.findViewById<android.view.View>(R.id.main_web_view) is WebView)
        assertEquals("0.15.012", BuildConfig.VERSION_NAME)
    }

    @Test
    fun invitationLinkResolvesToMainActivityAndOtherLinksDoNot() {
        fun resolve(url: String) = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(context.packageName), 0)
        assertEquals("com.mellarel.sb.MainActivity", resolve("https://cloud.example:8443/invitations/abc").single().activityInfo.name)
        assertTrue(resolve("https://cloud.example/other").isEmpty())
    }
}
