package com.zalsalix

import com.zalsalix.views.LoginActivity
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
}
