package com.quabemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test
    fun startsAndAnswers() {
        val app = App()
        assertEquals("file:///android_asset/ui/index.html", shadowOf(app.webView).lastLoadedUrl)
        val ping = JSONObject(app.page.ping()).getJSONObject("data")
        assertEquals(app.activity.getExternalFilesDir(null)!!.absolutePath + "/data", ping.getString("data_dir"))
        assertTrue(app.call("app_storage_info").getJSONObject("data").has("bytes"))
        assertEquals("未知方法", app.call("nope").getString("error"))
        app.page.callAsync("app_storage_info", "[]", "c1")
        assertTrue(JSONObject(app.await("__bridgeResult", "c1").getString(1)).getBoolean("ok"))
    }

    @Test
    fun localRunCommand() {
        val r = JSONObject(App().activity.AndroidShellBridge().runCommand("echo hi; echo oops >&2; exit 3", 5.0))
        assertEquals(3, r.getInt("exit_code"))
        assertEquals("hi\n", r.getString("stdout"))
        assertEquals("hi\noops\n", r.getString("combined"))
        assertFalse(r.getBoolean("timed_out"))
    }
}
