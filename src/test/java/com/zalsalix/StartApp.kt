package com.zalsalix

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the stand-in server on this machine (port 8080, or -Dport=N), then the app from
 * its launcher under Robolectric; prints the screen that opens. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Integer.getInteger reads the "port" system property. It falls back to 8080 when the
        // property is unset or not a number.
        val server = AppDriver.startServer(Integer.getInteger("port", 8080))
        try {
            val screen = AppDriver.launch()
            println("Server: " + server.baseUrl())
            println("Screen: " + screen.javaClass.name)
            AppDriver.texts(screen).forEach { println("  " + it) }
        } finally {
            server.stop()
        }
    }
}
