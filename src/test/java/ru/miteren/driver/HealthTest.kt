/*
 * Checks that a call with no connection is kept on disk and later reaches the stub's event log,
 * while a call answered with 401 does not produce an event. Two identical failures give one saved
 * event, and the saved queue empties once the stub takes it.
 */
package ru.miteren.driver

import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    /**
     * Reads every logged event from the stub and keeps those whose extra.request is the method
     * followed by the full API URL of the given path.
     */
    private fun events(request: String) =
        JSONObject(URL("https://api.driverapp.example/api/v1/driver/app-log").readText()).getJSONArray("events")
            .let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
            .filter { it.getJSONObject("extra").optString("request") == "GET https://api.driver-app.example$request" }

    @Test fun failedCallIsKeptUntilServerTakesItOncePerMinute() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The directory of unsent events; its file count is the queue length.
        val saved = File(activity.filesDir, "driverapp-health")
        // the server is not up yet: the calls fail, the first becomes one event, and its send fails too
        repeat(2) { assertEquals(0, SecureBridge.call("GET", "/api/v1/driver/app/profile?profileId=p-1", null, true, 2000, 2000).code) }
        // Gives the background save time to finish before counting files.
        Thread.sleep(1000)
        assertEquals(1, saved.list()!!.size)

        StubServer.start()
        assertEquals(401, SecureBridge.call("GET", "/api/v1/driver/calls/incoming", null, true, 5000, 5000).code)
        AppHealth.flush()
        // The failed call arrives as exactly one event, its code of 0 marking that no connection
        // was made.
        val sent = await { events("/api/v1/driver/app/profile").takeIf { it.isNotEmpty() } }
        assertEquals(0, sent.single().getJSONObject("extra").getInt("code"))
        // After the send, no saved events remain.
        await { saved.list()?.takeIf { it.isEmpty() } }
        assertTrue(events("/api/v1/driver/calls/incoming").isEmpty())
    }
}
