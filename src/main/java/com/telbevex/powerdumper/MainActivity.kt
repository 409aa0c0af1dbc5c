/*
 * Shows the live battery power once a second and keeps the unit and cell-count choices in shared
 * preferences. onCreate loads the saved settings into the checkboxes, posts an ongoing
 * notification and shows any pending notice dialogs. It then starts a CountDownTimer whose onTick
 * reads the checkboxes into batteryNum, ratio and currentUnit and redraws the power, status and
 * debug text. getVoltage, getCurrent and getTempLevel each read the system battery data afresh,
 * and getPower combines voltage and current into watts. The same getPower value is printed through
 * dump when it receives the argument power.
 */
package com.telbevex.powerdumper

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * batteryNum multiplies the voltage reading (1 or 2 cells), ratio scales the current (1 for
     * µA, 1000 for mA) and currentUnit labels it. onTick overwrites all three from the checkboxes
     * every second.
     */
    var batteryNum = 1;var ratio = 1;var currentUnit = "mA"
    /**
     * These are loaded from the batData preferences in onCreate. currentUnitSetting seeds the unit
     * checkbox, and the two show flags decide whether the notice dialogs appear.
     */
    private var currentUnitSetting = false;private var showHint = true;private var showCurrentUnitChange = true
    lateinit var batteryStatusChecker: BatteryStatusChecker
    private var timer: CountDownTimer? = null

    @SuppressLint("UseCompatLoadingForDrawables", "SetTextI18n", "CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_main); supportActionBar?.hide()

        // With no saved values, the defaults are one cell, µA units and both notices shown.
        val sharedPreferences = getSharedPreferences("batData", MODE_PRIVATE);batteryNum = sharedPreferences.getInt("batNum", 1)
        currentUnitSetting = sharedPreferences.getBoolean("currentmA",false);showHint = sharedPreferences.getBoolean("showHint",true)
        showCurrentUnitChange = sharedPreferences.getBoolean("showCurrentUnitChange",true)

        val name: CharSequence = "后台运行中... "
        val description: String = "请将App加入白名单防止后台被杀"
        val importance = NotificationManager.IMPORTANCE_MIN
        // The channel has to be created before notify can post to the backgroundServer id.
        val channel = NotificationChannel("backgroundServer", name, importance)
        channel.description = description
        var manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        val builder = NotificationCompat.Builder(this, "backgroundServer")
            .setSmallIcon(R.drawable.ic_baseline_offline_bolt_24)
            .setContentTitle(name)
            .setContentText("请将App加入白名单防止后台被杀")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
        // Because the id is fixed at 1, each onCreate replaces the earlier notification instead of
        // adding another.
        manager.notify(1, builder.build())

        var currentPower: TextView = findViewById<TextView>(R.id.currentPower)
        var debugText: TextView = findViewById<TextView>(R.id.debugText)
        var bili: TextView = findViewById<TextView>(R.id.bili)
        var ver: TextView = findViewById<TextView>(R.id.ver)
        var changeUnit: CheckBox = findViewById<CheckBox>(R.id.changeUnit)
        var dualBattery: CheckBox = findViewById<CheckBox>(R.id.dualBattery)
        bili.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        var website= findViewById<TextView>(R.id.website)
        website.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        var battStatus = findViewById<TextView>(R.id.battStatus)
        batteryStatusChecker = BatteryStatusChecker(this)

        // Restores the saved choices into the checkboxes. From here on, onTick reads the
        // checkboxes, not the preferences.
        dualBattery.isChecked = batteryNum == 2
        changeUnit.isChecked = currentUnitSetting
        ver.text="点此处查看使用教程  v"+ packageManager.getPackageInfo(packageName, 0).versionName
        ver.paintFlags = Paint.UNDERLINE_TEXT_FLAG

        // Voltage 3 or 4 means the extra is reported in volts rather than mV, so power would be
        // off by a factor of 1000. The single-cell reading is checked, before dual-cell doubling.
        if(getVoltage(1)==3 || getVoltage(1)==4){
            AlertDialog.Builder(this)
                .setTitle("不支持该设备")
                .setMessage("部分搭载联发科芯片的OPPO、一加、realme手机无法获取正确电压，可尝试其他工具")
                .setIcon(R.drawable.ic_twotone_warning_24)
                .setCancelable(false )
                .setNegativeButton("我知道了") { _, _ ->
                    debugText.visibility = View.VISIBLE
                    // Hiding the checkbox does not change its checked state, so a saved dual-cell
                    // setting still doubles the voltage.
                    dualBattery.visibility = View.GONE
                }
                .show()
        }

        if(showCurrentUnitChange){
            AlertDialog.Builder(this)
                .setTitle("支持手动切换单位")
                .setMessage("目前大部分手机使用uA作为电流单位。若功率值过小或等于0.00，请切换电流单位为mA")
                .setCancelable(false )
                .setNegativeButton("不再提示") { _, _ ->
                    var editor = sharedPreferences.edit()
                    // Only this button stores the flag. Because the dialog is not cancelable, the
                    // button is also the only way to dismiss it.
                    editor.putBoolean("showCurrentUnitChange", false)
                    editor.apply()
                }
                .show()
        }

        if(showHint){
            AlertDialog.Builder(this)
                .setTitle("使用说明")
                .setMessage("本工具在未充电时，显示的功率为整机功耗。在充电时，显示的功率为电池输入功率(非整机输入功率) - 整机功耗。\n" +
                        "手机充电时存在转换效率，部分功率会以发热形式损失，因此电池输入功率(本软件测量) < 整机输入功率。\n" +
                        "如需测量整机输入功率，请使用USB电流计。")
                .setCancelable(false )
                .setNegativeButton("观看视频且不再提示") { _, _ ->
                    var editor = sharedPreferences.edit()
                    editor.putBoolean("showHint", false)
                    // The editor is applied after the link is launched, so the flag is still saved
                    // even though another screen may open.
                    authorSpace("bilibili://video/BV1aa411a7aa", "https://www.bilibili.com/video/BV1aa411a7aa")
                    editor.apply()
                }
                .setNeutralButton("不再提示") { _, _ ->
                    var editor = sharedPreferences.edit()
                    editor.putBoolean("showHint", false)
                    editor.apply()
                }
                .show()
        }

        // The timer runs 864000000 ms at 1000 ms ticks and finishes the activity when it runs out;
        // onDestroy cancels it.
        timer = object : CountDownTimer(864000000, 1000) { //先定为10天，每秒刷新
            override fun onTick(millisUntilFinished: Long) {
                // Reading the checkboxes on each tick makes a toggle take effect within a second;
                // the click listeners only persist the choice.
                this@MainActivity.batteryNum = if(dualBattery.isChecked){2}else{1}
                if (changeUnit.isChecked){ratio = 1000; currentUnit = "mA"}else{ratio = 1; currentUnit = "uA"}
                // getTempLevel joins temperature and level with and, so 315and80 splits into [315,
                // 80]. Index 0 is the temperature in tenths of a degree Celsius and index 1 is the
                // level.
                val tempLevel = getTempLevel().split("and")
                val isCharging = batteryStatusChecker.isCharging()
                val battStatusText = batteryStatusChecker.getCharging()
                // getPower returns a Locale.US string with two decimals, which is parsed back and
                // formatted again in the default locale for display.
                currentPower.text =
                     String.format("%.2f",getPower(ratio).toDouble())+ " W"
                // Each getter is called again here, so these values may come from different
                // samples than the power shown above. The power line is the raw voltage × current
                // product with no scaling.
                debugText.text =
                    "current=" + getCurrent().toString() +
                    "\nvoltage=" + getVoltage(batteryNum).toString() +
                    "\npower=" + (getVoltage(batteryNum).toLong() * getCurrent()).toString() +
                    "\ncurrentUnit=" + currentUnit +
                    "\nlevel=" + tempLevel[1] +
                    "\ntemperature=" + tempLevel[0] +
                    "\nisCharging=" + isCharging +
                    "\nbatteryNum=" + batteryNum +
                    "\nchargingType=" + battStatusText +
                    "\n--------------------------" +
                    "\nmodel=" + getDeviceInfo()
                battStatus.text="电池状态: " + battStatusText
                battStatus.setTextColor(Color.GREEN);
                // Red appears only for getCharging's fallback label, which covers an unplugged
                // device and any unknown plug value.
                if(battStatusText == "放电"){battStatus.setTextColor(Color.RED)}else{battStatus.setTextColor(Color.GREEN)}

            }
            override fun onFinish() {
                this@MainActivity.finish()
            }
        }.start()

        // Tapping the power reading reveals the debug text, and nothing hides it again.
        currentPower.setOnClickListener(View.OnClickListener {
            debugText.visibility = View.VISIBLE
        })

        bili.setOnClickListener(View.OnClickListener {
            authorSpace("bilibili://space/100000001", "https://space.bilibili.com/100000001")
        })
        website.setOnClickListener(View.OnClickListener {
            authorSpace("https://powerdumper.example", "未安装浏览器")
        })
        ver.setOnClickListener(View.OnClickListener {
            authorSpace("bilibili://video/BV1aa411a7aa", "https://www.bilibili.com/video/BV1aa411a7aa")
        })
        // Saves 2 or 1 for the next launch; the running timer already follows the checkbox.
        dualBattery.setOnClickListener(View.OnClickListener {
            var editor = getSharedPreferences("batData", MODE_PRIVATE).edit()
            if(dualBattery.isChecked) editor.putInt("batNum", 2) else editor.putInt("batNum", 1)
            editor.apply()
        })
        changeUnit.setOnClickListener(View.OnClickListener {
            var editor = getSharedPreferences("batData", MODE_PRIVATE).edit()
            if(changeUnit.isChecked) editor.putBoolean("currentmA", true) else editor.putBoolean("currentmA", false)
            editor.apply()
        })
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Activity.dump is what dumpsys calls for this activity. The arguments are joined with spaces
     * and passed to dumpPower, and nothing is written when there are no arguments or the first one
     * is null.
     */
    override fun dump(prefix: String, fd: FileDescriptor?, writer: PrintWriter, args: Array<String?>?) {
        if (args == null || args.isEmpty()) {
            return
        }

        val sb = StringBuilder(args[0] ?: return)
        for (i in 1 until args.size) {
            sb.append(" ").append(args[i])
        }
        dumpPower(writer, sb.toString())
    }

    @SuppressLint("DefaultLocale")
    private fun dumpPower(writer: PrintWriter, param: String) {
        // Any text other than exactly power prints nothing. The value uses the ratio and
        // batteryNum fields last set by onTick, or their initial values before the first tick.
        if (param != "power"){return}
        writer.println("P=" + getPower(ratio)+ "W")
    }

    internal fun getVoltage(battNum: Int): Int {
        // Passing a null receiver registers nothing and just returns the current sticky
        // battery-changed intent.
        val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED). let { ifilter -> this.registerReceiver(null, ifilter) }
        // EXTRA_VOLTAGE is in mV, so two cells at 3900 mV give 7800. A missing extra gives
        // -battNum.
        return battNum * batteryStatus!!.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
    }

    internal fun getCurrent(): Int {
        // Math.abs drops the sign, so charging and discharging currents of equal size give the
        // same positive value.
        return Math.abs((getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW))
    }

    // 电压(mV) × 电流(µA) × 1e-9 = 功率(W)，电流单位为mA时ratio为1000
    internal fun getPower(ratio: Int): String {
        // For example, 4000 mV and 500000 µA give 4000 × 1e-9 × 500000 = 2.00 W, and a reading of
        // 500 with ratio 1000 gives the same. Locale.US keeps a dot as the decimal separator in
        // the text that dump prints.
        return String.format(Locale.US, "%.2f",getVoltage(batteryNum) * 0.000000001 *
                getCurrent() * ratio)
    }

    internal fun getTempLevel(): String {
        val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            .let { ifilter -> this.registerReceiver(null, ifilter) }
        val temp: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
        val level: Int = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        return temp.toString()+"and"+level.toString()
    }

    internal fun getDeviceInfo(): String {
        val brand: String = Build.BRAND
        val model: String = Build.MODEL
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31, so older devices show N/A for
        // both.
        val soc: String = if (Build.VERSION.SDK_INT > 30) {
            val socManufacturer = Build.SOC_MANUFACTURER
            val socModel = Build.SOC_MODEL

            // QTI is shown as Qualcomm, and any other manufacturer string is shown as reported.
            if (socManufacturer=="QTI"){
                "\nSoc="+"Qualcomm"+ " " + socModel
            }else{"\nSoc="+socManufacturer+ " " + socModel}
        } else "\nSoc="+"N/A"+ " " + "N/A"

        val version: String = Build.VERSION.RELEASE
        val fingerprint: String = Build.FINGERPRINT
        return brand + " " + model + soc+"\nfingerprint="+fingerprint+"("+version+")"
    }

    /**
     * If no activity handles the first URI, the fallback is started; if nothing handles that either,
     * a toast says that no browser is installed.
     */
    private fun authorSpace(url: String, auxUrl: String) {
        var uri: Uri = Uri.parse(url)
        var intent: Intent = Intent(Intent.ACTION_VIEW, uri)
        // resolveActivity checks for a handler before the first start, so only the fallback start
        // needs the catch.
        if(intent.resolveActivity(packageManager) != null){
            startActivity(intent)
        }else {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(auxUrl))) } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "未安装浏览器", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
