/*
 * These Robolectric tests drive AdminNotifier.instance against a local HttpServer and seed the
 * shared preferences it reads: base URL, token and last seen id. Each test sets the canned reply
 * with feed, status or body and calls poll. It then checks the recorded requests, the
 * notifications left in NotificationManager and the stored last id. setUp must start the server
 * and seed the preferences before any poll. tearDown stops the server, so each test binds a fresh
 * port.
 */
package app.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminNotifierTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var status = 200
    private var body = """{"latest_id":0,"new":[]}"""
    /**
     * Each entry is the request URI and the Authorization header joined by one space, so tests can
     * match substrings such as "since_id=0 ".
     */
    private val requests = ArrayList<String>()

    @Before
    fun setUp() {
        // The handler reads status and body when each request arrives, so a test can change them
        // between polls.
        server.createContext("/") { ex ->
            requests.add("${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization")}")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit()
            .putString("flutter.admin_panel_base_url", "http://127.0.0.1:${server.address.port}/")
            .putString("flutter.admin_api_token", "secret")
            .putLong("flutter.admin_notif_last_id", 10L)
            .apply()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun alert(id: Int, type: String = "", extra: String = "") =
        """{"id":$id,"type":"$type","title":"Title $id","message":"Text $id"$extra}"""

    private fun feed(latest: Int, vararg alerts: String) {
        body = """{"latest_id":$latest,"new":[${alerts.joinToString(",")}]}"""
    }

    private fun poll() = AdminNotifier.instance.checkForNewNotifications(app)

    /**
     * Sorts by tag with null mapped to an empty string, so the untagged summary sorts first and
     * tests can compare ordered tag lists.
     */
    private fun posted(): List<StatusBarNotification> =
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .activeNotifications.sortedBy { it.tag ?: "" }

    private fun lastId() = prefs.getLong("flutter.admin_notif_last_id", -1)

    private fun StatusBarNotification.text(key: String) = notification.extras.getCharSequence(key).toString()

    /**
     * Reads the tap action from the intent that Robolectric's shadow keeps behind the
     * PendingIntent.
     */
    private fun StatusBarNotification.action() =
        shadowOf(notification.contentIntent).savedIntent.getStringExtra("admin_launch_action")

    @Test
    fun pollPostsNewAlertsWithSummaryAndTapActions() {
        feed(
            15,
            alert(11, "support_message", ""","support_conversation_id":5"""),
            alert(12, "payment_report", ""","client_payment_report_id":9"""),
            alert(13, "installation_done", ""","installation_id":4"""),
            alert(14, "monitor_alert", ""","monitored_device_id":3"""),
            alert(15, "other"),
        )
        assertTrue(poll())

        assertEquals(listOf("/api/v1/admin/notifications?since_id=10 Bearer secret"), requests)
        val notes = posted()
        // The expected order is the summary, then the tagged alerts. The support_message alert is
        // tagged by conversation id 5 rather than alert id 11, which is why it sorts last.
        assertEquals(
            listOf(null, "admin_notif_12", "admin_notif_13", "admin_notif_14", "admin_notif_15", "admin_support_5"),
            notes.map { it.tag })
        val summary = notes[0]
        assertEquals(699_999, summary.id)
        assertTrue(summary.text(NotificationCompat.EXTRA_TITLE).startsWith("5 avisos nuevos"))
        assertEquals("notifications", summary.action())
        assertEquals(listOf("Title 12", "Title 13", "Title 14", "Title 15", "Title 11"),
            notes.drop(1).map { it.text(NotificationCompat.EXTRA_TITLE) })
        assertEquals("Text 11", notes[5].text(NotificationCompat.EXTRA_TEXT))
        // Each type maps to its own action with the related id appended: payment_report with
        // client_payment_report_id 9 gives "payment_report:9". An unknown type falls back to
        // "notifications".
        assertEquals(listOf("payment_report:9", "installation:4", "monitor:3", "notifications", "support:5"),
            notes.drop(1).map { it.action() })
        assertEquals(15L, lastId())
    }

    @Test
    fun missingUrlOrTokenReturnsFalseWithoutRequest() {
        // An empty URL, and then a missing token, each make poll return false before any request
        // is sent.
        prefs.edit().putString("flutter.admin_panel_base_url", "").apply()
        assertFalse(poll())
        prefs.edit().putString("flutter.admin_panel_base_url", "http://127.0.0.1:1")
            .remove("flutter.admin_api_token").apply()
        assertFalse(poll())
        assertTrue(requests.isEmpty())
    }

    @Test
    fun firstRunOnlyStoresLatestId() {
        // With no stored id the poll asks for since_id=0, posts nothing and only records latest_id
        // 7, so existing alerts are not shown on the first run.
        prefs.edit().remove("flutter.admin_notif_last_id").apply()
        feed(7, alert(6), alert(7))
        assertTrue(poll())
        assertTrue(requests.single().contains("since_id=0 "))
        assertTrue(posted().isEmpty())
        assertEquals(7L, lastId())
    }

    @Test
    fun oldAndPushedIdsAreSkippedAndLastIdOnlyMovesForward() {
        // Here the last id is stored as a string, and the pushed list holds spaces and a
        // non-number; the poll is expected to read both.
        prefs.edit().putString("flutter.admin_notif_last_id", "10")
            .putString("flutter.admin_notif_pushed", "11, x,13").apply()
        // Traced: 9 and 10 are not above last id 10, and 11 and 13 are in the pushed list, so only
        // 12 is posted.
        feed(3, alert(13), alert(9), alert(12), alert(10), alert(11))
        assertTrue(poll())
        assertTrue(requests.single().contains("since_id=10 "))
        assertEquals(listOf("admin_notif_12"), posted().map { it.tag })
        // The stored id becomes the highest alert id seen, 13, not latest_id 3, and the empty
        // follow-up feed does not move it back.
        assertEquals(13L, lastId())

        feed(3)
        assertTrue(poll())
        assertEquals(13L, lastId())
    }

    @Test
    fun moreThanFivePostsFourHighestAndSummaryCountingAll() {
        // Seven alerts, ids 17 down to 11: only the four highest get their own notification, while
        // the summary counts all seven.
        feed(17, *(17 downTo 11).map { alert(it) }.toTypedArray())
        assertTrue(poll())
        val notes = posted()
        assertEquals(listOf(null, "admin_notif_14", "admin_notif_15", "admin_notif_16", "admin_notif_17"),
            notes.map { it.tag })
        assertTrue(notes[0].text(NotificationCompat.EXTRA_TITLE).startsWith("7 avisos nuevos"))
    }

    @Test
    fun failedFetchReturnsTrueAndKeepsLastId() {
        feed(20, alert(20))
        // A 401, a non-JSON body and a base URL without a scheme all still return true, post
        // nothing and leave the last id at 10.
        status = 401
        assertTrue(poll())
        status = 200
        body = "not json"
        assertTrue(poll())
        prefs.edit().putString("flutter.admin_panel_base_url", "127.0.0.1:${server.address.port}").apply()
        assertTrue(poll())
        // Only the first two polls reach the server; the schemeless URL produces no request.
        assertEquals(2, requests.size)
        assertTrue(posted().isEmpty())
        assertEquals(10L, lastId())
    }

    @Test
    fun nothingIsPostedWithoutPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        feed(12, alert(11), alert(12))
        assertTrue(poll())
        assertFalse(AdminNotifier.showUpdateNotification(app, "2.0.0", "", 1))
        assertTrue(posted().isEmpty())
        // The last id still advances to 12 even though no alert could be shown.
        assertEquals(12L, lastId())
    }

    @Test
    fun updateNotificationOpensAppWithUpdateAction() {
        assertTrue(AdminNotifier.showUpdateNotification(app, "2.0.0", "", 5))
        val note = posted().single()
        // With 5 as the last argument the expected id is 910_005; the notification goes on the
        // admin_app_updates channel with a large icon.
        assertEquals(910_005, note.id)
        assertEquals("admin_app_updates", note.notification.channelId)
        assertTrue(note.text(NotificationCompat.EXTRA_TITLE).endsWith("2.0.0 disponible"))
        assertTrue(note.text(NotificationCompat.EXTRA_TEXT).startsWith("Toca para descargar"))
        assertNotNull(note.notification.getLargeIcon())
        assertEquals("app_update", note.action())
    }

    @Test
    fun launchPollsPanelAndTapsOpenMainActivity() {
        feed(12, alert(11), alert(12))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup drives onCreate, which starts the poll on its own thread, so the test checks the
        // stored id every 20 ms for up to 10 s instead of joining.
        val deadline = System.currentTimeMillis() + 10_000
        while (lastId() != 12L && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val notes = posted()
        assertEquals(listOf(null, "admin_notif_11", "admin_notif_12"), notes.map { it.tag })
        notes.forEach {
            assertEquals(MainActivity::class.java.name,
                shadowOf(it.notification.contentIntent).savedIntent.component?.className)
        }
    }
}
