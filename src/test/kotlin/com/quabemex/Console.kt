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

/** The start: MainActivity in Robolectric; each line `method [json args]` is a page call; prints replies and scripts. */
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
        var ended = false
        var quiet = 0
        while (quiet < 60) {
            val js = app.pump()
            js.forEach { println("js> $it") }
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            ended = ended || line == "\u0000"
            quiet = if (ended && js.isEmpty()) quiet + 1 else 0
            if (line.isNullOrEmpty() || line == "\u0000") continue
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
