package com.zalsalix

import com.zalsalix.views.ClassSelectActivity
import com.zalsalix.views.LoginActivity
import com.zalsalix.views.SubjectCategoryActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun loggedOutStartShowsLogin() {
        val screen = AppDriver.launch()
        assertTrue(screen is LoginActivity)
    }

    @Test
    fun loggedInStartGoesHomeByAccountType() {
        AppDriver.login("student1", "student123")
        assertTrue(AppDriver.launch() is SubjectCategoryActivity)

        AppDriver.prefs().edit().clear().commit()
        AppDriver.login("teacher1", "teacher123", teacher = true)
        assertTrue(AppDriver.launch() is ClassSelectActivity)
    }
}
