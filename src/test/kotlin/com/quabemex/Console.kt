package com.quabemex

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** 启动：在 Robolectric 里运行 MainActivity，每行 `方法 [json 参数]` 当作页面调用，打印回复和事件脚本 */
@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        val app = App()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { lines.put(it) }
            lines.put("\u0000")
        }
        var quiet = 0L
        while (quiet < 3000) {
            app.pump().forEach { println("js> $it") }
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            if (line == null || line == "\u0000" || line.isEmpty()) {
                if (line == "\u0000" || quiet > 0) quiet += 50
                continue
            }
            quiet = 0
            val name = line.substringBefore(' ')
            val args = JSONArray(line.substringAfter(' ', "[]"))
            val m = app.page.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.length() }
            val reply = try {
                if (m != null) m.invoke(app.page, *Array(args.length()) { args.get(it) })
                else app.page.call(name, args.toString())
            } catch (e: Exception) {
                "错误：${e.cause ?: e}"
            }
            println("$name -> $reply")
        }
        app.controller.pause().stop().destroy()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val r = JUnitCore.runClasses(Console::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
