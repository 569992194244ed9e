/*
 * Checks where a fresh start of the app leads. Logged out, it reaches the login screen. Logged in,
 * it reaches a home screen chosen by account type. Pressing back on the splash means no screen
 * follows its delay. A cancelled permission request closes whichever start screen made it. Each
 * test gets its own server, and stopServer stops it after the test.
 */
package com.zalsalix

import android.app.Activity
import android.os.Looper
import com.zalsalix.views.ClassSelectActivity
import com.zalsalix.views.LoginActivity
import com.zalsalix.views.SplashScreenActivity
import com.zalsalix.views.SubjectCategoryActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * JUnit builds a new instance for every test, so each test has its own server.
     */
    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun loggedOutStartShowsLogin() {
        // launch returns the first screen the start leads to.
        val screen = AppDriver.launch()
        assertTrue(screen is LoginActivity)
    }

    @Test
    fun loggedInStartGoesHomeByAccountType() {
        AppDriver.login("student1", "student123")
        assertTrue(AppDriver.launch() is SubjectCategoryActivity)

        // Clearing the stored preferences logs the student out, so the teacher's login starts from
        // a clean state.
        AppDriver.prefs().edit().clear().commit()
        AppDriver.login("teacher1", "teacher123", teacher = true)
        assertTrue(AppDriver.launch() is ClassSelectActivity)
    }

    @Test
    fun backOnTheSplashStartsNoScreenAfterItsDelay() {
        val context = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java,
            context.packageManager.getLaunchIntentForPackage(context.packageName)).setup()
        // Back is pressed before the splash's delay ends. The screen is then taken through to
        // destroy, so the delayed start must not run.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        // Three seconds of looper time run any posted delayed work the splash left behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun startScreensTakeACancelledPermissionRequestAsADenial() {
        // Every start screen must stay open until its permission request comes back, and then
        // finish on the empty result.
        fun cancelRequest(screen: Activity) {
            assertFalse(screen.isFinishing)
            // The platform hands back empty arrays when the request is cancelled.
            screen.onRequestPermissionsResult(124, arrayOf(), IntArray(0))
            // The class name in the assertion message shows which screen did not finish.
            assertTrue(screen.javaClass.simpleName, screen.isFinishing)
        }
        cancelRequest(AppDriver.launch())
        cancelRequest(AppDriver.login("student1", "student123"))
        AppDriver.prefs().edit().clear().commit()
        // A teacher's home screen is checked too, after clearing the student's session.
        cancelRequest(AppDriver.login("teacher1", "teacher123", teacher = true))
    }
}
