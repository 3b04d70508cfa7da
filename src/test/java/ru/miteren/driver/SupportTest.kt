package ru.miteren.driver

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @Test fun homeButtonCallsSupportAndQueuedIncomingCallOpensOnce() {
        StubServer.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val login = authenticateDriver("79000000001", "park123")
        activity.getSharedPreferences("taxichi_pro_session", Context.MODE_PRIVATE).edit()
            .putString("app_data", login.data.toString()).commit()
        SupportButton.screen(Screen.Home)
        shadowOf(Looper.getMainLooper()).idle()
        val button = activity.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag<TextView>(2138705922)
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        val call = Robolectric.buildActivity(CallActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue("+7 900 100-20-30" in texts(call.window.decorView))
        click(call.window.decorView, "Позвонить")
        assertEquals(Intent.ACTION_DIAL, shadowOf(call).nextStartedActivity.action)

        val queue = URL("https://api.driver-app.example/operator/calls").openConnection() as HttpURLConnection
        queue.requestMethod = "POST"
        queue.doOutput = true
        queue.outputStream.use { it.write(JSONObject().put("phone", "79000000001").toString().toByteArray()) }
        assertEquals(200, queue.responseCode)
        controller.windowFocusChanged(true)
        val incoming = await(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            shadowOf(activity).nextStartedActivity
        }
        val screen = Robolectric.buildActivity(CallActivity::class.java, incoming).setup().get()
        assertTrue("Входящий звонок из поддержки" in texts(screen.window.decorView))
        click(screen.window.decorView, "Отклонить")
        assertTrue(screen.isFinishing)
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); Thread.sleep(300) }
        assertNull(shadowOf(activity).nextStartedActivity)

        SupportButton.screen(Screen.Profile)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, button.visibility)
    }
}
