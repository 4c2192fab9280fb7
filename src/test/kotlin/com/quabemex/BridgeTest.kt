package com.quabemex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.io.File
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

    @Test
    fun keepsData() {
        var a = App()
        a.settings("proxy" to JSONObject().put("enabled", false).put("url", "http://p"))
        assertEquals("http://p", a.obj("proxy_load").getString("url"))
        assertEquals("主机和用户名不能为空", a.call("hosts_save", "{\"host\":\"h\",\"username\":\" \"}").getString("error"))
        assertFalse(a.call("hosts_save", "{bad").getBoolean("ok"))
        val id = a.host("u", "name", "one")
        a.data("quick_commands_save", "{\"commands\":[{\"name\":\"l\",\"cmd\":\"ls\"}]}")
        val s = a.obj("ai_session_new", "t").getString("id")
        a = App()
        assertEquals(id, (a.data("hosts_list") as JSONArray).getJSONObject(0).getString("id"))
        assertEquals("ls", a.obj("quick_commands_load").getJSONArray("commands").getJSONObject(0).getString("cmd"))
        assertEquals(s, a.obj("ai_sessions_load").getString("active"))
        assertEquals("", a.obj("ai_session_last_assistant", s).getString("text"))
        assertEquals("会话不存在", a.call("ai_session_set_active", "x").getString("error"))
        assertEquals("主机不存在", a.call("hosts_delete", "x").getString("error"))
        a.data("hosts_delete", id)
        assertEquals(1, a.obj("hosts_import_batch", "{\"hosts\":[{\"host\":\"a\",\"username\":\"b\"},{\"host\":\"\"}]}").getInt("imported"))
        val ids = JSONArray().put((a.data("hosts_list") as JSONArray).getJSONObject(0).getString("id")).put("x")
        assertEquals(1, a.obj("hosts_delete_batch", ids.toString()).getInt("deleted"))
        assertFalse(a.call("read_local_image_b64", "/nonexistent.png").getBoolean("ok"))
    }

    @Test
    fun copiesLegacyDataOnce() {
        val legacy = File(RuntimeEnvironment.getApplication().filesDir, "data").apply { mkdirs() }
        File(legacy, "hosts.json").writeText("[{\"id\":\"old\"}]")
        assertEquals(1, (App().data("hosts_list") as JSONArray).length())
        File(legacy, "hosts.json").writeText("[]")
        assertEquals(1, (App().data("hosts_list") as JSONArray).length())
    }

    @Test
    fun sshAndLocalTabs() {
        val a = App()
        val pw = a.host("qx", "password", "qxpass")
        val t1 = a.obj("tabs_open", pw).getString("id")
        assertTrue(a.call("ssh_connect", a.host("qx", "password", "nope")).getString("error").startsWith("认证失败"))
        a.data("ssh_connect", pw)
        a.data("shell_open", 80, 24)
        a.data("shell_send", "echo m$((40+2))\r")
        a.shell(t1, "m42")
        assertTrue(a.obj("metrics_snapshot").getLong("mem_total_kb") > 0)
        val t2 = a.obj("tabs_open", a.host("root", "private_key", File(SRV, "client_key").readText())).getString("id")
        a.data("ssh_connect", (a.data("tabs_list") as JSONObject).getJSONArray("tabs").getJSONObject(1).getString("host_id"))
        a.data("shell_open", 80, 24)
        assertEquals(2, a.obj("shell_run_on_all_tabs", "echo all$((1+1)) $(whoami)").getInt("sent"))
        a.shell(t1, "all2 qx")
        a.shell(t2, "all2 root")
        a.data("tabs_switch", t1)
        a.data("shell_send", "kill -9 \$PPID\r")
        assertEquals(t1, a.event("shell_closed").getString("tab_id"))
        Thread.sleep(500)
        a.controller.pause().resume()
        assertEquals(t1, a.event("ssh_status").getString("tab_id"))
        val local = a.obj("tabs_open", "local").getString("id")
        a.data("shell_open", 80, 24)
        a.data("shell_send", "echo L$((2*3))\rexit 3\r")
        a.shell(local, "L6")
        assertEquals("Shell 退出码 3", a.event("shell_closed").getString("reason"))
        a.controller.pause().stop().destroy()
        assertFalse(App().obj("ssh_is_connected").getBoolean("connected"))
    }
}
