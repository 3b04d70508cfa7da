/*
 * start is synchronized, so tests calling it together launch at most one stub, and it returns only
 * once the stub's log endpoint answers 200.
 */
package ru.miteren.driver

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts stubs/DriverStub.java in its own JVM, unless something already answers on 443, and stops
 * it when the test JVM exits.
 */
object StubServer {
    private var process: Process? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (answers()) return
        // The process from an earlier start is reused, so no second JVM is launched while the
        // first is still coming up.
        val stub = process ?: ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/DriverStub.java", "target/stub/stub.p12"
        ).redirectErrorStream(true).redirectOutput(File("target/stub/stub.log")).start().also {
            process = it
            Runtime.getRuntime().addShutdownHook(Thread { it.destroy() })
        }
        val until = System.currentTimeMillis() + 60_000
        while (!answers()) {
            // Fails early if the stub process has died, or after 60 s.
            check(stub.isAlive && System.currentTimeMillis() < until) { "The stub did not start: see target/stub/stub.log" }
            Thread.sleep(200)
        }
    }

    /**
     * Only a 200 counts; refused connections, TLS errors and timeouts all give false.
     */
    private fun answers(): Boolean = try {
        val connection = URL("https://api.driver-app.example/api/v1/driver/app-log").openConnection() as HttpURLConnection
        connection.connectTimeout = 1000
        connection.readTimeout = 5000
        try { connection.responseCode == 200 } finally { connection.disconnect() }
    } catch (e: Exception) {
        false
    }
}
