/*
 * Runs the app once under Robolectric as a manual start, instead of asserting anything. Battery
 * values and the duration come from system properties, and "tap" lists the views or dialog buttons
 * to press. After that it prints the dialogs, notifications, opened links and visible views,
 * optionally prints the dump, and writes a screenshot. It also holds the dialog and battery
 * helpers that MainActivityTest uses.
 */
package com.telbevex.powerdumper

import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.PrintWriter
import java.time.Duration

/**
 * The app's start: does the phone's part (the battery state, the taps, the clock) and shows what
 * MainActivity does with it. Run by README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    /**
     * Returns the default when the property is missing or is not an integer.
     */
    private fun input(name: String, default: Int) = System.getProperty(name)?.toIntOrNull() ?: default

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        setBattery(app, input("voltage", 4000), input("current", 500000), input("level", 80),
            input("temperature", 300), input("plugged", 0), input("status", BatteryManager.BATTERY_STATUS_DISCHARGING))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())

        // "tap" is a comma list, and blank entries are dropped. Each word is tried first as a view
        // id name.
        for (word in System.getProperty("tap", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            // getIdentifier returns 0 when no such id exists. The word is then matched against the
            // visible button text of showing dialogs, newest dialog first.
            val id = activity.resources.getIdentifier(word, "id", activity.packageName)
            val button = shownDialogs().reversed().flatMap { it.buttons() }
                .firstOrNull { it.isShown && it.text.toString() == word }
            (if (id != 0) activity.findViewById<View>(id) else button)?.performClick() ?: println("no view or button: $word")
            // Idles one second after each tap, so dialogs and refreshes triggered by it settle
            // before the next tap.
            looper.idleFor(Duration.ofSeconds(1))
        }
        looper.idleFor(Duration.ofSeconds(input("seconds", 3).toLong()))

        shownDialogs().forEach { println("dialog: " + shadowOf(it).title) }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .forEach { println("notification: " + it.extras.getCharSequence(Notification.EXTRA_TITLE)) }
        // Drains the queue of started activities until none is left.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("opened: " + it.data) }
        // Prints only the views that are visible. Checkboxes also show whether they are checked.
        for (name in listOf("currentPower", "battStatus", "changeUnit", "dualBattery", "debugText", "bili", "website", "ver")) {
            val view = activity.findViewById<TextView>(activity.resources.getIdentifier(name, "id", activity.packageName))
            if (view.visibility == View.VISIBLE) println("$name: ${view.text}" + if (view is CheckBox) " (checked: ${view.isChecked})" else "")
        }
        System.getProperty("dumpsys")?.takeIf { it.isNotBlank() }?.let { words ->
            val out = PrintWriter(System.out)
            // The "dumpsys" property is split on single spaces into the dump's arguments.
            activity.dump("  ", null, out, words.split(" ").toTypedArray())
            out.flush()
        }

        val decor = activity.window.decorView
        // Native graphics mode is what lets this draw produce real pixels. The decor view must
        // already have a size from the activity's setup.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the file throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }
}

/** The start-up dialogs still showing, oldest first. */
fun shownDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }

/** A dialog's buttons that are set. */
fun AlertDialog.buttons() = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).mapNotNull { getButton(it) }

/** Posts the sticky ACTION_BATTERY_CHANGED intent and sets BatteryManager's CURRENT_NOW, as a phone would. */
fun setBattery(app: Application, voltage: Int, current: Int, level: Int, temperature: Int, plugged: Int, status: Int) {
    // The intent is sent as a sticky broadcast, so a later registration for ACTION_BATTERY_CHANGED
    // returns it. Each call replaces the previous state.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        .putExtra(BatteryManager.EXTRA_STATUS, status))
    // The current is not sent in the intent. It is read through BatteryManager's CURRENT_NOW
    // property, which is set here on the shadow.
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, current)
}
