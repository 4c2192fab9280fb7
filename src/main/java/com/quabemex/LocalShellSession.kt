package com.quabemex

import android.content.Context
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The device's own shell: one `sh -i` process (no pty) per tab. */
object LocalShellSession {
    private val sessions = ConcurrentHashMap<String, Process>()

    fun spawn(context: Context, id: String, onData: (ByteArray) -> Unit, onExit: (Int?, String?) -> Unit) {
        close(id)
        val p = ProcessBuilder("sh", "-i").directory(context.filesDir).redirectErrorStream(true).start()
        sessions[id] = p
        thread(isDaemon = true) {
            val buf = ByteArray(8192)
            try {
                p.inputStream.use { input ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        onData(buf.copyOf(n))
                    }
                }
                onExit(p.waitFor(), null)
            } catch (e: Exception) {
                onExit(null, e.message ?: e.toString())
            } finally {
                sessions.remove(id, p)
            }
        }
    }

    fun send(id: String, data: ByteArray) {
        val out = (sessions[id] ?: throw IllegalStateException("本地 Shell 未启动")).outputStream
        out.write(data)
        out.flush()
    }

    fun close(id: String) {
        sessions.remove(id)?.destroy()
    }

    fun isAlive(id: String): Boolean = sessions[id]?.isAlive == true

    fun runCommand(context: Context, command: String, timeoutSec: Long): Map<String, Any> {
        val p = ProcessBuilder("sh", "-c", command).directory(context.filesDir).start()
        p.outputStream.close()
        val out = StringBuilder()
        val err = StringBuilder()
        fun drain(s: InputStream, sb: StringBuilder) = thread(isDaemon = true) {
            sb.append(s.bufferedReader().readText())
        }
        val readers = listOf(drain(p.inputStream, out), drain(p.errorStream, err))
        val done = p.waitFor(timeoutSec, TimeUnit.SECONDS)
        if (!done) p.destroyForcibly()
        readers.forEach { it.join(2000) }
        return mapOf(
            "exit_code" to (if (done) p.exitValue() else -1),
            "stdout" to out.toString(),
            "stderr" to err.toString(),
            "combined" to out.toString() + err.toString(),
            "timed_out" to !done,
        )
    }
}
