/*
 * Checks MainActivity's kiosk behaviour under Robolectric: the WebView loaded from the app's own
 * server, ServerService's foreground notification, and device-owner lock task and home setup. It
 * also checks swallowed system keys, the PIN-guarded staff menu, first-run prompts, which requests
 * are shown the setup code, and WebView navigation. The helpers reach the WebView through the
 * content view's children, open the staff menu through the page's KioskBridge interface, and idle
 * the main looper so that posted dialogs and retries run. Settings such as the exit PIN go through
 * the admin HTTP routes, logging in first when no cookie is held.
 */
package com.quaroren.kiosk

import android.app.AlertDialog
import android.app.Notification
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import com.quaroren.kiosk.server.KioskServer
import com.quaroren.kiosk.server.RemoteLink
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTestBase() {

    /**
     * The device-admin component the owner test installs and then queries lock-task packages with.
     */
    private val admin get() = ComponentName(app, KioskAdminReceiver::class.java)
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Takes the content view's first child as a layout whose first child is the WebView; another
     * layout in MainActivity breaks these casts.
     */
    private fun webOf(a: MainActivity) =
        (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /**
     * Advances the main looper's clock and runs delayed posts such as dialogs; idle(0) runs only
     * what is already due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Depth-first search of the view tree, returning the first view of the type, or null.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }

    /** Opens the PIN dialog as the page's corner does and enters the PIN. */
    private fun enterPin(a: MainActivity, pin: String) {
        (shadowOf(webOf(a)).getJavascriptInterface("KioskBridge") as MainActivity.Bridge).openStaffMenu()
        // Lets the dialog posted by openStaffMenu appear before it is read.
        idle(0)
        val d = latestDialog()
        // The PIN field is the first EditText found in the dialog's views.
        find(d.window!!.decorView, EditText::class.java)!!.setText(pin)
        press(d, AlertDialog.BUTTON_POSITIVE)
    }

    /** Sets the exit PIN through the admin panel's settings route, as staff do. */
    private fun setExitPin(pin: String) {
        // Logs in only when no cookie is held, so a test that already logged in keeps its own
        // password.
        if (cookie == null) loginAsAdmin()
        assertEquals(200, http("POST", "/api/admin/settings", JSONObject().put("exit_pin", pin)).status)
    }

    private fun openStaffMenu(a: MainActivity): AlertDialog {
        // The menu needs a stored PIN, so each opening sets 2468 and then enters it; the dialog
        // returned is the menu shown after the right PIN.
        setExitPin("2468")
        enterPin(a, "2468")
        return latestDialog()
    }

    private fun pick(menu: AlertDialog, item: String) {
        // Clicks an item by the position of its label, so a renamed item gives index -1.
        val items = shadowOf(menu).items.map { it.toString() }
        shadowOf(menu).clickOnItem(items.indexOf(item))
        idle(0)
    }

    private fun press(d: AlertDialog, button: Int) {
        d.getButton(button).performClick()
        idle(0)
    }

    /**
     * Action of the next activity the app started; reading it takes it off Robolectric's queue,
     * and it is null when none was started.
     */
    private fun nextAction() = shadowOf(app).nextStartedActivity?.action

    @Test
    fun startShowsTheKioskPageFromTheAppsOwnServer() {
        val a = launch().get()
        assertEquals("http://127.0.0.1:8080/kiosk/", shadowOf(webOf(a)).lastLoadedUrl)
        val page = http("GET", "/kiosk/")
        assertEquals(200, page.status)
        assertTrue(page.body.contains("KioskBridge.openStaffMenu()"))
    }

    @Test
    fun serverServiceNotificationShowsTheFirstAdminAddress() {
        launch()
        // Robolectric records the service start without running it, so the service is built and
        // started separately to read its notification.
        assertEquals(ServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(ServerService::class.java).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        // The text uses the first admin URL, or 'not connected' when there is none, so the test
        // holds whatever network the test machine has.
        assertEquals("Admin panel: " + (server.adminUrls().firstOrNull() ?: "not connected"),
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun deviceOwnerLocksTheTabletToTheKiosk() {
        // Makes the app device owner before launch, so the launch takes the owner path.
        shadowOf(dpm).setDeviceOwner(admin)
        val a = launch().get()
        // As owner the app must allow only its own package in lock task, make MainActivity the
        // persistent HOME activity, show no toast and be in lock task.
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
        val filters = mutableListOf<IntentFilter>()
        val homes = mutableListOf<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, homes, app.packageName)
        assertEquals(ComponentName(app, MainActivity::class.java), homes.single())
        assertTrue(filters.single().hasCategory("android.intent.category.HOME"))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(a).isLockTask)

        // "Remove kiosk lock completely" undoes the owner policies.
        pick(openStaffMenu(a), "Remove kiosk lock completely")
        // Confirms the removal; the lock-task packages, the persistent home and lock task itself
        // must all be cleared.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertTrue(dpm.getLockTaskPackages(admin).isEmpty())
        homes.clear()
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, homes, app.packageName)
        assertTrue(homes.isEmpty())
        assertFalse(shadowOf(a).isLockTask)
    }

    @Test
    fun nonOwnerIsAskedForHomeThenAutoStartOnceEach() {
        // Another launcher, so that the kiosk is not yet the default home app.
        val launcher = ComponentName("com.example.launcher", "com.example.launcher.Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter("android.intent.action.MAIN").apply {
            addCategory("android.intent.category.HOME"); addCategory("android.intent.category.DEFAULT")
        })
        val c = launch()
        // The home prompt comes after a delay, so the clock is advanced 3 seconds first; accepting
        // it opens the home settings screen.
        idle(3)
        val home = latestDialog()
        assertEquals("Start Quaroren Kiosk automatically", shadowOf(home).title)
        press(home, AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextAction())

        // A pause and resume must bring the auto-start prompt next, after 2 seconds.
        c.pause().resume()
        idle(2)
        val autoStart = latestDialog()
        assertEquals("Open automatically after a restart", shadowOf(autoStart).title)
        press(autoStart, AlertDialog.BUTTON_NEGATIVE)

        // After it is declined, a further resume shows no new dialog: the latest one is still the
        // same object, so each prompt is asked once.
        c.pause().resume()
        idle(3)
        assertSame(autoStart, latestDialog())
    }

    @Test
    fun systemKeysAreSwallowed() {
        val a = launch().get()
        for (key in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_APP_SWITCH)) {
            // Down and up events are both consumed for back, menu, settings and app switch, and
            // the activity doesn't finish.
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key)))
        }
        assertFalse(a.isFinishing)
    }

    @Test
    fun exitPinOpensTheStaffMenuAndAWrongOneIsRefused() {
        val a = launch().get()
        enterPin(a, "2468")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast()) // no exit PIN yet
        setExitPin("2468")
        // Only KioskServer.sha of the PIN is stored, under exit_pin_hash.
        assertEquals(KioskServer.sha("2468"), db.get("exit_pin_hash"))
        enterPin(a, "1111")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        // An empty PIN is refused as well.
        enterPin(a, "")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        // Clears toasts so that a null toast afterwards proves the right PIN showed none.
        ShadowToast.reset()
        enterPin(a, "2468")
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(latestDialog()).items.map { it.toString() }.contains("Reset admin password"))
    }

    @Test
    fun staffMenuShowsAddressesAndStartsTheSettingsScreens() {
        Settings.canDrawOverlays(app) // the auto-start item shows only without the overlay permission
        val a = launch().get()
        pick(openStaffMenu(a), "Admin panel address")
        val urls = server.adminUrls()
        val message = shadowOf(latestDialog()).message.toString()
        // The message lists each admin URL on its own line, or says the tablet isn't connected
        // when there are none.
        if (urls.isEmpty()) assertTrue(message.contains("isn't connected")) else assertTrue(message.contains(urls.joinToString("\n")))

        // Each item must start the matching Android settings screen; the menu is opened again for
        // each pick.
        for ((item, action) in listOf(
            "Exit kiosk (Android settings)" to Settings.ACTION_SETTINGS,
            "Set as home app" to Settings.ACTION_HOME_SETTINGS,
            "Allow opening after restart" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        )) {
            pick(openStaffMenu(a), item)
            assertEquals(item, action, nextAction())
        }
    }

    @Test
    fun onlyTheLocalScreenIsShownTheSetupCode() {
        launch()
        // Reads KioskServer's private remote field by reflection to get the relay secret.
        val remote = KioskServer::class.java.getDeclaredField("remote").apply { isAccessible = true }.get(server) as RemoteLink
        fun code(relay: String?) = http("GET", "/api/kiosk", headers = relay?.let { mapOf("X-Quaroren-Relay" to it) } ?: emptyMap())
            .json().opt("setupCode")
        // A request without the relay header gets a 6-digit code, and a wrong secret is answered
        // like a local request. Only the real secret gets null, so requests that come through the
        // relay never see the code.
        assertTrue(code(null).toString().matches(Regex("\\d{6}")))
        assertEquals(code(null), code("not-the-secret"))
        assertEquals(JSONObject.NULL, code(remote.secret))
    }

    @Test
    fun resetAdminPasswordEndsSessionsAndShowsANewSetupCode() {
        val a = launch().get()
        val firstCode = setupCode()
        loginAsAdmin("old-password")
        assertEquals(200, http("GET", "/api/admin/settings").status)

        // The reset must end the open session (401 on the old cookie), refuse the old password and
        // issue a new setup code, with which a new password can then be set.
        pick(openStaffMenu(a), "Reset admin password")
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)

        assertEquals(401, http("GET", "/api/admin/settings").status)
        assertEquals(401, http("POST", "/api/admin/login", JSONObject().put("password", "old-password")).status)
        val newCode = setupCode()
        assertNotEquals(firstCode, newCode)
        assertEquals(200, loginAsAdmin("new-password").status)
        assertEquals(200, http("GET", "/api/admin/settings").status)
    }

    @Test
    fun webViewStaysOnTheLocalServerAndRetriesAfterAnError() {
        val web = webOf(launch().get())
        val client = shadowOf(web).webViewClient
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Outside URLs are overridden so they don't load, while the local server's pages load in
        // place.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:8080/admin/")))

        web.loadUrl("http://127.0.0.1:8080/admin/")
        // A connect error on the main frame must show a page containing Starting and, after 2
        // seconds, load the kiosk page rather than the admin page that failed.
        client.onReceivedError(web, request("http://127.0.0.1:8080/admin/"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        })
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Starting"))
        idle(2)
        assertEquals("http://127.0.0.1:8080/kiosk/", shadowOf(web).lastLoadedUrl)
    }
}
