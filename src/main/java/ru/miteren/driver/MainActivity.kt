/*
 * On creation, initialises waybill persistence and starts the health, update and support helpers
 * before setting the Compose content, so all of them are in place before the first screen
 * composes.
 */
package ru.miteren.driver

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WaybillPersistence.init(this)
        AppHealth.start(this)
        AppUpdate.start(this)
        SupportButton.install(this)
        setContent(content = ComposableSingletons.materialTheme)
    }
}
