/*
 * Robolectric tests that drive MainActivity through the battery state, the one-second clock and
 * taps, then check the shown text, colors, dialogs, notification, opened links, stored preferences
 * and the dump output. Each test first posts a battery state with setBattery, then builds the
 * activity, because the activity reads that state when it is set up. tick advances the main looper
 * so the periodic refresh runs. Preferences written by one activity are read by a second one built
 * later in the same test, which is how the restore tests work. shownDialogs and buttons come from
 * Start.kt.
 */
package com.telbevex.powerdumper

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.BatteryManager.BATTERY_PLUGGED_AC
import android.os.BatteryManager.BATTERY_PLUGGED_USB
import android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS
import android.os.BatteryManager.BATTERY_STATUS_CHARGING
import android.os.BatteryManager.BATTERY_STATUS_DISCHARGING
import android.os.BatteryManager.BATTERY_STATUS_FULL
import android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, not a stored value, so each use fetches the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("batData", Context.MODE_PRIVATE)
    private val green = 0xFF00FF00.toInt()
    private val red = 0xFFFF0000.toInt()

    /**
     * Level 80 and temperature 312 are fixed here, which is why the debug panel test expects
     * exactly those values.
     */
    private fun battery(voltage: Int = 4000, current: Int = 500000, plugged: Int = 0, status: Int = BATTERY_STATUS_DISCHARGING) =
        setBattery(app, voltage, current, 80, 312, plugged, status)

    private fun start(voltage: Int = 4000, current: Int = 500000, plugged: Int = 0, status: Int = BATTERY_STATUS_DISCHARGING): MainActivity {
        battery(voltage, current, plugged, status)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Moves the main looper's clock forward one second and runs the tasks due in that time, such
     * as the activity's refresh.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun MainActivity.view(id: Int) = findViewById<TextView>(id)

    private fun MainActivity.text(id: Int) = view(id).text.toString()

    private fun clickDialog(title: String, button: String) {
        // Picks the first showing dialog with that title, then its button with that text. The idle
        // afterwards runs any work the click posted, such as starting an activity.
        shownDialogs().first { shadowOf(it).title == title }.buttons().first { it.text == button }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the next queued started activity and returns its data URI, or null if nothing was
     * started. Each call removes the activity it returns from the queue.
     */
    private fun opened() = shadowOf(app).nextStartedActivity?.data?.toString()

    @Test
    fun liveReadoutShowsPowerAndChargingStateEachTick() {
        // With 4000 mV and 500000 uA, 4000 × 500000 = 2,000,000,000, which is shown as "2.00 W".
        val activity = start(plugged = BATTERY_PLUGGED_AC)
        assertEquals("2.00 W", activity.text(R.id.currentPower))
        assertEquals("电池状态: 有线充电", activity.text(R.id.battStatus))
        assertEquals(green, activity.view(R.id.battStatus).currentTextColor)

        // Halving the current gives 1,000,000,000, so "1.00 W" is expected after the next tick.
        // Plugged falls back to 0, so the status turns to discharging in red.
        battery(current = 250000)
        tick()
        assertEquals("1.00 W", activity.text(R.id.currentPower))
        assertEquals("电池状态: 放电", activity.text(R.id.battStatus))
        assertEquals(red, activity.view(R.id.battStatus).currentTextColor)

        // Recreating the activity, as a rotation does, stops the old one's timer.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = controller.get()
        controller.recreate()
        battery(current = 500000)
        tick()
        // The old instance was set up while the current was 250000. Its timer no longer runs, so
        // it keeps 1.00 W, while the new instance picks up 500000 and shows 2.00 W.
        assertEquals("1.00 W", old.text(R.id.currentPower))
        assertEquals("2.00 W", controller.get().text(R.id.currentPower))
    }

    @Test
    fun batteryStatusCheckerReadsPlugAndStatus() {
        val checker = BatteryStatusChecker(app)
        // No sticky battery intent yet.
        assertEquals("放电", checker.getCharging())
        assertFalse(checker.isCharging())

        // USB and AC are expected to give the same wired text. Only wireless differs, and 0 means
        // unplugged.
        val plugs = mapOf(BATTERY_PLUGGED_USB to "有线充电", BATTERY_PLUGGED_AC to "有线充电", BATTERY_PLUGGED_WIRELESS to "无线充电", 0 to "放电")
        for ((plugged, text) in plugs) {
            battery(plugged = plugged)
            assertEquals(text, checker.getCharging())
        }
        // FULL counts as charging, and NOT_CHARGING counts as not charging.
        val statuses = mapOf(BATTERY_STATUS_CHARGING to true, BATTERY_STATUS_FULL to true,
            BATTERY_STATUS_DISCHARGING to false, BATTERY_STATUS_NOT_CHARGING to false)
        for ((status, charging) in statuses) {
            battery(status = status)
            assertEquals(charging, checker.isCharging())
        }
    }

    @Test
    fun tappingPowerShowsDebugPanel() {
        val activity = start(current = 600000, plugged = BATTERY_PLUGGED_USB, status = BATTERY_STATUS_CHARGING)
        assertEquals(View.GONE, activity.view(R.id.debugText).visibility)

        activity.view(R.id.currentPower).performClick()
        assertEquals(View.VISIBLE, activity.view(R.id.debugText).visibility)
        val debug = activity.text(R.id.debugText)
        // power=2400000000 is 4000 × 600000, the raw product before it is scaled to watts.
        for (line in listOf("current=600000", "voltage=4000", "power=2400000000", "currentUnit=uA", "level=80",
                "temperature=312", "isCharging=true", "batteryNum=1", "chargingType=有线充电", "fingerprint=")) {
            assertTrue(line, debug.contains(line))
        }
    }

    @Test
    fun currentUnitSwitchesToMilliampsAndIsRestored() {
        val activity = start(current = 500)
        // A current of 500 read as microamps gives 4000 × 500 = 2,000,000, which rounds to "0.00
        // W".
        assertEquals("0.00 W", activity.text(R.id.currentPower))

        activity.view(R.id.changeUnit).performClick()
        tick()
        // Read as milliamps, 500 is multiplied by 1000 to give 500000, so the power becomes
        // 2,000,000,000, shown as "2.00 W".
        assertEquals("2.00 W", activity.text(R.id.currentPower))
        assertTrue(prefs.getBoolean("currentmA", false))

        // A fresh activity in the same test reads the "currentmA" flag saved by the first one, so
        // it starts checked and already shows 2.00 W.
        val again = start(current = 500)
        assertTrue((again.view(R.id.changeUnit) as CheckBox).isChecked)
        assertEquals("2.00 W", again.text(R.id.currentPower))
    }

    @Test
    fun dualBatteryDoublesVoltageAndIsRestored() {
        val activity = start()
        activity.view(R.id.dualBattery).performClick()
        tick()
        // Doubling the voltage to 8000 gives 8000 × 500000 = 4,000,000,000, shown as "4.00 W".
        assertEquals("4.00 W", activity.text(R.id.currentPower))
        assertEquals(2, prefs.getInt("batNum", 0))

        val again = start()
        assertTrue((again.view(R.id.dualBattery) as CheckBox).isChecked)
        assertEquals("4.00 W", again.text(R.id.currentPower))
        // Unchecking writes 1 back to "batNum".
        again.view(R.id.dualBattery).performClick()
        assertEquals(1, prefs.getInt("batNum", 0))
    }

    @Test
    fun startupHintsStayAwayOnceDismissed() {
        start()
        // Both hints are shown at start-up, in this order, oldest first.
        assertEquals(listOf("支持手动切换单位", "使用说明"), shownDialogs().map { shadowOf(it).title })
        clickDialog("支持手动切换单位", "不再提示")
        clickDialog("使用说明", "不再提示")
        // The dismiss button only stores the choice and opens nothing.
        assertEquals(null, opened())

        start()
        // Once both hints are dismissed, neither is shown again at the next start.
        assertTrue(shownDialogs().isEmpty())
    }

    @Test
    fun usageHintVideoButtonOpensTutorial() {
        start()
        clickDialog("使用说明", "观看视频且不再提示")
        assertEquals("https://www.bilibili.com/video/BV1aa411a7aa", opened())
        // The video button also clears "showHint", so it counts as a dismissal too.
        assertFalse(prefs.getBoolean("showHint", true))
    }

    @Test
    fun voltageInVoltsWarnsAndShowsDebugPanel() {
        val activity = start(voltage = 4)
        clickDialog("不支持该设备", "我知道了")
        assertEquals(View.VISIBLE, activity.view(R.id.debugText).visibility)
        // When the voltage reads as volts, the dual-battery option is hidden.
        assertEquals(View.GONE, activity.view(R.id.dualBattery).visibility)
    }

    @Test
    fun ongoingNotificationIsPosted() {
        start()
        val manager = app.getSystemService(NotificationManager::class.java)
        assertEquals("后台运行中... ", manager.getNotificationChannel("backgroundServer").name)
        val notification = shadowOf(manager).getNotification(1)
        // Only one notification is posted, with id 1, on the "backgroundServer" channel.
        assertEquals(1, shadowOf(manager).allNotifications.size)
        assertEquals("后台运行中... ", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_baseline_offline_bolt_24, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun linksOpenAppOrWebPage() {
        val activity = start()
        activity.view(R.id.bili).performClick()
        // No app handles the app-scheme link yet, so the tap falls back to the web page.
        assertEquals("https://space.bilibili.com/100000001", opened())
        assertEquals("点此处查看使用教程  v1.1.0", activity.text(R.id.ver))
        activity.view(R.id.ver).performClick()
        assertEquals("https://www.bilibili.com/video/BV1aa411a7aa", opened())

        for (url in listOf("bilibili://space/100000001", "https://powerdumper.example")) {
            // Registering a handler for both URLs makes the package manager report an activity for
            // them, so the taps below open them directly.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.viewer"; name = "Viewer" } })
        }
        activity.view(R.id.bili).performClick()
        assertEquals("bilibili://space/100000001", opened())
        activity.view(R.id.website).performClick()
        assertEquals("https://powerdumper.example", opened())
    }

    @Test
    fun dumpPrintsPowerOnlyForPowerArgument() {
        val activity = start()
        // Runs the activity's dump with the given arguments and returns everything it printed.
        fun dump(args: Array<String?>?) = StringWriter().also { activity.dump("", null, PrintWriter(it, true), args) }.toString()
        assertEquals("P=2.00W", dump(arrayOf("power")).trim())
        // Output appears only for exactly one argument, "power". A null array, an empty array, a
        // null first word, another word and an extra word all print nothing.
        for (args in listOf<Array<String?>?>(null, arrayOf(), arrayOf(null, "power"), arrayOf("battery"), arrayOf("power", "now"))) {
            assertEquals("", dump(args))
        }
    }
}
