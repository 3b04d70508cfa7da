/*
 * Runs the whole driver UI from one composable, DriverApp, which keeps every screen's state in
 * remembered holders and switches on screen.value. Splash checks for a saved session and asks for
 * the PIN, or hands over to Login. Login and PIN entry both set checkingWaybill, which triggers a
 * pending-debit confirmation and a lookup for an open waybill. From Home the driver can start a
 * waybill, view it, close the shift, or go to the subscription and profile tabs. Session data is
 * kept in the "taxichi_pro_session" preferences, with the driver JSON under app_data. Network
 * helpers run on the IO dispatcher and get the state holders passed in directly.
 */
package ru.miteren.driver

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.miteren.driver.ComposableSingletons as CS

val Yellow = Color(0xFFFFD21C)
val Ink = Color(0xFF20242A)
val Bg = Color(0xFFF5F6F7)
val Accent = Color(0xFF39434F)

/**
 * One shared full-width modifier; chaining padding or height onto it builds a new modifier and
 * leaves W itself unchanged.
 */
private val W = Modifier.fillMaxWidth()

@Composable
fun StablePhoneFrame(content: @Composable () -> Unit) {
    // On wide screens the content is capped at 480dp and centred at the top, and the background
    // fills the rest.
    Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = 480.dp).fillMaxSize()) { content() }
    }
}

@Composable
fun DriverApp() {
    val context = LocalContext.current
    // The same preferences file that CallActivity reads app_data from.
    val prefs = remember { context.getSharedPreferences("taxichi_pro_session", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Splash is the entry point that decides between the PIN prompt and Login.
    val screen = state(Screen.Splash)
    val appData = state(JSONObject())
    // Kept across activity recreation (WaybillPersistence.close recreates it), not across launches.
    val sessionPin = rememberSaveable { mutableStateOf("") }
    // Saveable like sessionPin, so after a recreation Splash's effect goes straight to Home
    // without asking for the PIN again.
    val authenticatedThisLaunch = rememberSaveable { mutableStateOf(false) }
    val loginBusy = state(false)
    val loginError = state("")
    val supportPhone = state("")
    val checkingWaybill = state(false)
    val active = state(false)
    val remoteWaybillId = state("")
    val waybill = state<JSONObject?>(null)
    val startOdo = state("")
    val endOdo = state("")
    // When non-null, this replaces the expiry-based state on the Subscription screen;
    // appDataRefresh receives it.
    val subscriptionOverride = state<SubscriptionUiState?>(null)
    // Set before the payment activity starts, or when the app stops while on Subscription; the
    // next ON_RESUME clears it and refreshes the data.
    val paymentOpened = state(false)
    // The screen that Signature returns to, either Profile or Start, set by whichever one opened
    // it.
    val signatureBack = state(Screen.Profile)
    // Any non-empty text is shown in the dialog at the end of DriverApp; dismissing it resets the
    // text to empty.
    val notice = state("")
    // Reads the preferences on every call, so a phone stored after login is picked up without
    // recomposition.
    val phone = { prefs.getString("driver_phone", "").orEmpty() }
    // Updates the in-memory data and persists it with apply, an asynchronous write; Splash
    // restores appData from this key.
    val setData = { data: JSONObject ->
        appData.value = data
        prefs.edit().putString("app_data", data.toString()).apply()
    }

    LaunchedEffect(screen.value) { SupportButton.screen(screen.value) }
    LaunchedEffect(appData.value) {
        // Skips the initial empty JSONObject; each new data object assigned reschedules the
        // reminder.
        if (appData.value.length() > 0) SubscriptionReminder.schedule(context, appData.value)
    }
    // checkingWaybill works as a trigger: the effect restarts on every change and does nothing
    // when the flag turns false.
    LaunchedEffect(checkingWaybill.value) {
        if (!checkingWaybill.value) return@LaunchedEffect
        // The pending key is removed only when debitConfirmation returns data, so a failed
        // confirmation is tried again at the next check.
        val pending = prefs.getString("pending_balance_debit", "").orEmpty()
        if (pending.isNotEmpty()) {
            withContext(IO) { debitConfirmation(phone(), pending, sessionPin, prefs, appData) }?.let {
                setData(it)
                prefs.edit().remove("pending_balance_debit").apply()
            }
        }
        // The flag is cleared before routing, so Home swaps its spinner for buttons; when there is
        // no open waybill, active keeps its previous value.
        val open = withContext(IO) { openWaybillFetch(phone()) }.waybill
        checkingWaybill.value = false
        if (open != null) {
            remoteWaybillId.value = open.optString("id")
            waybill.value = open
            active.value = true
            screen.value = Screen.Waybill
        }
    }
    // A payment screen or the checkout link covers the activity; coming back refreshes the data.
    val lifecycle = (context as LifecycleOwner).lifecycle
    // The observer is keyed on the lifecycle and removed on dispose, so a recomposition doesn't
    // register a second one.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && screen.value == Screen.Subscription) paymentOpened.value = true
            if (event == Lifecycle.Event.ON_RESUME && paymentOpened.value) {
                paymentOpened.value = false
                scope.launch { appDataRefresh(phone(), prefs, appData, subscriptionOverride) }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The bottom bar appears only on the three tab screens; every other screen has its own back or
    // cancel control.
    val tabs = screen.value == Screen.Home || screen.value == Screen.Subscription || screen.value == Screen.Profile
    Scaffold(containerColor = Bg, bottomBar = {
        if (tabs) NavigationBar {
            NavigationBarItem(screen.value == Screen.Home, { screen.value = Screen.Home }, CS.homeIcon, label = CS.homeLabel)
            NavigationBarItem(screen.value == Screen.Subscription, { screen.value = Screen.Subscription }, CS.creditCardIcon, label = CS.subscriptionLabel)
            NavigationBarItem(screen.value == Screen.Profile, { screen.value = Screen.Profile }, CS.personIconSmall, label = CS.profileLabel)
        }
    }) { padding ->
        Box(Modifier.padding(padding)) {
            when (screen.value) {
                Screen.Splash -> {
                    // Remembered once per entry into Splash: a saved session needs the logged_in
                    // flag, a phone, a stored PIN verifier and a non-empty bridge token together,
                    // and any missing part sends the driver to Login.
                    val saved = remember {
                        prefs.getBoolean("logged_in", false) && phone().isNotEmpty() &&
                            prefs.getString("driver_pin", "").orEmpty().isNotEmpty() && SecureBridge.token().isNotEmpty()
                    }
                    LaunchedEffect(Unit) {
                        if (!saved) {
                            screen.value = Screen.Login
                            return@LaunchedEffect
                        }
                        appData.value = JSONObject(prefs.getString("app_data", null) ?: "{}")
                        supportPhone.value = appData.value.optString("supportPhone")
                        // True only after a recreation in this launch; the first entry waits for
                        // the PIN below.
                        if (authenticatedThisLaunch.value) {
                            checkingWaybill.value = true
                            screen.value = Screen.Home
                        }
                    }
                    // Remembered inside this branch, so the typed PIN and its error are dropped
                    // once Splash leaves composition.
                    val pin = state("")
                    val pinError = state("")
                    Column(Modifier.padding(16.dp)) {
                        CS.titleText()
                        // When no PIN prompt is needed, the spinner shows until the effect above
                        // moves to another screen.
                        if (saved && !authenticatedThisLaunch.value) {
                            OutlinedTextField(pin.value, { pin.value = it }, W, label = CS.pinLabel,
                                visualTransformation = PasswordVisualTransformation(), singleLine = true)
                            if (pinError.value.isNotEmpty()) Text(pinError.value, color = Color(0xFFC43D3D))
                            Button({
                                // The entered PIN is turned into a verifier and compared with the
                                // stored driver_pin; sessionPin keeps the verifier, not the typed
                                // digits.
                                val verifier = SecureBridge.pinVerifier(pin.value)
                                if (verifier != prefs.getString("driver_pin", "")) {
                                    pinError.value = "Неверный PIN"
                                } else {
                                    sessionPin.value = verifier
                                    authenticatedThisLaunch.value = true
                                    checkingWaybill.value = true
                                    screen.value = Screen.Home
                                    // The profile reloads after the screen has already switched; a
                                    // null result keeps the stored data.
                                    scope.launch { withContext(IO) { loadDriverProfileOrNull(phone(), prefs) }?.let(setData) }
                                }
                            }, W.padding(top = 12.dp)) { Text("Войти") }
                        } else {
                            CircularProgressIndicator()
                        }
                    }
                }
                Screen.Login -> {
                    // The typed fields are local to this branch, while loginBusy and loginError
                    // live at the top so submitLogin can update them.
                    val loginPhone = state("")
                    val pass = state("")
                    Column(Modifier.padding(16.dp)) {
                        CS.titleText()
                        OutlinedTextField(loginPhone.value, { loginPhone.value = it }, W, label = CS.phoneLabel,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
                        OutlinedTextField(pass.value, { pass.value = it }, W, label = CS.passwordLabel,
                            visualTransformation = PasswordVisualTransformation(), singleLine = true)
                        if (loginError.value.isNotEmpty()) Text(loginError.value, color = Color(0xFFC43D3D))
                        Button({
                            // loginBusy disables the button until submitLogin clears it, which
                            // blocks duplicate submissions.
                            loginBusy.value = true
                            loginError.value = ""
                            scope.launch {
                                // Only the phone is trimmed; the password is sent exactly as
                                // typed.
                                submitLogin(loginPhone.value.trim(), pass.value, prefs, loginBusy, authenticatedThisLaunch, sessionPin,
                                    appData, supportPhone, checkingWaybill, screen, loginError)
                            }
                        }, W.padding(top = 12.dp), enabled = !loginBusy.value) { Text("Войти") }
                    }
                }
                Screen.Home -> {
                    // Holds the current pull distance; the bar shows pull / 120, so a pull of 60
                    // shows half.
                    val pull = remember { mutableFloatStateOf(0f) }
                    // refreshAppData throws when the profile can't be fetched; the data on screen stays.
                    val handler = remember { PullToRefreshHandler({ scope.launch { runCatching { refreshAppData(prefs, context, appData) } } }, pull) }
                    Column(Modifier.fillMaxSize().pointerInput(Unit, handler).padding(16.dp)) {
                        if (pull.floatValue > 0f) LinearProgressIndicator({ pull.floatValue / 120f }, W)
                        CS.appNameText()
                        Title(appData.value.optString("name"))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CS.rubleIcon()
                            // A missing balance shows as 0.0; BigDecimal.valueOf goes through the
                            // double's shortest string form, so 1250.5 stays 1250.5.
                            Text("Баланс: " + SubscriptionPresentation.money(BigDecimal.valueOf(appData.value.optDouble("balance", 0.0))))
                        }
                        // The spinner shows while the waybill check runs; after it, the driver
                        // gets either the open waybill or a way to start one.
                        if (checkingWaybill.value) {
                            CircularProgressIndicator()
                        } else if (active.value) {
                            Button({ screen.value = Screen.Waybill }, W) { Text("Открыть ЭПЛ") }
                        } else {
                            Text("Нет открытого путевого листа")
                            Button({ screen.value = Screen.Start }, W) { Text("Новый путевой лист") }
                        }
                    }
                }
                Screen.Subscription -> {
                    // When handles is false the park pays, and the screen only explains that and
                    // shows the public offer.
                    if (SubscriptionPresentation.handles(appData.value)) {
                        val sub = appData.value.optJSONObject("subscription") ?: JSONObject()
                        // An override wins; otherwise an expiry equal to or before now counts as
                        // PAYMENT_REQUIRED.
                        val ui = subscriptionOverride.value
                            ?: if (SubscriptionPresentation.expiry(sub) > System.currentTimeMillis()) SubscriptionUiState.ACTIVE
                            else SubscriptionUiState.PAYMENT_REQUIRED
                        SubscriptionPresentation.render(appData.value, ui, { screen.value = Screen.Home }, { screen.value = Screen.Profile }, { days ->
                            paymentOpened.value = true
                            context.startActivity(Intent(context, SubscriptionPaymentActivity::class.java)
                                .putExtra("days", days).putExtra("receiptEmail", "").putExtra("subscription", sub.toString()))
                        }, currentComposer, 0)
                    } else {
                        val offer = state(false)
                        Column(Modifier.padding(16.dp)) {
                            Title("Подписка")
                            Text("Работу в приложении оплачивает ваш парк")
                            CS.costInfoRow()
                            TextButton({ offer.value = true }, content = CS.offerTermsLink)
                        }
                        if (offer.value) AlertDialog({ offer.value = false }, { TextButton({ offer.value = false }, content = CS.closeTextButtonContent) },
                            title = CS.offerTermsLabel,
                            text = { Text(appData.value.optJSONObject("subscription")?.optString("publicOfferText").orEmpty()) })
                    }
                }
                Screen.Profile -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CS.personIconLarge()
                        Column {
                            Text(appData.value.optString("name"), fontWeight = FontWeight.Bold)
                            Text(appData.value.optString("phone"))
                        }
                    }
                    NavRow("Автомобиль", CS.arrowIcon) { screen.value = Screen.Vehicle }
                    NavRow("Личные данные", CS.arrowIcon) { screen.value = Screen.Personal }
                    NavRow("Организация", CS.arrowIcon) { screen.value = Screen.Organization }
                    NavRow("Подпись", CS.chevronIcon) {
                        signatureBack.value = Screen.Profile
                        screen.value = Screen.Signature
                    }
                    Column(Modifier.clickable {
                        // Opens the system notification settings page for this app's own package.
                        context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
                    }, content = CS.notificationsRow)
                    if (supportPhone.value.isNotEmpty()) Text("Поддержка: " + supportPhone.value, Modifier.padding(vertical = 8.dp))
                    TextButton({
                        // Logout ends the bridge session and removes the login keys; driver_phone
                        // and signature stay in the preferences.
                        SecureBridge.sessionExpired()
                        prefs.edit().remove("logged_in").remove("driver_pin").remove("app_data").remove("driver_profile_id").apply()
                        authenticatedThisLaunch.value = false
                        sessionPin.value = ""
                        active.value = false
                        screen.value = Screen.Login
                    }, content = CS.logoutButtonContent)
                }
                Screen.Vehicle -> {
                    // Each detail screen reads a nested object and falls back to an empty one, so
                    // missing fields show as empty text.
                    val v = appData.value.optJSONObject("vehicle") ?: JSONObject()
                    Fields("Автомобиль", CS.backIcon, { screen.value = Screen.Profile }, null,
                        "Модель" to v.optString("model"), "Госномер" to v.optString("plate"),
                        "VIN" to v.optString("vin"), "Пробег, км" to v.optString("mileage"))
                }
                Screen.Personal -> {
                    val p = appData.value.optJSONObject("personal") ?: JSONObject()
                    Fields("Личные данные", CS.plainBackIcon, { screen.value = Screen.Profile }, CS.cardPersonIcon,
                        "ФИО" to appData.value.optString("name"), "Телефон" to appData.value.optString("phone"),
                        "Дата рождения" to p.optString("birthDate"), "Водительское удостоверение" to p.optString("license"),
                        "Действует до" to p.optString("licenseUntil"))
                }
                Screen.Organization -> {
                    val o = appData.value.optJSONObject("organization") ?: JSONObject()
                    Fields("Организация", CS.backIcon, { screen.value = Screen.Profile }, null,
                        "Название" to o.optString("name"), "ИНН" to o.optString("inn"), "Адрес" to o.optString("address"))
                }
                Screen.Signature -> {
                    // Points in order, with null ending a stroke; the handler fills the list, and
                    // it is remembered only while this screen is shown.
                    val points = remember { mutableStateListOf<Offset?>() }
                    val handler = remember { SignatureDragHandler(points) }
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton({ screen.value = signatureBack.value }, Modifier.semantics { contentDescription = "Назад" }, content = CS.backIcon)
                            Title("Подпись")
                        }
                        Canvas(W.height(220.dp).background(Color.White)
                            .semantics { contentDescription = "Поле подписи" }.pointerInput(Unit, handler)) {
                            var prev: Offset? = null
                            for (p in points) {
                                // A line is drawn only between two consecutive non-null points, so
                                // a null starts a new stroke and a single-point stroke draws
                                // nothing.
                                if (p != null && prev != null) drawLine(Ink, prev, p, 4f, StrokeCap.Round)
                                prev = p
                            }
                        }
                        OutlinedButton({ points.clear() }, W, content = CS.clearButtonText)
                        Button({
                            val sig = encodeSignature(points)
                            // Saved on the device first, so the signature stays even if every
                            // network step fails.
                            prefs.edit().putString("signature", sig).apply()
                            // With an open remote waybill the signature goes to the waybill,
                            // otherwise to the profile; either way the profile is then fetched
                            // again, and any exception turns the result into null.
                            val open = active.value && remoteWaybillId.value.isNotEmpty()
                            scope.launch {
                                val fresh = withContext(IO) {
                                    runCatching {
                                        if (open) signatureSync(sig, phone(), remoteWaybillId, prefs) else profileSignatureUpdate(phone(), sig, prefs)
                                        driverProfileRefetch(phone(), prefs)
                                    }.getOrNull()
                                }
                                if (fresh != null) setData(fresh)
                                Toast.makeText(context, if (fresh != null) "Подпись сохранена" else "Подпись сохранена на устройстве", Toast.LENGTH_SHORT).show()
                            }
                            // Navigation doesn't wait for the upload; the coroutine runs in
                            // DriverApp's scope, so it carries on after Signature leaves
                            // composition.
                            screen.value = signatureBack.value
                        }, W, enabled = points.isNotEmpty(), content = CS.saveSignatureButtonContent)
                    }
                }
                Screen.Start -> Column(Modifier.padding(16.dp)) {
                    Title("Новый путевой лист")
                    // Only digits are kept, so "12 345" becomes "12345".
                    OutlinedTextField(startOdo.value, { startOdo.value = it.filter(Char::isDigit) }, W,
                        label = CS.mileageLabel, placeholder = CS.mileageValue,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    // Read from the preferences on each recomposition; starting needs both a saved
                    // signature and a start mileage.
                    val signed = prefs.getString("signature", "").orEmpty().isNotBlank()
                    if (!signed) OutlinedButton({
                        signatureBack.value = Screen.Start
                        screen.value = Screen.Signature
                    }, W) { Text("Сначала поставьте подпись") }
                    Button({
                        // The previous id is cleared first so the check below only sees an id set
                        // by this creation.
                        active.value = true
                        remoteWaybillId.value = ""
                        screen.value = Screen.Generating
                        scope.launch(IO) {
                            startWaybillCreation(prefs, appData, startOdo, context, active, screen, remoteWaybillId, sessionPin)
                            // Moves to Waybill only when an id was set; otherwise the screen is
                            // left as startWaybillCreation has it.
                            withContext(Dispatchers.Main) { if (remoteWaybillId.value.isNotEmpty()) screen.value = Screen.Waybill }
                        }
                    }, W, enabled = signed && startOdo.value.isNotEmpty(), content = CS.startRouteButtonContent)
                    TextButton({ screen.value = Screen.Home }) { Text("Отмена") }
                }
                Screen.Generating -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Text("Формируем путевой лист…", Modifier.padding(16.dp))
                }
                Screen.Waybill -> {
                    // Runs again whenever the id changes; it reuses the bridge's remembered view
                    // when the ids match, and fetches the open waybill otherwise.
                    LaunchedEffect(remoteWaybillId.value) {
                        if (waybill.value?.optString("id") != remoteWaybillId.value) {
                            waybill.value = SecureBridge.view?.takeIf { it.optString("id") == remoteWaybillId.value }
                                ?: withContext(IO) { openWaybillFetch(phone()) }.waybill
                        }
                    }
                    val wb = waybill.value
                    // Without a waybill, or without an opening time, both values are 0, and the
                    // times show as dashes.
                    val openedAt = wb?.let { WaybillPersistence.openedAt(it) } ?: 0L
                    val endAt = if (openedAt > 0) openedAt + WaybillPersistence.LIFETIME else 0L
                    LaunchedEffect(endAt) {
                        if (endAt <= 0) return@LaunchedEffect
                        // Ticks, then sleeps until the next minute or the deadline, whichever
                        // comes first: with 90 seconds left it sleeps 60, then 30. The 1 ms floor
                        // keeps delay positive, and leaving Waybill cancels the loop.
                        while (System.currentTimeMillis() < endAt) {
                            waybillExpiryTick(endAt, remoteWaybillId)
                            delay(minOf(60_000L, endAt - System.currentTimeMillis()).coerceAtLeast(1L))
                        }
                        // On success the closure recreates the activity; a refusal leaves the screen as it is.
                        runCatching { finalizeWaybillEffect(remoteWaybillId) }
                    }
                    // A waybill opened before the signature was saved gets it now.
                    LaunchedEffect(wb) {
                        val sig = prefs.getString("signature", "").orEmpty()
                        if (wb != null && wb.optString("signature").isBlank() && sig.isNotBlank())
                            // Failures are ignored; the check runs again whenever a new waybill
                            // object arrives.
                            withContext(IO) { runCatching { remoteWaybillSignatureUpdate(sig, remoteWaybillId) } }
                    }
                    // Shows day.month.year and 24-hour time, formatted in the Russian locale.
                    val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))
                    Column(Modifier.padding(16.dp)) {
                        Title("Путевой лист № " + (wb?.optString("number") ?: ""))
                        if (wb == null) CircularProgressIndicator() else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CS.dateRangeIcon()
                                Column {
                                    Text("Начало: " + if (openedAt > 0) time.format(Date(openedAt)) else "—")
                                    Text("Окончание: " + if (endAt > 0) time.format(Date(endAt)) else "—")
                                }
                            }
                            // The waybill's own vehicle takes priority over the profile's.
                            val v = wb.optJSONObject("vehicle") ?: appData.value.optJSONObject("vehicle") ?: JSONObject()
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CS.descriptionIcon()
                                Column {
                                    Text(v.optString("model") + " " + v.optString("plate"))
                                    Text("Пробег на начало: " + wb.optString("startOdometer") + " км")
                                }
                            }
                        }
                        Button({
                            // The id is captured at click time; the saved path or error text comes
                            // back through the notice dialog.
                            val id = remoteWaybillId.value
                            scope.launch {
                                notice.value = withContext(IO) { downloadWaybill(context, id) }
                            }
                        }, W, enabled = wb != null, content = CS.downloadButtonContent)
                        OutlinedButton({ screen.value = Screen.Close }, W, content = CS.closeShiftButtonContent)
                        TextButton({ screen.value = Screen.Home }) { Text("На главную") }
                    }
                }
                Screen.Close -> Column(Modifier.padding(16.dp)) {
                    Title("Закрытие смены")
                    OutlinedTextField(endOdo.value, { endOdo.value = it.filter(Char::isDigit) }, W,
                        label = CS.endMileageLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    // Runs on IO and doesn't navigate; with endOdo empty the button stays
                    // disabled.
                    Button({ scope.launch(IO) { closeWaybillEffect(remoteWaybillId, endOdo) } }, W,
                        enabled = endOdo.value.isNotEmpty(), content = CS.confirmCloseShiftButtonContent)
                    TextButton({ screen.value = Screen.Waybill }) { Text("Отмена") }
                }
            }
        }
    }
    // Placed outside the Scaffold so the notice shows over whatever screen is active.
    if (notice.value.isNotEmpty()) AlertDialog({ notice.value = "" }, { TextButton({ notice.value = "" }, content = CS.okButtonText) },
        text = { Text(notice.value) })
}

@Composable
private fun <T> state(value: T) = remember { mutableStateOf(value) }

@Composable
private fun Title(text: String) = Text(text, fontSize = 20.sp, fontWeight = FontWeight.Bold)

@Composable
private fun NavRow(title: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // The whole row, not just the icon, is the click target; the title takes the free width and
    // pushes the icon to the end.
    Row(W.clickable(onClick = onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        icon()
    }
}

@Composable
private fun Fields(
    title: String,
    back: @Composable () -> Unit,
    onBack: () -> Unit,
    card: (@Composable ColumnScope.() -> Unit)?,
    vararg rows: Pair<String, String>,
) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, Modifier.semantics { contentDescription = "Назад" }, content = back)
            Title(title)
        }
        // The optional card is drawn between the header and the rows, inside this Column's scope.
        card?.invoke(this)
        for ((label, value) in rows) {
            Text(label, color = Color.Gray, fontSize = 13.sp)
            Text(value, Modifier.padding(bottom = 12.dp))
        }
    }
}

// Strokes as SVG path data: "M" starts a stroke, "L" continues it.
private fun encodeSignature(points: List<Offset?>): String = buildString {
    // pen tells whether the previous point belongs to the same stroke. Coordinates are truncated
    // to whole numbers, so (1.7,2.2),(3,4),null,(5,6) encodes as "M1,2L3,4M5,6".
    var pen = false
    for (p in points) {
        if (p == null) {
            pen = false
            continue
        }
        append(if (pen) "L" else "M").append(p.x.toInt()).append(',').append(p.y.toInt())
        pen = true
    }
}

/**
 * Returns the text for the notice dialog; any exception gives the generic failure message.
 */
private fun downloadWaybill(context: Context, id: String): String = try {
    val reply = SecureBridge.call("GET", waybillPath(id) + "/document",
        null, true, 5000, 15000)
    if (!reply.ok()) {
        reply.message("Не удалось скачать путевой лист")
    } else {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files directory is used then.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        dir.mkdirs()
        // Wrapping fileName in File and taking its name keeps only the last path segment, so
        // "a/b.txt" is written as b.txt in dir.
        val file = File(dir, File(reply.body.optString("fileName", "waybill-$id.txt")).name)
        // Writes the body's content text in UTF-8, Kotlin's default, replacing any file already at
        // that path.
        file.writeText(reply.body.optString("content"))
        "Путевой лист сохранён: " + file.absolutePath
    }
} catch (e: Exception) {
    "Не удалось скачать путевой лист"
}
