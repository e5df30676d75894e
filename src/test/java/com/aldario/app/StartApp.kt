package com.aldario.app

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity in its host, Robolectric, as Android starts it, and prints what the screen
 * then holds. Run with `mvn -q test -Dtest=StartApp`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = { id: Int -> if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden" }
        println("WebView loads: " + shadowOf(activity.findViewById<WebView>(R.id.myWebView)).lastLoadedUrl)
        println("Splash: " + shown(R.id.splashImage) + ", progress bar: " + shown(R.id.pageProgressBar) +
            ", WebView: " + shown(R.id.myWebView))
    }
}
