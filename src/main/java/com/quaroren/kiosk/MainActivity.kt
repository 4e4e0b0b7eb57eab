/*
 * Runs a full-screen kiosk that shows a page served by the in-process KioskServer on the loopback
 * address, and locks the tablet to itself when the app is device owner. onCreate applies the owner
 * policies, starts ServerService, builds the WebView and schedules the first-run prompts. onResume
 * hides the bars and re-enters lock task each time the activity returns. The page calls
 * KioskBridge to open a PIN dialog, and a correct PIN opens a staff menu. The staffUnlocked flag
 * is set before each trip to Settings and cleared by a 2-second handler post, so onResume does not
 * re-lock during that hand-off.
 */
package com.quaroren.kiosk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import com.quaroren.kiosk.server.KioskServer

/**
 * The single, locked-down activity showing the kiosk page.
 *
 * Kiosk lockdown is applied only when [DevicePolicyManager.isDeviceOwnerApp].
 * If not, it still runs (e.g. as the chosen home app) but without hard lockdown.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var prefs: SharedPreferences
    /**
     * Main-looper handler for every delayed prompt, page retry and timed reset of staffUnlocked,
     * so all those callbacks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Set true while the tablet navigates to Android Settings so the kiosk
    // doesn't immediately snap itself back into lock task on resume.
    private var staffUnlocked = false

    /**
     * Identifies KioskAdminReceiver in every DevicePolicyManager call below; the owner-only calls
     * require this component.
     */
    private val admin by lazy { ComponentName(this, KioskAdminReceiver::class.java) }
    private val dpm by lazy { getSystemService(DevicePolicyManager::class.java) }
    /**
     * Evaluated on every call rather than cached, so after clearDeviceOwnerApp in confirmRemove
     * the prompts and menu switch to non-owner behaviour at once.
     */
    private fun isOwner() = dpm.isDeviceOwnerApp(packageName)

    /**
     * Its host matches the only host shouldOverrideUrlLoading lets through, and its port is the
     * one KioskApp starts the server on.
     */
    private val kioskUrl = "http://127.0.0.1:${KioskApp.PORT}/kiosk/"

    /**
     * KioskApp.onCreate assigns the server before any activity is created, so this getter is ready
     * from onCreate onwards.
     */
    private val server get() = (application as KioskApp).server

    // ---------- lifecycle ----------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("kiosk", MODE_PRIVATE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Applied before anything else so that lock-task permission is already granted when
        // onResume calls lockScreen.
        applyDeviceOwnerPolicies()

        // Started before the page loads; if the server is not answering yet, onReceivedError shows
        // a placeholder and retries.
        ServerService.start(this)

        createWebView()
        web.loadUrl(kioskUrl)

        // Offer the first-run setup questions after a short delay.
        handler.postDelayed({ firstRunQuestions() }, 3000)
    }

    /**
     * Offers, once each, to make Quaroren Kiosk the home app and to allow it to
     * open by itself after a restart. Skipped in locked (device-owner) mode.
     */
    private fun firstRunQuestions() {
        // The delayed post can fire after the activity has begun finishing, so that case is
        // dropped along with owner mode.
        if (isOwner() || isFinishing) return
        // The home question takes priority; the auto-start question waits for a later call, which
        // onResume schedules once homeAsked is true.
        if (!isDefaultHome() && !prefs.getBoolean("homeAsked", false)) {
            askToBeHome()
            return
        }
        // Each question's flag is written before its dialog shows, so pressing Later or leaving
        // the app still counts as asked and the question never returns.
        if (!canAutoStart() && !prefs.getBoolean("autoStartAsked", false)) {
            askAutoStart()
        }
    }

    /**
     * Opening after a restart is possible in locked mode or when the app may
     * display over other apps.
     */
    private fun canAutoStart(): Boolean = isOwner() || Settings.canDrawOverlays(this)

    private fun askAutoStart() {
        prefs.edit().putBoolean("autoStartAsked", true).apply()
        AlertDialog.Builder(this)
            .setTitle("Open automatically after a restart")
            .setMessage(
                "Android needs your permission for Quaroren Kiosk to open by " +
                "itself when the screen restarts.\n\n" +
                "On the next screen tap Quaroren Kiosk (scroll if needed) and " +
                "switch on \"Allow display over other apps\" (some screens " +
                "call it \"Appear on top\")."
            )
            .setPositiveButton("Allow") { _, _ -> openAutoStartSettings() }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun openAutoStartSettings() {
        // Set before leaving, so the onResume that follows does not pull the task back into lock
        // task while the permission screen opens.
        staffUnlocked = true
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // A device without the overlay-permission screen makes startActivity throw, which
            // lands here instead of crashing.
            toast("This screen has no such setting; use locked mode instead (see the setup guide).")
        }
        // After 2 seconds the flag clears, so the next resume, such as staff coming back, locks
        // again.
        handler.postDelayed({ staffUnlocked = false }, 2000)
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        // Skipped while staffUnlocked, so a resume during the hand-off to Settings does not trap
        // the user in lock task.
        if (!staffUnlocked) lockScreen()
        // Re-runs the check on every resume after the first home prompt, so the auto-start
        // question can follow once the user returns; the asked flags stop repeats.
        if (prefs.getBoolean("homeAsked", false)) {
            handler.postDelayed({ firstRunQuestions() }, 1500)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars revealed by a swipe are hidden again whenever the window regains focus.
        if (hasFocus) hideSystemBars()
    }

    // ---------- device-owner lockdown ----------

    private fun applyDeviceOwnerPolicies() {
        // Every call below needs device-owner status and would otherwise throw a
        // SecurityException.
        if (!isOwner()) return
        try {
            // Allow starting lock task without showing the system confirm dialog.
            dpm.setLockTaskPackages(admin, arrayOf(packageName))
            // Zero enables no lock-task features, so the locked task gets none of the optional
            // system UI such as home, overview, notifications or global actions.
            dpm.setLockTaskFeatures(admin, 0)

            // Pin ourselves as the home app so Home always lands here.
            val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // Makes this activity the fixed handler for HOME intents; confirmRemove undoes it with
            // clearPackagePersistentPreferredActivities.
            dpm.addPersistentPreferredActivity(
                admin, homeFilter, ComponentName(this, MainActivity::class.java)
            )

            // Belt and braces: no keyguard, no status bar, and keep the screen on.
            dpm.setKeyguardDisabled(admin, true)
            dpm.setStatusBarDisabled(admin, true)
            dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "7")
        } catch (e: Exception) {
            // Never crash the kiosk on a policy error; show it and continue.
            toast("Kiosk policy error: ${e.message}")
        }
    }

    private fun lockScreen() {
        // Without device-owner allowlisting this returns early, so a non-owner install never
        // starts lock task from here.
        if (!dpm.isLockTaskPermitted(packageName)) return
        // Prevents a repeated startLockTask on every resume once the task is already locked.
        if (isInLockTask()) return
        try {
            startLockTask()
        } catch (e: Exception) {
            // Already locked or not permitted; ignore.
        }
    }

    private fun isInLockTask(): Boolean {
        val am = getSystemService(ActivityManager::class.java)
        @Suppress("DEPRECATION")
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    private fun isDefaultHome(): Boolean {
        // With several launchers and no default chosen, this resolves to the system chooser rather
        // than a launcher, so the check stays false until a default is set.
        val test = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = packageManager.resolveActivity(test, PackageManager.MATCH_DEFAULT_ONLY)
        // A null resolution counts as not being home.
        return resolved?.activityInfo?.packageName == packageName
    }

    /**
     * Ask once whether Quaroren Kiosk should be the home app (so it reopens after
     * a restart and on Home). Android's own settings screen then handles
     * actually switching. Not asked again once shown.
     */
    private fun askToBeHome() {
        prefs.edit().putBoolean("homeAsked", true).apply()
        AlertDialog.Builder(this)
            .setTitle("Start Quaroren Kiosk automatically")
            .setMessage(
                "Make Quaroren Kiosk this screen's home app, so it opens by itself " +
                "after a restart and when Home is pressed.\n\n" +
                "On the next screen choose Quaroren Kiosk."
            )
            .setPositiveButton("Set as home app") { _, _ -> openHomeSettings() }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun openHomeSettings() {
        staffUnlocked = true
        // ACTION_HOME_SETTINGS is not present on every device, hence the fallback to general
        // Settings below.
        val intent = Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // No home-app setting on this screen; fall back to the general settings.
            startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Give the tablet time to leave before we resume the kiosk snap-back.
        handler.postDelayed({ staffUnlocked = false }, 2000)
    }

    private fun hideSystemBars() {
        // The safe call skips hiding when no controller is returned.
        window.insetsController?.let {
            it.hide(WindowInsets.Type.systemBars())
            // With this behaviour a swipe from the edge shows the bars briefly, after which they
            // hide again by themselves.
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    // ---------- swallow hardware keys we care about (best-effort) ----------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returning true consumes both the down and up events of these keys, so neither the
        // activity nor the default handling acts on them.
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_SETTINGS,
            KeyEvent.KEYCODE_APP_SWITCH -> return true // consume, do nothing
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Also left empty, so back requests that arrive here rather than through dispatchKeyEvent are
     * ignored as well.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* no-op */ }

    // ---------- web view ----------

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        // Also called from onRenderProcessGone, so each call replaces web and the whole content
        // view.
        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0A0A0B"))
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets the kiosk page start audio or video without a tap.
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(false)
                builtInZoomControls = false
            }
            isHapticFeedbackEnabled = false
            setOnLongClickListener { true } // no text selection / callouts
            // Only Bridge methods marked @JavascriptInterface are callable from the page script,
            // under the name KioskBridge.
            addJavascriptInterface(Bridge(), "KioskBridge")

            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest
                ): Boolean {
                    // Block navigation to anything but the local server.
                    return request.url.host != "127.0.0.1"
                }

                override fun onReceivedError(
                    view: WebView, request: WebResourceRequest, error: WebResourceError
                ) {
                    // Only main-frame failures retry; a failed image or script leaves the page as
                    // it is. At startup, a refused connection gives the placeholder and a reload 2
                    // seconds later.
                    if (request.isForMainFrame) retryLater()
                }

                override fun onRenderProcessGone(
                    view: WebView, detail: RenderProcessGoneDetail
                ): Boolean {
                    // Rebuild the web view rather than dying.
                    (web.parent as? FrameLayout)?.removeView(web)
                    // The dead view is destroyed before a new one is built; returning true tells
                    // WebView the app handled the loss, so the app process is not killed.
                    web.destroy()
                    createWebView()
                    web.loadUrl(kioskUrl)
                    return true
                }
            }
        }
        // Replaces the whole view hierarchy with a fresh FrameLayout holding the current web view.
        setContentView(FrameLayout(this).also { it.addView(web) })
    }

    private fun retryLater() {
        // Shows a placeholder page, then reloads the kiosk URL after 2 seconds; if that load fails
        // again, onReceivedError lands here once more, giving a retry about every 2 seconds.
        web.loadDataWithBaseURL(
            null, "<html><body style='margin:0;background:#0A0A0B;color:#fff;font-family:sans-serif;" +
                "display:grid;place-items:center;height:100vh'><p style='font-size:22px;opacity:.6'>" +
                "Starting…</p></body></html>", "text/html", "utf-8", null
        )
        handler.postDelayed({ web.loadUrl(kioskUrl) }, 2000)
    }

    /** Exposed to the kiosk page as `KioskBridge`. */
    inner class Bridge {
        @JavascriptInterface
        fun openStaffMenu() {
            // JavaScript interface methods run on a WebView background thread, so building the
            // dialog is posted to the UI thread.
            runOnUiThread { askPin() }
        }
    }

    private fun askPin() {
        val input = EditText(this).apply {
            // Numeric keypad with the typed digits masked.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Exit PIN"
            textSize = 28f
        }
        // The entered digits are hashed with KioskServer.sha and compared with
        // server.exitPinHash(); only a match opens staffMenu, and anything else shows a toast and
        // closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Staff only")
            .setView(FrameLayout(this).apply {
                setPadding(60, 20, 60, 0); addView(input)
            })
            .setPositiveButton("OK") { _, _ ->
                if (KioskServer.sha(input.text.toString()) == server.exitPinHash()) {
                    staffMenu()
                } else toast("Wrong PIN")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun staffMenu() {
        // The options depend on the mode: the home-app item appears only without owner status, the
        // auto-start item only while it is not yet possible, and full removal only for an owner.
        val options = buildList {
            add("Admin panel address")
            add("Reload screen")
            add("Reset admin password")
            add("Exit kiosk (Android settings)")
            if (!isOwner()) add("Set as home app")
            if (!canAutoStart()) add("Allow opening after restart")
            if (isOwner()) add("Remove kiosk lock completely")
        }
        // Title label; for example, a non-owner that is the default home but lacks overlay
        // permission shows "home-screen mode (no auto-start)".
        val mode = when {
            isOwner() -> "locked mode"
            isDefaultHome() && canAutoStart() -> "home-screen mode"
            isDefaultHome() -> "home-screen mode (no auto-start)"
            else -> "not locked"
        }
        // Items are dispatched by their label rather than their index because the list length
        // varies, so each label in the when must match the text added above exactly.
        AlertDialog.Builder(this)
            .setTitle("Quaroren Kiosk ${BuildConfig.VERSION_NAME} · $mode")
            .setItems(options.toTypedArray()) { _, which ->
                when (options[which]) {
                    "Admin panel address" -> showAddress()
                    "Reload screen" -> { web.clearCache(false); web.loadUrl(kioskUrl) }
                    "Reset admin password" -> confirmResetPassword()
                    "Exit kiosk (Android settings)" -> exitToSettings()
                    "Set as home app" -> openHomeSettings()
                    "Allow opening after restart" -> openAutoStartSettings()
                    "Remove kiosk lock completely" -> confirmRemove()
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun showAddress() {
        // An empty list from the server shows the no-network message instead of addresses.
        val urls = server.adminUrls()
        AlertDialog.Builder(this)
            .setTitle("Admin panel")
            .setMessage(
                if (urls.isEmpty()) "This screen isn't connected to a network."
                else "On a phone or laptop connected to the same Wi-Fi, open:\n\n" +
                    urls.joinToString("\n") +
                    "\n\nTip: give this screen a fixed IP address in your router " +
                    "so the address doesn't change."
            )
            .setPositiveButton("OK", null)
            .show()
    }

    private fun confirmResetPassword() {
        AlertDialog.Builder(this)
            .setTitle("Reset admin password?")
            .setMessage(
                "The admin password is removed and a setup code appears on this " +
                "screen. Open the admin panel and create a new password with " +
                "that code. Content, prizes and the play log are kept."
            )
            .setPositiveButton("Reset") { _, _ ->
                server.resetAdminPassword()
                // Reloads the kiosk page once the server has reset the password.
                web.loadUrl(kioskUrl)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun exitToSettings() {
        staffUnlocked = true
        // The status bar is re-enabled only for an owner, since the call requires owner rights.
        if (isOwner()) dpm.setStatusBarDisabled(admin, false)
        // Any exception from stopLockTask, such as when the task is not locked, is swallowed.
        try { stopLockTask() } catch (_: Exception) {}
        startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Restore the lockdown after a moment.
        handler.postDelayed({
            staffUnlocked = false
            // After 2 seconds the status bar is disabled again; lock task itself returns at the
            // next onResume, because staffUnlocked is false by then.
            if (isOwner()) dpm.setStatusBarDisabled(admin, true)
        }, 2000)
    }

    private fun confirmRemove() {
        AlertDialog.Builder(this)
            .setTitle("Remove kiosk lock?")
            .setMessage(
                "The screen will no longer be locked to this app, and it can " +
                    "be uninstalled. To lock it again you need a computer with ADB."
            )
            .setPositiveButton("Remove") { _, _ ->
                staffUnlocked = true
                try { stopLockTask() } catch (_: Exception) {}
                if (isOwner()) {
                    // The lockdown is undone while the app is still owner; clearDeviceOwnerApp
                    // comes last because afterwards these calls lack the rights they need.
                    dpm.clearPackagePersistentPreferredActivities(admin, packageName)
                    dpm.setStatusBarDisabled(admin, false)
                    dpm.setKeyguardDisabled(admin, false)
                    // An empty allowlist makes the isLockTaskPermitted check in lockScreen fail
                    // from now on.
                    dpm.setLockTaskPackages(admin, arrayOf())
                    dpm.clearDeviceOwnerApp(packageName)
                }
                toast("Kiosk lock removed")
                startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Long toast used for every error and status message in this activity.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
