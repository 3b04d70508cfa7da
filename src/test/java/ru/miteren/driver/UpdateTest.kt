package ru.miteren.driver

import android.app.AlertDialog
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test fun offeredUpdateIsDownloadedVerifiedAndCommittedAndCorruptOneRefused() {
        StubServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val installer = activity.packageManager.packageInstaller
        val latest = SecureBridge.call("GET", "/api/v1/driver/app/latest?package=ru.miteren.driver&code=54", null, false, 5000, 5000).body
        val install = AppUpdate::class.java.getDeclaredMethod("install", JSONObject::class.java, AppUpdate.Progress::class.java)
        install.isAccessible = true
        assertEquals("Файл обновления повреждён при загрузке.",
            install.invoke(null, JSONObject(latest.toString()).put("sha256", "0".repeat(64)), AppUpdate.Progress { _, _ -> }))
        assertTrue(installer.allSessions.isEmpty())

        val dialog = await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            ShadowAlertDialog.getLatestAlertDialog()
        }
        assertEquals("Доступна новая версия", shadowOf(dialog).title)
        val update = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        update.performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        update.performClick()
        await { texts(dialog.window!!.decorView).firstOrNull { it.startsWith("Подтвердите установку") } }

        shadowOf(installer).setSessionFails(installer.allSessions.single().sessionId)
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Не удалось установить обновление." } }
    }
}
