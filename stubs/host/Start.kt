// Stand-in for Android as the app's host: Robolectric starts the app as a phone would (App from the
// manifest, its launcher activity, the services that it asked for) against the chat server's
// stand-in, and prints what came up. Run it with the README's start command.
package host

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import chatserver.ChatServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pro.garrotor.chats.Cfg
import pro.garrotor.chats.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
  @Suppress("UNCHECKED_CAST")
  @Test fun start() {
    val server = ChatServer(mapOf("u1" to "Аня", "u2" to "Борис"), mapOf("dev-u1" to "u1", "dev-u2" to "u2")).start()
    val app = RuntimeEnvironment.getApplication()
    Cfg.prefs(app).edit().putString("base", server.url).putString("devToken", "dev-u1").apply()

    val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val launcher = app.packageManager.resolveActivity(main, 0)!!.activityInfo
    val window = Robolectric.buildActivity(Class.forName(launcher.name) as Class<Activity>,
      main.setClassName(app, launcher.name)).setup()

    val services = mutableListOf<ServiceController<*>>()
    while (true) {
      val i = shadowOf(app).nextStartedService ?: break
      services += Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i)
        .create().startCommand(0, services.size + 1)
    }
    val until = System.currentTimeMillis() + 10_000
    fun hello() = server.rings["u1"]?.firstOrNull()?.queueSize() == 0L   // written to the app's socket
    while (!hello() && System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()

    println("app: ${app.javaClass.name}, window: ${launcher.name}, services: ${services.joinToString { it.get().javaClass.simpleName }}")
    println("page: ${shadowOf(MainActivity.page).lastLoadedUrl}")
    println("channels: ${app.getSystemService(NotificationManager::class.java).notificationChannels.joinToString { it.id }}")
    println("ring link: " + if (hello()) "hello from the server (user u1)" else "no hello")

    services.forEach { it.destroy() }
    window.pause().stop().destroy()
    server.shutdown()
  }
}
