/*
 * Polls an admin panel's notification feed over HTTP, using a base URL and bearer token read from
 * the Flutter shared_preferences store, and posts the new entries as Android notifications.
 * checkForNewNotifications reads the settings and the last seen id, then calls fetchNotifications.
 * It keeps entries newer than that id, sorts them with NotificationComparator and drops ids in the
 * pushed set. The rest go to showNotifications, and the stored last id moves forward.
 * showNotifications maps each entry's type to an action extra through buildLaunchIntent and adds a
 * group summary for batches. showUpdateNotification is a separate path that posts app-update
 * notices on their own channel.
 */
package app.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class AdminNotifier {
    /**
     * Polls the admin panel for notifications newer than the stored last id and
     * shows the ones not yet pushed. Returns false when the panel URL or token is missing.
     */
    @Synchronized
    fun checkForNewNotifications(context: Context): Boolean {
        // The file name and the "flutter." key prefix are those of the Flutter shared_preferences
        // plugin, so this code shares its values with the Flutter side of the app.
        val prefs = context.applicationContext
            .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Trailing slashes are stripped so that joining with "/api/v1/..." in fetchNotifications
        // does not produce a double slash.
        val baseUrl = prefs.getString("flutter.admin_panel_base_url", null)?.trimEnd('/')
        val token = prefs.getString("flutter.admin_api_token", null)
        // False means only that settings are missing. Every later path returns true, including a
        // failed fetch.
        if (baseUrl.isNullOrEmpty() || token.isNullOrEmpty()) return false

        // Flutter may have stored the id as Long, Int or String
        val lastId = when (val raw = prefs.all["flutter.admin_notif_last_id"]) {
            is Long -> raw
            is Int -> raw.toLong()
            is String -> raw.toLongOrNull() ?: 0L
            else -> 0L
        }

        // A null response (a network error, a non-2xx status or bad JSON) leaves the stored id
        // unchanged, so the next poll asks again from the same lastId.
        val response = fetchNotifications(baseUrl, token, lastId) ?: return true
        val latestId = response.optLong("latest_id", 0L)

        // First run: only remember where the feed currently stands
        if (lastId <= 0L) {
            // The "new" entries are ignored on this pass. If latest_id is also 0, nothing is
            // stored, and the next call is treated as a first run again.
            if (latestId > 0L) {
                prefs.edit().putLong("flutter.admin_notif_last_id", latestId).apply()
            }
            return true
        }

        val array: JSONArray? = response.optJSONArray("new")
        val fresh = ArrayList<JSONObject>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i)
                // Only ids strictly above lastId pass. An entry without an id reads as 0 and is
                // dropped, and non-object elements are skipped.
                if (obj != null && obj.optLong("id") > lastId) {
                    fresh.add(obj)
                }
            }
        }
        // Ascending id order means notifications are posted oldest first, and takeLast in
        // showNotifications picks the newest.
        fresh.sortWith(NotificationComparator())

        // The pushed set is only read here and is never written by this class.
        val pushed = loadPushedIds(prefs)
        val unpushed = fresh.filterTo(ArrayList()) { it.optLong("id") !in pushed }
        if (unpushed.isNotEmpty()) {
            showNotifications(context, unpushed)
        }

        val maxId = fresh.maxOfOrNull { it.optLong("id") }
        // The stored id only moves forward. For example, with lastId 10, latest_id 12 and fresh
        // ids 11 and 13, it becomes 13. With latest_id 8 and no fresh entries, it stays at 10.
        val newLastId = maxOf(latestId, maxId ?: 0L)
        if (newLastId > lastId) {
            prefs.edit().putLong("flutter.admin_notif_last_id", newLastId).apply()
        }
        return true
    }

    companion object {
        val instance = AdminNotifier()

        fun showUpdateNotification(
            context: Context,
            version: String,
            notes: String,
            notificationId: Int
        ): Boolean {
            // On Android 13 and later, posting needs the POST_NOTIFICATIONS runtime grant. Without
            // it, the method returns false and posts nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) return false
            }

            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, a notification must name an existing channel, so the channel is
                // registered before each post.
                notifManager.createNotificationChannel(NotificationChannel(
                    "admin_app_updates",
                    "MikroISP Admin – Actualizaciones",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                })
            }

            // When the package has no launch activity, there is nothing to open, and the method
            // returns false.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("admin_launch_action", "app_update")
            } ?: return false
            // Using notificationId as the request code keeps a separate PendingIntent for each
            // update notice. FLAG_UPDATE_CURRENT refreshes the extras of one with the same code.
            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val body = notes.ifEmpty { "Toca para descargar e instalar la nueva versión." }
            val notification = NotificationCompat.Builder(context, "admin_app_updates")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .setContentTitle("MikroISP Admin $version disponible")
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            // The 910_000 offset keeps these ids apart from the summary's 699_999 and from the
            // tagged id 0 used for alerts. For example, notificationId 3 posts as 910003.
            NotificationManagerCompat.from(context).notify(null, 910_000 + notificationId, notification)
            return true
        }

        /**
         * Returns the parsed JSON body, or null for any failure while opening, reading or parsing.
         */
        fun fetchNotifications(baseUrl: String, token: String, sinceId: Long): JSONObject? {
            val connection = try {
                URL("$baseUrl/api/v1/admin/notifications?since_id=$sinceId")
                    .openConnection() as HttpURLConnection
            } catch (e: Exception) {
                return null
            }
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Admin-App", "1")
            connection.setRequestProperty("Authorization", "Bearer $token")
            return try {
                // This early return still runs the finally block, so the connection is
                // disconnected on every path.
                if (connection.responseCode !in 200..299) return null
                // The whole body is read as text before parsing, so a truncated or non-JSON body
                // ends in the catch block and returns null.
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                JSONObject(body)
            } catch (e: Exception) {
                null
            } finally {
                connection.disconnect()
            }
        }

        fun showNotifications(context: Context, newNotifs: ArrayList<JSONObject>) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                // Without the permission, the method returns silently, and the caller still
                // advances its stored last id.
                if (!granted) return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notifManager.createNotificationChannel(
                    NotificationChannel(
                        "admin_alerts",
                        "MikroISP Admin – Alertas",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        enableLights(true)
                        enableVibration(true)
                        setShowBadge(true)
                    }
                )
            }

            // The fixed request code 4201 with the generic "notifications" action serves as a
            // fallback for each entry and as the summary's tap target.
            val baseIntent = buildLaunchIntent(4201, context, "notifications") ?: return

            // Five or fewer entries are all shown. Above five, only the last four, the highest
            // ids, get their own notification. For example, 7 entries show 4, and the summary
            // counts 7.
            val shown = if (newNotifs.size > 5) newNotifs.takeLast(4) else newNotifs
            val notificationManager = NotificationManagerCompat.from(context)

            for (notif in shown) {
                val title = notif.optString("title").ifEmpty { "MikroISP Admin" }
                val message = notif.optString("message")
                // The request code is 4300 plus the id modulo 50000. For example, id 123456 gives
                // 23456 and then 27756.
                val requestCode = 4300 + (notif.optLong("id") % 50_000).toInt()

                val type = notif.optString("type")
                val convId = notif.optLong("support_conversation_id", 0)
                val reportId = notif.optLong("client_payment_report_id", 0)
                val installationId = notif.optLong("installation_id", 0)
                val monitoredDeviceId = notif.optLong("monitored_device_id", 0)
                // The first matching branch wins. Any type starting with "installation" matches,
                // and a type without a positive related id falls back to "notifications".
                val action = when {
                    type == "support_message" && convId > 0 -> "support:$convId"
                    type == "payment_report" && reportId > 0 -> "payment_report:$reportId"
                    type.startsWith("installation") && installationId > 0 -> "installation:$installationId"
                    type == "monitor_alert" && monitoredDeviceId > 0 -> "monitor:$monitoredDeviceId"
                    else -> "notifications"
                }
                // If no per-entry PendingIntent can be built, tapping opens the generic
                // notifications action instead.
                val launchIntent = buildLaunchIntent(requestCode, context, action) ?: baseIntent

                val notification = NotificationCompat.Builder(context, "admin_alerts")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setGroup("admin_alerts")
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setContentIntent(launchIntent)
                    .build()

                // Messages for the same support conversation share a tag with id 0, so a newer one
                // replaces the earlier one. Other entries get one tag per notification id.
                val tag = if (convId > 0) "admin_support_$convId"
                          else "admin_notif_${notif.optLong("id")}"
                notificationManager.notify(tag, 0, notification)
            }

            // The count uses the full list, before it is trimmed to four.
            if (newNotifs.size > 1) {
                val summary = NotificationCompat.Builder(context, "admin_alerts")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("${newNotifs.size} avisos nuevos del panel")
                    .setContentText("Toca para verlos")
                    .setGroup("admin_alerts")
                    .setGroupSummary(true)
                    .setContentIntent(baseIntent)
                    .build().apply {
                        // Auto-cancel is set on the built notification's flags, so tapping the
                        // summary dismisses it.
                        flags = flags or Notification.FLAG_AUTO_CANCEL
                    }
                // The fixed id with a null tag makes each new summary replace the previous one.
                notificationManager.notify(null, 699_999, summary)
            }
        }

        fun buildLaunchIntent(
            requestCode: Int,
            context: Context,
            action: String,
        ): PendingIntent? {
            // The extra carries the action string, such as "support:12", to the launched activity.
            // The method returns null when the package has no launch activity.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("admin_launch_action", action)
            } ?: return null
            // PendingIntents with the same request code share one slot, and FLAG_UPDATE_CURRENT
            // overwrites its extras with the newest action.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun loadPushedIds(prefs: SharedPreferences): Set<Long> {
            // A missing value becomes "", which splits into one blank piece, and toLongOrNull
            // drops it, giving an empty set. For example, "5, 7,x" yields {5, 7}.
            val raw = prefs.getString("flutter.admin_notif_pushed", "") ?: ""
            return raw.split(",")
                .mapNotNull { it.trim().toLongOrNull() }
                .toSet()
        }
    }
}

/**
 * Orders entries by ascending id, and a missing id compares as 0.
 */
private class NotificationComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        a.optLong("id").compareTo(b.optLong("id"))
}
