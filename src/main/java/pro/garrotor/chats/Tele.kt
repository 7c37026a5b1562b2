package pro.garrotor.chats

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import java.io.File

// Системная полоса звонка: self-managed PhoneAccount, который обслуживает CallHfpClientConnectionService.
object Tele {
  /** Текущее соединение (одно). */
  @Volatile var conn: CallConn? = null
  /** Аккаунт зарегистрирован и полоса в ходу. */
  @Volatile var enabled = false
  private var app: Context? = null

  // Зарегистрировать аккаунт (повторная регистрация его обновляет).
  private fun account(c: Context): PhoneAccountHandle {
    app = c.applicationContext
    val h = PhoneAccountHandle(ComponentName(c, CallHfpClientConnectionService::class.java), "chats")
    c.getSystemService(TelecomManager::class.java).registerPhoneAccount(
      PhoneAccount.builder(h, "GarroTor Чаты").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
    enabled = barOn(c)
    return h
  }

  private fun extras(info: CallInfo): Bundle = info.put(Intent()).extras ?: Bundle()

  // Входящий через систему; false — система отказала или бросила исключение.
  // Отказ после приёма придёт в onCreateIncomingConnectionFailed.
  fun incoming(c: Context, info: CallInfo): Boolean = try {
    c.getSystemService(TelecomManager::class.java).addNewIncomingCall(account(c),
      Bundle().apply { putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras(info)) })
    true
  } catch (e: Exception) { Diag.log(c, "Telecom: входящий не принят: ${e.message}"); false }

  // Идущий звонок страницы — на полосу (система вызовет onCreateOutgoingConnection).
  fun outgoing(c: Context, info: CallInfo) {
    try {
      val h = account(c)
      c.getSystemService(TelecomManager::class.java).placeCall(Uri.fromParts("sip", info.id, null), Bundle().apply {
        putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h)
        putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras(info))
      })
    } catch (e: Exception) { Diag.log(c, "Telecom: идущий не принят: ${e.message}") }
  }

  // Звонок, который ещё звонит (для этого id; пустой — любой), — пропущен.
  fun ringEnd(c: Context, id: String) {
    val k = conn ?: return
    if (k.state != Connection.STATE_RINGING || (id.isNotEmpty() && k.info.id != id)) return
    conn = null
    CallMedia.ringSound(c, false)
    k.setDisconnected(DisconnectCause(DisconnectCause.MISSED)); k.destroy()
  }

  /** Держать отвеченный звонок на полосе (настройка callBar). */
  fun barOn(c: Context) = Cfg.prefs(c).getBoolean("callBar", true)

  // Убрать соединение с полосы, не завершая звонок.
  fun dropFromBar(c: Context) {
    val k = conn ?: return
    conn = null
    enabled = false
    k.setDisconnected(DisconnectCause(DisconnectCause.LOCAL)); k.destroy()
  }

  // Аватарка для полосы: первая буква на синем круге, как на экране входящего; файл в кэше.
  fun picture(name: String): String? = try {
    val c = app!!
    val s = 192
    val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
    val cv = Canvas(bmp)
    GradientDrawable().apply { shape = GradientDrawable.OVAL; setBounds(0, 0, s, s)
      colors = intArrayOf(Color.parseColor("#2F7BFF"), Color.parseColor("#22D3EE")) }.draw(cv)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = s * 0.45f
      typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    cv.drawText(name.trim().take(1).uppercase(), s / 2f, s / 2f - (p.descent() + p.ascent()) / 2, p)
    val f = File(File(c.cacheDir, "avatars").apply { mkdirs() }, "${name.hashCode().toUInt()}.png")
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    Uri.fromFile(f).toString()
  } catch (_: Exception) { null }
}
