/*
 * Runs the real launch path once against a live panel. It seeds the preferences the notifier reads
 * from system properties, grants the permission, starts MainActivity and waits for its poll
 * thread. It can then post an update notification, and it prints every active notification with
 * its channel, tag, id, title, text and tap action, followed by the stored last id.
 */
package app.notifications

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: launches the app under Robolectric against a running panel.
 * Run with: mvn -q test -Dtest=AdminStart -Dpanel.url=... -Dpanel.token=... [-Dlast.id=N]
 * [-Dupdate.version=V -Dupdate.notes=TEXT]. Surefire's default run does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
class AdminStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // What the app's Flutter side would have stored.
        prefs.edit()
            .putString("flutter.admin_panel_base_url", System.getProperty("panel.url", ""))
            .putString("flutter.admin_api_token", System.getProperty("panel.token", ""))
            .putLong("flutter.admin_notif_last_id", System.getProperty("last.id", "0").toLong())
            .apply()
        // The user taps Allow on the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // Recording the threads alive before launch lets the set difference afterward isolate
        // those onCreate started; only non-daemon ones are joined, each for at most 40 s.
        val before = Thread.getAllStackTraces().keys
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The poll runs on a thread of its own: wait for it, bounded.
        (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach { it.join(40_000) }

        // Posted only when update.version is set, with 1 as the last argument.
        System.getProperty("update.version")?.let {
            AdminNotifier.showUpdateNotification(app, it, System.getProperty("update.notes", ""), 1)
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Sorted by post time so the output follows the order in which notifications were posted.
        for (posted in manager.activeNotifications.sortedBy { it.postTime }) {
            val n = posted.notification
            val action = shadowOf(n.contentIntent).savedIntent.getStringExtra("admin_launch_action")
            println("[${n.channelId}] tag=${posted.tag} id=${posted.id} " +
                "\"${n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)}\" / " +
                "\"${n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)}\" -> $action")
        }
        println("stored last id: ${prefs.getLong("flutter.admin_notif_last_id", 0)}")
    }
}
