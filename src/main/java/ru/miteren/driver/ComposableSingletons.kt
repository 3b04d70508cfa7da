/*
 * Holds ready-made composable lambdas, mostly fixed texts and icons, as fields of one object so
 * callers can pass the same instance into Compose slots on every composition. The root chain runs
 * materialTheme → stablePhoneFrame → driverApp: the theme sets primary, onPrimary and background
 * colours and draws stablePhoneFrame as its content, which hands driverApp to StablePhoneFrame,
 * which in turn draws DriverApp. The remaining fields are independent of each other. Their
 * receiver types (none, RowScope or ColumnScope) decide which slot each one fits, such as a button
 * body or a column body.
 */
package ru.miteren.driver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.CurrencyRuble
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lambdas composables sin estado usadas desde MainActivity.
 */
internal object ComposableSingletons {
  /**
   * driverApp is declared below but is only read when this lambda runs, after the object has
   * finished initialising, so the declaration order causes no null read.
   */
  val stablePhoneFrame: @Composable () -> Unit = { StablePhoneFrame(driverApp) }

  val driverApp: @Composable () -> Unit = { DriverApp() }

  /**
   * Yellow, Ink and Bg are package-level values, so changing them recolours every field that uses
   * them, not just the theme.
   */
  val materialTheme: @Composable () -> Unit = {
    MaterialTheme(
      colorScheme = lightColorScheme(primary = Yellow, onPrimary = Ink, background = Bg),
      content = stablePhoneFrame,
    )
  }

  /**
   * Draws nothing; fills a slot that requires a lambda but should stay empty.
   */
  val emptyContent: @Composable () -> Unit = {}

  /**
   * Same text as appNameText but larger, heavier and with wider padding; editing one leaves the
   * other unchanged.
   */
  val titleText: @Composable () -> Unit = {
    Text(
      text = "Fleet Go",
      modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
      color = Ink,
      fontSize = 25.sp,
      fontWeight = FontWeight.Black,
    )
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it; the
   * same holds for every icon here.
   */
  val arrowIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.KeyboardArrowRight,
      null,
      tint = Color(0xFF6D6680),
    )
  }

  val phoneLabel: @Composable () -> Unit = { Text("Телефон") }

  val passwordLabel: @Composable () -> Unit = { Text("Пароль") }

  /**
   * Shows fixed text rather than a value read from state.
   */
  val mileageValue: @Composable () -> Unit = { Text("125430") }

  val mileageLabel: @Composable () -> Unit = { Text("Пробег, км") }

  val chevronIcon: @Composable () -> Unit = { Icon(Icons.Default.ChevronRight, null, tint = Color.Gray) }

  val offerTermsLabel: @Composable () -> Unit = { Text("Условия оферты") }

  /**
   * The RowScope receiver lets this be passed directly as the content of a Row-based slot such as
   * a button body.
   */
  val okButtonText: @Composable RowScope.() -> Unit = { Text("Понятно") }

  /**
   * Same text as mileageLabel but a separate field, so the two labels can be changed
   * independently.
   */
  val endMileageLabel: @Composable () -> Unit = { Text("Пробег, км") }

  val pinLabel: @Composable () -> Unit = { Text("PIN") }

  val appNameText: @Composable () -> Unit = {
    Text(
      text = "Fleet Go",
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
      color = Ink,
      fontWeight = FontWeight.Bold,
    )
  }

  val confirmCloseShiftButtonContent: @Composable RowScope.() -> Unit = {
    Text("Подтвердить и закрыть смену", fontWeight = FontWeight.Bold)
  }

  /**
   * Padding is applied before size, so the padding sits outside the icon: 28dp plus 13dp on each
   * side gives a 54dp footprint.
   */
  val dateRangeIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.DateRange,
      null,
      modifier = Modifier.padding(13.dp).size(28.dp),
      tint = Ink,
    )
  }

  /**
   * The 6dp spacer keeps the icon and text from touching inside the row.
   */
  val downloadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Download, null)
    Spacer(Modifier.width(6.dp))
    Text("Скачать", fontWeight = FontWeight.SemiBold)
  }

  /**
   * This red also appears in logoutButtonContent and closeShiftButtonContent; changing it here
   * leaves the other destructive actions unchanged.
   */
  val closeTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = Color(0xFFC43D3D), fontWeight = FontWeight.Bold)
  }

  /**
   * Uses a ColumnScope receiver so it fits a column body, but it draws a single full-width Row.
   */
  val notificationsRow: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(18.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Default.Notifications, null, tint = Accent)
      Spacer(Modifier.width(13.dp))
      // weight(1f) resolves against the inner Row and gives this column all leftover width,
      // pushing the trailing chevron to the right edge.
      Column(Modifier.weight(1f)) {
        Text("Уведомления", fontWeight = FontWeight.Bold)
        Text("Открыть настройки уведомлений", color = Color.Gray, fontSize = 13.sp)
      }
      Icon(Icons.Default.ChevronRight, null, tint = Color.Gray)
    }
  }

  /**
   * This Row has no fillMaxWidth, so it is only as wide as its content and the parent's
   * constraints allow.
   */
  val costInfoRow: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Default.Info, null, modifier = Modifier.size(22.dp), tint = Accent)
      Spacer(Modifier.width(12.dp))
      // Long text wraps inside the row; a 19sp line height on 14sp text spaces out the wrapped
      // lines.
      Text(
        text = "Стоимость и доступные периоды устанавливаются администратором",
        color = Color(0xFF5F5870),
        fontSize = 14.sp,
        lineHeight = 19.sp,
      )
    }
  }

  /**
   * The RowScope receiver fits this into a row-shaped slot, where it is styled in Accent like a
   * link.
   */
  val offerTermsLink: @Composable RowScope.() -> Unit = {
    Text(
      text = "условия оферты",
      color = Accent,
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  val backIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, null, tint = Ink) }

  /**
   * This colour is repeated as a literal rather than shared with the other red actions.
   */
  val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Logout, null, tint = Color(0xFFC43D3D))
    Spacer(Modifier.width(8.dp))
    Text("Выйти из аккаунта", color = Color(0xFFC43D3D))
  }

  val descriptionIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Description,
      null,
      modifier = Modifier.padding(12.dp),
      tint = Accent,
    )
  }

  val startRouteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, null)
    Spacer(Modifier.width(8.dp))
    Text("Запустить путевой лист", fontWeight = FontWeight.Bold)
  }

  val rubleIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.CurrencyRuble,
      null,
      modifier = Modifier.padding(8.dp),
      tint = Ink,
    )
  }

  val closeShiftButtonContent: @Composable RowScope.() -> Unit = {
    Text("Закрыть смену", color = Color(0xFFC43D3D), fontWeight = FontWeight.Bold)
  }

  val saveSignatureButtonContent: @Composable RowScope.() -> Unit = {
    Text("Сохранить подпись", fontWeight = FontWeight.Bold)
  }

  val clearButtonText: @Composable RowScope.() -> Unit = { Text("Очистить") }

  /**
   * Padding before size gives 38dp plus 19dp on each side, a 76dp footprint, larger than
   * cardPersonIcon's 54dp.
   */
  val personIconLarge: @Composable () -> Unit = {
    Icon(
      Icons.Default.Person,
      null,
      modifier = Modifier.padding(19.dp).size(38.dp),
      tint = Ink,
    )
  }

  /**
   * Has no tint, so the icon takes its colour from the surrounding content colour.
   */
  val personIconSmall: @Composable () -> Unit = { Icon(Icons.Default.Person, null) }

  val plainBackIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, null) }

  /**
   * The ColumnScope receiver is never used; it only makes the lambda's type match a column slot.
   */
  val cardPersonIcon: @Composable ColumnScope.() -> Unit = {
    Icon(
      Icons.Default.Person,
      null,
      modifier = Modifier.padding(14.dp).size(26.dp),
      tint = Ink,
    )
  }

  /**
   * Icons and labels are kept as separate fields so a caller can pair any icon with any label.
   */
  val homeLabel: @Composable () -> Unit = { Text("Главная") }

  val creditCardIcon: @Composable () -> Unit = { Icon(Icons.Default.CreditCard, null) }

  val homeIcon: @Composable () -> Unit = { Icon(Icons.Default.Home, null) }

  val subscriptionLabel: @Composable () -> Unit = { Text("Подписка") }

  val profileLabel: @Composable () -> Unit = { Text("Профиль") }
}
