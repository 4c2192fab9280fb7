package com.quabemex

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue

val SRV = System.getenv("QX_SERVERS") ?: "/tmp/qx"

/** Keeps every script the activity evaluates (ShadowWebView keeps only the last). */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
    }

    companion object {
        val scripts = LinkedBlockingQueue<String>()
    }
}

/** Starts MainActivity and calls AndroidBridge as the page does (tests and Console). */
class App {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView = (activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(0) as WebView
    val page = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    private val seen = ArrayList<String>()

    fun call(method: String, vararg args: Any?): JSONObject = JSONObject(page.call(method, JSONArray(args).toString()))

    fun data(method: String, vararg args: Any?): Any? =
        call(method, *args).also { assertTrue(it.toString(), it.getBoolean("ok")) }.opt("data")

    fun pump(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return ArrayList<String>().also { ScriptLog.scripts.drainTo(it); seen.addAll(it) }
    }

    /** Waits for a script fn(first, ...) and returns its arguments. */
    fun await(fn: String, first: String): JSONArray {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            pump()
            val hit = seen.firstOrNull { it.contains("$fn(") && args(it).optString(0) == first }
            if (hit != null) return args(hit).also { seen.remove(hit) }
            Thread.sleep(20)
        }
        throw AssertionError("no $fn($first) in $seen")
    }

    fun event(name: String) = JSONObject(await("onBridgeEvent", name).getString(1))

    fun obj(method: String, vararg args: Any?) = data(method, *args) as JSONObject

    fun list(method: String) = data(method) as JSONArray

    fun err(method: String, vararg args: Any?) = call(method, *args).getString("error")

    fun host(user: String, key: String, value: String) = obj("hosts_save", JSONObject()
        .put("host", "127.0.0.1").put("port", 2222).put("username", user).put(key, value).toString()).getString("id")

    fun settings(vararg kv: Pair<String, Any>) = data("settings_save", JSONObject(mapOf(*kv)).toString())

    private val out = HashMap<String, String>()

    /** Collects shell_data until the tab's output holds want. */
    fun shell(tab: String, want: String): String {
        while (want !in out[tab].orEmpty()) {
            val e = event("shell_data")
            val id = e.getString("tab_id")
            out[id] = out[id].orEmpty() + String(Base64.getDecoder().decode(e.getString("b64")))
        }
        return out[tab]!!
    }

    companion object {
        fun args(script: String) = JSONArray("[" + script.substringAfter("(").removeSuffix(");") + "]")
    }
}
