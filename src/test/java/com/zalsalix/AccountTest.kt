/*
 * Drives the app under Robolectric against a SchoolServer that each test starts fresh and stops
 * afterwards. The tests cover login for students and teachers, registration (including a demo
 * account), logout, an expired session, the update check, offline login, and two shared helpers.
 * Screens are reached through AppDriver: launch passes the splash and takes the screen it starts,
 * login fills and submits the login form, and nextScreen plus start turn each started intent into
 * the next activity. State crosses screens through the app's SharedPreferences, which the tests
 * read with prefs() and clear between logins. Server-side checks go over HTTP with post and ask,
 * and ask adds the stored user_id and token.
 */
package com.zalsalix

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.sun.net.httpserver.HttpServer
import com.zalsalix.AppDriver.alert
import com.zalsalix.AppDriver.apiLogin
import com.zalsalix.AppDriver.ask
import com.zalsalix.AppDriver.message
import com.zalsalix.AppDriver.post
import com.zalsalix.AppDriver.prefs
import com.zalsalix.AppDriver.press
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.zalsalix.views.ClassSelectActivity
import com.zalsalix.views.LoginActivity
import com.zalsalix.views.RegisterActivity
import com.zalsalix.views.SubjectCategoryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * A field initializer, so JUnit's new instance for each test starts a server on a free port
     * and repoints the app's base URL before the test body runs.
     */
    private val server = AppDriver.startServer()

    /**
     * Runs after every test, whether it passed or failed, so no server from an earlier test keeps
     * running when the next one starts its own.
     */
    @After
    fun stopServer() = server.stop()

    /**
     * Walks the tree depth first and keeps every TextView's text, empty ones included, with no
     * visibility filter. Unlike AppDriver.texts it takes a view rather than an activity, so it can
     * read a list that sits inside a dialog.
     */
    private fun textsIn(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textsIn(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The subjects arrive from the server after the screen starts, so this polls until all the
     * given texts are visible at once rather than checking once right after start.
     */
    private fun subjectsShown(home: Activity, vararg names: String) =
        AppDriver.waitFor("the subjects") { AppDriver.texts(home).containsAll(names.toList()) }

    @Test
    fun studentAndTeacherLogIn() {
        // login returns the started home screen, and a student's home is SubjectCategoryActivity.
        val student = AppDriver.login("student1", "student123")
        assertTrue(student is SubjectCategoryActivity)
        assertTrue("Hi Student One" in AppDriver.texts(student))
        assertEquals(Constants.STUDENT, prefs().getInt(Constants.PREFS_ACCOUNT_TYPE, 0))
        // ask sends the stored user_id and token, so a true status shows that the session the app
        // saved is one the server accepts.
        assertTrue(ask("student/get_notification_count").getBoolean("status"))

        // Clearing prefs drops the student's stored session, so the launch inside the next login
        // lands on the login screen and not on the student's home.
        prefs().edit().clear().commit()
        // teacher = true taps the teacher toggle before the form is submitted; a teacher's home is
        // ClassSelectActivity.
        val teacher = AppDriver.login("teacher1", "teacher123", teacher = true)
        assertTrue(teacher is ClassSelectActivity)
        assertTrue("Hi Teacher One" in AppDriver.texts(teacher))
        assertEquals(Constants.TEACHER, prefs().getInt(Constants.PREFS_ACCOUNT_TYPE, 0))
        assertTrue(ask("teacher/get_all_class_list").getBoolean("status"))
    }

    @Test
    fun loginRefusesEmptyFieldsAndShowsTheServersMessage() {
        val login = AppDriver.launch()
        val username = login.findViewById<EditText>(R.id.usernameEditText)
        val password = login.findViewById<EditText>(R.id.passwordEditText)
        val button = login.findViewById<View>(R.id.loginButton)
        // A username of spaces only counts as empty, so the click is refused locally with a field
        // error.
        username.setText("   ")
        password.setText("student123")
        button.performClick()
        assertEquals("Required field", username.error)
        username.setText("student1")
        password.setText("")
        button.performClick()
        assertEquals("Required field", password.error)
        // ShadowDialog records every dialog shown in the test, so null means that neither refused
        // click opened any dialog.
        assertNull("no request is sent", ShadowDialog.getLatestDialog())

        // A wrong but non-empty password passes the local checks, so the request goes out and the
        // server's refusal appears in an alert.
        password.setText("wrong")
        button.performClick()
        assertEquals("Invalid username or password.", message(alert()))
        // No started intent means the user stays on the login screen.
        assertNull(AppDriver.nextScreen(login))
    }

    @Test
    fun registerDemoAccountStaysDemoAfterRestart() {
        val login = AppDriver.launch()
        login.findViewById<View>(R.id.registerButton).performClick()
        // next takes the newest intent the login screen started, which is the register screen.
        val register = AppDriver.next(login) as RegisterActivity
        // The register screen loads its classes from the server, so the test waits until both
        // reach classList.
        AppDriver.waitFor("the class list") { register.classList.size == 2 }

        val classButton = register.findViewById<Button>(R.id.classButton)
        classButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.select_listview)
        // The picker's rows fill in after the dialog opens, so the test waits for them; textsIn
        // gives them in layout order.
        AppDriver.waitFor("the classes in the picker") { textsIn(list) == listOf("Class 8", "Class 9") }
        // Picking row 0 writes its name on the class button and closes the picker, as the next two
        // checks show.
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals("Class 8", classButton.text.toString())
        assertFalse(dialog.isShowing)

        register.findViewById<EditText>(R.id.nameEditText).setText("Demo Kid")
        register.findViewById<EditText>(R.id.usernameEditText).setText("demokid")
        val mobile = register.findViewById<EditText>(R.id.mobileEditText)
        // Eleven digits: the screen refuses the number locally with a field error.
        mobile.setText("98765432101")
        register.findViewById<EditText>(R.id.passwordEditText).setText("secret1")
        register.findViewById<View>(R.id.registerButton).performClick()
        assertEquals("Invalid mobile number", mobile.error)
        // Had that click been sent, the account would exist and the next one would be refused as taken.
        mobile.setText("9876543210")
        register.findViewById<View>(R.id.registerButton).performClick()
        var home: Intent? = null
        // Registering opens the home screen directly; the loop keeps that intent so start can
        // build it below.
        AppDriver.waitFor("the demo home") { home = AppDriver.nextScreen(register); home != null }
        val demoHome = AppDriver.start(home!!)
        assertTrue(demoHome is SubjectCategoryActivity)
        subjectsShown(demoHome, "Hi Demo Kid", "Mathematics", "Science")
        // The demo account's home lacks English and Exams, which student1's home shows in
        // studentHomeShowsSubjectsAndBadgeThenLogsOut.
        assertFalse("English" in AppDriver.texts(demoHome))
        assertFalse("Exams" in AppDriver.texts(demoHome))

        // A fresh launch reads the saved session and skips login, so the narrower subject list has
        // to survive the restart.
        val restarted = AppDriver.launch()
        assertTrue(restarted is SubjectCategoryActivity)
        subjectsShown(restarted, "Mathematics", "Science")
        assertFalse("English" in AppDriver.texts(restarted))
        assertEquals(Constants.DEMO, prefs().getInt(Constants.PREFS_ACCOUNT_TYPE, 0))

        // An HTTP login reads the server's own record, where data.0.demo marks the account as
        // demo. It also replaces the app's stored token, which no later step in this test uses.
        val account = post("student/login", mapOf("username" to "demokid", "password" to "secret1"))
        assertTrue(account.getJSONObject("data").getJSONObject("0").getBoolean("demo"))
    }

    @Test
    fun registerAsksForTheClassThenShowsTheServersRefusal() {
        val login = AppDriver.launch()
        login.findViewById<View>(R.id.registerButton).performClick()
        val register = AppDriver.next(login) as RegisterActivity
        // Waits only for the classes to load; the class is deliberately left unchosen.
        AppDriver.waitFor("the class list") { register.classList.isNotEmpty() }
        register.findViewById<EditText>(R.id.nameEditText).setText("Copy Cat")
        // student1 already exists on the server, so the completed form is refused there rather
        // than locally.
        register.findViewById<EditText>(R.id.usernameEditText).setText("student1")
        register.findViewById<EditText>(R.id.mobileEditText).setText("9876543210")
        register.findViewById<EditText>(R.id.passwordEditText).setText("secret1")
        val button = register.findViewById<View>(R.id.registerButton)
        // With no class chosen, the click puts an error on the class button and opens the class
        // picker instead of sending anything.
        button.performClick()
        assertEquals("Required field", register.findViewById<Button>(R.id.classButton).error)
        val picker = ShadowDialog.getLatestDialog()
        assertTrue(picker.isShowing)
        val list = picker.findViewById<ListView>(R.id.select_listview)
        AppDriver.waitFor("the classes in the picker") { list.childCount == 2 }
        // Picks the second class (position 1), which completes the form, so the next click goes to
        // the server.
        list.performItemClick(list.getChildAt(1), 1, 1)

        button.performClick()
        assertEquals("The username student1 is already taken.", message(alert()))
        assertNull(AppDriver.nextScreen(register))
    }

    @Test
    fun studentHomeShowsSubjectsAndBadgeThenLogsOut() {
        val home = AppDriver.login("student1", "student123")
        val badge = home.findViewById<TextView>(R.id.countTV)
        // The badge count arrives after the screen opens; waiting until it is both visible and
        // non-empty avoids reading a blank badge.
        AppDriver.waitFor("the badge") { badge.visibility == View.VISIBLE && badge.text.isNotEmpty() }
        assertEquals("6", badge.text.toString())
        subjectsShown(home, "Mathematics", "Science", "English", "Exams")

        // Opens the navigation drawer, then fires the logout menu item as a tap would.
        home.findViewById<View>(R.id.action_menu).performClick()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.logout, 0)
        val confirm = alert()
        assertEquals("Are you sure, logout?", message(confirm))
        // Confirming starts the login screen and empties every preference, as the next two checks
        // show.
        press(confirm, DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, AppDriver.nextScreen(home)!!.component!!.className)
        assertTrue(prefs().all.isEmpty())
        // With prefs empty, the launcher routes to the login screen again.
        assertTrue(AppDriver.launch() is LoginActivity)
    }

    @Test
    fun expiredTokenSendsToLogin() {
        // Waiting for a subject makes sure the app has logged in and stored its token before the
        // server replaces it.
        subjectsShown(AppDriver.login("student1", "student123"), "Mathematics")
        // Logging in elsewhere makes the server replace the stored token.
        assertTrue(post("student/login", mapOf("username" to "student1", "password" to "student123")).getBoolean("status"))
        // Relaunching skips login with the now-stale token; the home screen opens and then shows
        // the session alert.
        val home = AppDriver.launch()
        assertTrue(home is SubjectCategoryActivity)
        val expired = alert()
        assertEquals("Your session has expired. Please log in again.", message(expired))
        // The alert can't be cancelled, so back or an outside tap won't close it, and pressing its
        // button is the only way on.
        assertFalse(shadowOf(expired).isCancelable)
        press(expired, DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, AppDriver.nextScreen(home)!!.component!!.className)
    }

    @Test
    fun updateCheckReportsNoUpdateAndTheScreenGoesOn() {
        val home = AppDriver.login("teacher1", "teacher123", teacher = true)
        AppDriver.waitFor("the classes") { AppDriver.texts(home).containsAll(listOf("Class 8", "Class 9")) }
        // The update check logs under a tag that contains the activity's toString, so the tag is
        // built from home itself.
        val reports = ShadowLog.getLogsForTag("updateInfo - $home")
        // Exactly one report is expected, so the check ran once for this screen.
        assertEquals(listOf("AppUpdateInfo{updateAvailability=1}"), reports.map { it.msg })
        // After the report the screen neither finishes nor starts another screen.
        assertFalse(home.isFinishing)
        assertNull(AppDriver.nextScreen(home))
    }

    @Test
    fun offlineLoginShowsSnackbarAndSendsNothing() {
        // Logs in over HTTP first and keeps the token, so the end of the test can show that the
        // app sent no login of its own.
        val token = apiLogin("student1", "student123").getValue("token")
        val login = AppDriver.launch()
        val connectivity = login.getSystemService(ConnectivityManager::class.java)
        // With no active network, the app's connectivity check fails before any request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        login.findViewById<EditText>(R.id.usernameEditText).setText("student1")
        login.findViewById<EditText>(R.id.passwordEditText).setText("student123")
        login.findViewById<View>(R.id.loginButton).performClick()
        // The snackbar's text sits in the activity's view tree, so texts finds it once it shows.
        AppDriver.waitFor("the snackbar") {
            "Unable to connect to internet, please review your network settings" in AppDriver.texts(login)
        }
        assertNull(AppDriver.nextScreen(login))
        // A login would have replaced this token.
        assertTrue(post("student/get_notification_count", mapOf("user_id" to "1", "token" to token)).getBoolean("status"))
    }

    @Test
    fun alertButtonsAndCancelableFollowTheFlags() {
        // A plain Activity is enough here, since showAlertOnActivity is given only the activity to
        // show on.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var ran = ""
        // Going by the checks below, the fifth argument shows the negative button when true, the
        // sixth makes the dialog cancelable, and the two lambdas are the positive and negative
        // actions.
        UtilityFunctions.showAlertOnActivity(activity, "one", "OK", "NO", false, true, { ran += "ok " }, { ran += "no " })
        val one = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(View.GONE, one.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(one).isCancelable)
        // Pressing the positive button should run only the first lambda, which appends "ok ".
        press(one, DialogInterface.BUTTON_POSITIVE)

        UtilityFunctions.showAlertOnActivity(activity, "two", "YES", "NO", true, false, { ran += "yes " }, { ran += "no " })
        val two = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(two).isCancelable)
        assertEquals("NO", two.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        press(two, DialogInterface.BUTTON_NEGATIVE)
        // "ok no " shows that each press ran its own button's action once, and never the other
        // button's.
        assertEquals("ok no ", ran)
    }

    @Test
    fun jsonParserSendsEmptyValuesAndGivesNullOnFailure() {
        var body = ""
        // A separate HTTP server on a free port that keeps the raw request body and always answers
        // with {"status":true}.
        val echo = HttpServer.create(InetSocketAddress(0), 0)
        echo.createContext("/") { exchange ->
            body = String(exchange.requestBody.readAllBytes())
            val reply = "{\"status\":true}".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        echo.start()
        try {
            val reply = JsonParser().makeHttpRequest("http://localhost:${echo.address.port}/", "POST",
                mapOf("user_id" to "1", "token" to "", "title" to "a b&c"))
            assertTrue(reply!!.getBoolean("status"))
            // Compared as a set because parameter order isn't fixed. The empty token is still sent
            // as token=, and the space and ampersand in the title are form-encoded.
            assertEquals(setOf("user_id=1", "token=", "title=a+b%26c"), body.split("&").toSet())
        } finally {
            echo.stop(0)
        }
        val parser = JsonParser()
        // For an endpoint the server doesn't know, the parser returns null rather than a JSON
        // object.
        assertNull(parser.makeHttpRequest(server.baseUrl() + "api/no_such_request", "POST", emptyMap()))
        // A PNG body is not JSON, so parsing it also yields null.
        assertNull(parser.makeHttpRequest(server.baseUrl() + "assets/images/mathematics.png", "POST", emptyMap()))
        // The echo server was stopped in the finally block, so the connection fails and the parser
        // again returns null.
        assertNull(parser.makeHttpRequest("http://localhost:${echo.address.port}/", "POST", emptyMap()))
    }
}
