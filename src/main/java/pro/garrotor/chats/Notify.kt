/*
 * Posts one notification per chat slot and cancels it again when the chat is read elsewhere.
 * message builds a tap intent that opens that chat in MainActivity and posts under id 2000 plus
 * the chat id modulo 1000. clearChat cancels the same computed id, so both methods must keep the
 * formula in step.
 */
package pro.garrotor.chats

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Нотификации сообщений, когда приложение не на экране. */
object Notify {
    fun message(c: Context, chat: Long, title: String, body: String) {
        // Nothing is shown while the app is visible, and chat 0, which callers pass when the id is
        // missing, is dropped.
        if (App.visible || chat == 0L) return
        val open = Intent(c, MainActivity::class.java).setAction(MainActivity.OPEN_CHAT)
            .putExtra("chat", chat).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // A per-chat request code keeps the PendingIntents of different chats apart; for example,
        // chat 123456 gets request code 23456, and FLAG_UPDATE_CURRENT refreshes its extras.
        val pi = PendingIntent.getActivity(c, (chat % 100000).toInt(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(c, "msgs")
        else @Suppress("DEPRECATION") Notification.Builder(c).setDefaults(Notification.DEFAULT_ALL)
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
            .setContentText(body.take(200))
            .setStyle(Notification.BigTextStyle().bigText(body.take(800)))
            .setContentIntent(pi).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
            .setColor(0xFF22D3EE.toInt()).setGroup("msg$chat")
        // Chat 123456 posts as id 2456, so a newer message replaces that chat's earlier
        // notification; posting failures are ignored.
        try { c.getSystemService(NotificationManager::class.java).notify((chat % 1000).toInt() + 2000, b.build()) }
        catch (_: Exception) {}
    }

    fun clearChat(c: Context, chat: Long) {
        try { c.getSystemService(NotificationManager::class.java).cancel((chat % 1000).toInt() + 2000) }
        catch (_: Exception) {}
    }
}
