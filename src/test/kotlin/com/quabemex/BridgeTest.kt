package com.quabemex

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test
    fun startsAndAnswers() {
        val a = App()
        assertEquals("file:///android_asset/ui/index.html", shadowOf(a.webView).lastLoadedUrl)
        val ping = JSONObject(a.page.ping()).getJSONObject("data")
        assertEquals(a.activity.getExternalFilesDir(null)!!.path + "/data", ping.getString("data_dir"))
        assertEquals("未知方法", a.err("nope"))
        a.page.callAsync("app_storage_info", "[]", "c1")
        assertTrue(JSONObject(a.await("__bridgeResult", "c1").getString(1)).getJSONObject("data").has("bytes"))
        val r = JSONObject(a.activity.AndroidShellBridge().runCommand("echo hi; echo oops >&2; exit 3", 5.0))
        assertEquals(3, r.getInt("exit_code"))
        assertEquals("hi\noops\n", r.getString("combined"))
    }

    @Test
    fun keepsData() {
        var a = App()
        a.settings("proxy" to JSONObject().put("url", "http://p"))
        assertEquals("http://p", a.obj("proxy_load").getString("url"))
        assertEquals("主机和用户名不能为空", a.err("hosts_save", "{\"host\":\"h\",\"username\":\" \"}"))
        assertFalse(a.call("hosts_save", "{bad").getBoolean("ok"))
        val id = a.host("u", "name", "one")
        a.data("quick_commands_save", "{\"commands\":[{\"cmd\":\"ls\"}]}")
        val s = a.obj("ai_session_new", "t").getString("id")
        a = App()
        assertEquals(id, a.list("hosts_list").getJSONObject(0).getString("id"))
        assertTrue(a.obj("quick_commands_load").toString().contains("ls"))
        assertEquals(s, a.obj("ai_sessions_load").getString("active"))
        assertEquals("", a.obj("ai_session_last_assistant", s).getString("text"))
        assertEquals("会话不存在", a.err("ai_session_set_active", "x"))
        assertEquals("主机不存在", a.err("hosts_delete", "x"))
        a.data("hosts_delete", id)
        assertEquals(1, a.obj("hosts_import_batch", "{\"hosts\":[{\"host\":\"a\",\"username\":\"b\"},{}]}").getInt("imported"))
        val ids = JSONArray().put(a.list("hosts_list").getJSONObject(0).getString("id")).put("x")
        assertEquals(1, a.obj("hosts_delete_batch", ids.toString()).getInt("deleted"))
        assertFalse(a.call("read_local_image_b64", "/none.png").getBoolean("ok"))
    }

    @Test
    fun copiesLegacyDataOnce() {
        val legacy = File(RuntimeEnvironment.getApplication().filesDir, "data").apply { mkdirs() }
        File(legacy, "hosts.json").writeText("[{}]")
        assertEquals(1, App().list("hosts_list").length())
        File(legacy, "hosts.json").writeText("[]")
        assertEquals(1, App().list("hosts_list").length())
    }

    @Test
    fun sshAndLocalTabs() {
        val a = App()
        val pw = a.host("qx", "password", "qxpass")
        val t1 = a.obj("tabs_open", pw).getString("id")
        assertTrue(a.err("ssh_connect", a.host("qx", "password", "no")).startsWith("认证失败"))
        a.data("ssh_connect", pw)
        a.data("shell_open", 80, 24)
        a.data("shell_send", "echo m$((40+2))\r")
        a.shell(t1, "m42")
        assertTrue(a.obj("metrics_snapshot").getLong("mem_total_kb") > 0)
        val key = a.host("root", "private_key", File(SRV, "client_key").readText())
        val t2 = a.obj("tabs_open", key).getString("id")
        a.data("ssh_connect", key)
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

    @Test
    fun remoteFiles() {
        val a = App()
        val h = a.host("qx", "password", "qxpass")
        a.data("tabs_open", h)
        assertEquals("未连接", a.err("remote_list_dir", "/"))
        a.data("ssh_connect", h)
        val d = "/tmp/f" + System.nanoTime()
        a.data("remote_mkdir", d)
        a.data("remote_mkdir", "$d/sub")
        a.data("remote_write_file", "$d/a", "hello")
        a.data("remote_rename", "$d/a", "$d/b")
        a.data("remote_write_file", "$d/sub/c.log", "x")
        assertEquals("hello", a.obj("remote_read_file", "$d/b").getString("text"))
        assertEquals("sub", a.obj("remote_list_dir", d).getJSONArray("entries").getJSONObject(0).getString("name"))
        assertEquals("$d/sub/c.log", a.obj("remote_find", d, "C.LOG", true).getJSONArray("matches").getString(0))
        val tgz = a.obj("remote_pack_download_b64", JSONArray().put("$d/b").put("$d/sub").toString())
        File("$d.tgz").writeBytes(Base64.getDecoder().decode(tgz.getString("b64")))
        val tar = ProcessBuilder("tar", "tzf", "$d.tgz").start().inputStream.bufferedReader().readLines()
        assertEquals(listOf("b", "sub/", "sub/c.log"), tar)
        val b = a.obj("remote_download_b64", "$d/b")
        assertTrue(a.page.saveDownloadFile("b", b.getString("b64")).contains("true"))
        assertTrue(a.page.saveDownloadFile("e", "").contains("空文件"))
        val c = a.obj("remote_download_save", "$d/b").getString("local_path")
        assertTrue(a.page.saveDownloadFromPath(c, "b").contains("true"))
        assertFalse(File(c).exists())
        val up = Uri.fromFile(File(a.activity.cacheDir, "up").apply { writeText("up") })
        val pick = { shadowOf(a.activity).run { receiveResult(nextStartedActivityForResult.intent, -1, Intent().setData(up)) } }
        a.page.pickLocalFiles()
        pick()
        val f = a.event("files_picked").getJSONArray("files").getJSONObject(0).put("remote_path", "$d/up")
        a.data("remote_upload_many", JSONArray().put(f).toString())
        var got: Array<Uri>? = null
        shadowOf(a.webView).webChromeClient!!.onShowFileChooser(a.webView, { got = it }, null)
        pick()
        assertEquals(up, got!![0])
        assertEquals("up", a.obj("remote_read_file", "$d/up").getString("text"))
        a.data("remote_delete", d)
        assertTrue(a.err("remote_list_dir", d).contains("No such file"))
    }

    @Test
    fun aiAgent() {
        val a = App()
        assertEquals("未配置 AI 服务商", a.err("list_models_api"))
        val p = JSONObject().put("base_url", "http://127.0.0.1:8090/v1").put("api_key", "k").put("model", "stub-small")
        a.settings("api_providers" to JSONArray().put(p))
        assertTrue(a.obj("list_models_api").getJSONArray("models").toString().contains("stub-small"))
        val hosts = a.obj("hosts_ai_organize", "甲 root@h1:2200，乙 qx@h2").getJSONArray("hosts")
        assertEquals(2200, hosts.getJSONObject(0).getInt("port"))
        assertEquals(2, hosts.length())
        val s = a.obj("ai_session_new", "t").getString("id")
        a.data("tabs_open", "local")
        val mark = File(a.activity.filesDir, "m")
        fun run(confirm: Boolean?) {
            a.data("agent_run", s, "执行 `touch m; echo a$((6*7))`", false, true, true, "[]", true)
            a.data("agent_focus_done", a.event("agent_focus").getString("req_id"))
            a.data("shell_snapshot_reply", a.event("shell_snapshot_request").getString("req_id"), "SCREEN")
            val req = a.event("agent_confirm").getString("req_id")
            if (confirm == null) a.data("agent_abort") else a.data("agent_confirm_reply", req, confirm)
        }
        run(false)
        assertTrue(a.event("agent_done").getBoolean("ok"))
        assertFalse(mark.exists())
        run(true)
        assertTrue(a.event("agent_done").getBoolean("ok"))
        assertTrue(mark.exists())
        assertTrue(a.obj("ai_session_last_assistant", s).getString("text").contains("a42"))
        val msgs = a.obj("ai_sessions_load").getJSONArray("sessions").getJSONObject(0).getJSONArray("messages")
        assertTrue(msgs.getJSONObject(0).getString("content").contains("SCREEN"))
        val total = (1..3 step 2).sumOf { msgs.getJSONObject(it).getJSONObject("usage").getInt("total_tokens") }
        assertEquals(total, a.obj("ai_token_usage", s).getInt("total_tokens"))
        run(null)
        assertEquals("已中止", a.event("agent_done").getString("error"))
    }

    @Test
    fun cloudBackup() {
        val a = App()
        assertEquals("未设置云端地址", a.err("cloud_backup_info"))
        val url = "http://127.0.0.1:8089/c${System.nanoTime()}/"
        a.settings("cloud_url" to url, "cloud_user" to "qx", "cloud_password" to "bad")
        assertTrue(a.err("cloud_backup_upload").contains("401"))
        val proxy = JSONObject().put("enabled", true).put("url", "http://127.0.0.1:8899")
        a.settings("cloud_url" to url, "cloud_user" to "qx", "cloud_password" to "qxpass", "proxy" to proxy)
        assertEquals("云端没有备份", a.err("cloud_backup_restore"))
        assertFalse(a.obj("cloud_backup_info").getBoolean("exists"))
        val id = a.host("u", "name", "cloud")
        a.data("cloud_backup_upload")
        assertTrue(File(SRV, "tp.log").readText().contains(url))
        assertTrue(a.obj("cloud_backup_info").getInt("size") > 0)
        a.data("hosts_delete", id)
        a.data("cloud_backup_restore")
        assertEquals(id, a.list("hosts_list").getJSONObject(0).getString("id"))
        a.data("hosts_delete", id)
        a.host("u", "name", "local")
        a.data("cloud_sync_start")
        assertEquals(2, a.event("cloud_sync").getInt("hosts"))
        assertEquals(2, a.list("hosts_list").length())
    }

    @Test
    fun keyboardClipboardToastInsetsLinks() {
        val a = App()
        val w = a.webView as TermWebView
        a.page.setImeMode("terminal")
        val ic = w.onCreateInputConnection(EditorInfo())!!
        ic.commitText("", 1)
        assertTrue(a.pump().isEmpty())
        ic.commitText("ls", 1)
        ic.deleteSurroundingText(1, 0)
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        ic.commitText("\t", 1)
        a.await("__onShellImeCommit", "ls")
        listOf("fw==", "DQ==", "CQ==").forEach { a.await("__onShellImeRaw", it) }
        a.page.setImeMode("normal")
        assertFalse(w.onCreateInputConnection(EditorInfo()) is BaseInputConnection)
        a.page.setWebViewLongClickable(false)
        assertFalse(w.isLongClickable)
        val t = Thread { a.page.clipboardSet("c") }.apply { start() }
        while (t.isAlive) a.pump()
        assertEquals("c", a.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        a.page.showToast("hi")
        assertTrue(a.page.showToast(" ").contains("true"))
        a.pump()
        assertEquals(1, ShadowToast.shownToastCount())
        val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
        ViewCompat.dispatchApplyWindowInsets(w.parent as View, bars.build())
        assertEquals(48, JSONObject(a.page.getSafeAreaInsets()).getJSONObject("data").getInt("bottom"))
        val client = shadowOf(w).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(w, "file:///x"))
        assertTrue(client.shouldOverrideUrlLoading(w, "https://example.org"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a.activity).nextStartedActivity.action)
    }
}
