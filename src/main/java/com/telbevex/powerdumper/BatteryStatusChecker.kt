/*
 * Reads the sticky battery-changed broadcast on every call and reports the charging state from it.
 * isCharging checks the status extra, while getCharging maps the plug-type extra to a text label.
 * Nothing is cached between calls, so each result reflects the broadcast at that moment.
 */
package com.telbevex.powerdumper

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryStatusChecker(private val context: Context) {

    fun isCharging(): Boolean {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = context.registerReceiver(null, ifilter)

        val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery still counts as charging. A missing intent or extra yields -1, which
        // matches neither status.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
    }

    fun getCharging(): String {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = context.registerReceiver(null, ifilter)
        var batteryStatusText: String
        val chargePlug: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        // USB and AC share the wired label. -1, or any other plug value, falls through to the
        // discharge label.
        when (chargePlug) {
            BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_AC -> {
                batteryStatusText = "有线充电"
            }
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> {
                batteryStatusText = "无线充电"
            }
            else -> {
                batteryStatusText = "放电"
            }
        }
        return batteryStatusText
    }
}
