/*
 * Requests the notification permission when created, where a runtime grant exists, then starts a
 * single background poll through the shared AdminNotifier instance using the application context.
 */
package app.notifications

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle

/** The launcher activity: asks for the notification permission and polls the panel once. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Below API 33 the permission is not requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // The poll does blocking network I/O, so it runs off the main thread.
        Thread { AdminNotifier.instance.checkForNewNotifications(applicationContext) }.start()
    }
}
