package com.cybelor.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.cybelor.app.stubs.installWebViewPackage
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity and plays its web page: posts plugin calls to the bridge and reads what comes back. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    protected lateinit var activity: MainActivity
    protected val app get() = RuntimeEnvironment.getApplication()
    private lateinit var webView: WebView
    private val evaluated = mutableListOf<String>()
    private var last: String? = null
    private var ids = 0

    @Before
    fun startApp() {
        // This runs before setup(), which builds the bridge and its WebView.
        installWebViewPackage()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.bridge.webView
    }

    /** Posts a call as the page's androidBridge does, and gives its callback id. */
    protected fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        // JUnit makes a new instance for each test, so ids start again at cb1.
        val id = "cb${++ids}"
        val message = JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return id
    }

    protected fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        answer(post(plugin, method, options))

    /** The next window.Capacitor.fromNative(...) message for the call, a result or a listener event. */
    protected fun answer(callbackId: String): JSONObject =
        JSONObject(js { it.startsWith(FROM_NATIVE) && it.contains("\"callbackId\":\"$callbackId\"") }
            .removePrefix(FROM_NATIVE).removeSuffix(")"))

    /** Answers the permission screen that the next runtime permission request opens, as the user would. */
    protected fun answerPermissionRequest(permission: String, granted: Boolean) {
        // The request is started through the looper, so the test waits for it.
        val screen = await { shadowOf(activity).nextStartedActivityForResult }
        val names = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertTrue(names.toList().toString(), permission in names)
        // The grant is made before the result arrives, so a check made after the result sees it.
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val results = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, results)
    }

    /** The next JavaScript evaluated in the WebView that matches. */
    protected fun js(match: (String) -> Boolean): String =
        await { evaluated.firstOrNull(match)?.also { evaluated.remove(it) } }

    /** Runs the main looper, noting each script the WebView evaluates, until [what] gives a value. */
    protected fun <T> await(what: () -> T?): T {
        // Sleeping 5 ms while idle gives background threads up to about 15 s.
        repeat(3000) {
            what()?.let { return it }
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // The shadow keeps only the last script, so it is sampled after each task. The
            // identity check keeps equal text evaluated again as a new entry.
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && script !== last) evaluated += script
            last = script
        }
        throw AssertionError("timed out; evaluated: $evaluated")
    }

    private companion object {
        const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
