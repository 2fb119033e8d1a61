/*
 * Collects the device's network, cell-signal and battery state into one compact JSON object. Cell
 * signal comes from a telephony listener: start() registers it, and each callback stores dBm and
 * level in two volatile fields that snapshot() later reads. Until the first callback arrives,
 * snapshot() reports the cell block without "d" and "l". stop() unregisters the listener. Each
 * section of snapshot() has its own catch, so a failure or missing permission drops only that
 * section.
 */
package com.telsavio.pocptt.net

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.telephony.CellInfo
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import org.json.JSONObject

/**
 * Snapshot của trạng thái mạng:
 * kiểu mạng active (wifi/mobile/other/none), WiFi SSID+RSSI (+level 0..4), kiểu mạng cell + dBm/level của SIM,
 * % pin + đang sạc. Mỗi field optional — thiếu (permission chưa cấp / API cũ) thì bỏ trống.
 */
class NetMonitor(ctx: Context) {
    private val app = ctx.applicationContext
    private val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val wm = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /**
     * 0 means no dBm reading and -1 means no level. Both are written on the listener callback
     * thread and read by snapshot() on any thread.
     */
    @Volatile private var cellDbm = 0
    @Volatile private var cellLevel = -1

    private val listener = object : PhoneStateListener() {
        @Suppress("DEPRECATION")
        override fun onSignalStrengthsChanged(ss: SignalStrength) { runCatching { parse(ss) } }
    }

    fun start() { runCatching { tm?.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS) } }
    fun stop()  { runCatching { tm?.listen(listener, PhoneStateListener.LISTEN_NONE) } }

    @Suppress("DEPRECATION")
    private fun parse(ss: SignalStrength) {
        // Fallbacks run in order: per-technology strengths on Q+, then the aggregate level on M+,
        // then reflection below M, then GSM ASU. Any level still missing is derived from the dBm
        // value.
        var dbm = 0; var lvl = -1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ss.cellSignalStrengths.firstOrNull { it.dbm != CellInfo.UNAVAILABLE }?.let {
                dbm = it.dbm; lvl = it.level
            }
        }
        if (lvl < 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) lvl = ss.level
        if (dbm == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            runCatching { dbm = ss.javaClass.getMethod("getDbm").invoke(ss) as Int }
            if (lvl < 0) runCatching { lvl = ss.javaClass.getMethod("getLevel").invoke(ss) as Int }
        }
        // GSM ASU converts linearly to dBm. For example, ASU 20 gives 20*2-113 = -73. ASU 99, the
        // "unknown" value, falls outside 0..31 and is skipped.
        if (dbm == 0 && ss.isGsm) { val asu = ss.gsmSignalStrength; if (asu in 0..31) dbm = asu * 2 - 113 }
        if (lvl < 0) lvl = dbmToLevel(dbm)
        cellDbm = dbm; cellLevel = lvl
    }

    /**
     * 0 maps to -1 because 0 is the "no reading" marker. Otherwise each 10 dB step moves one bar:
     * -100 gives 2, and -120 gives 0.
     */
    private fun dbmToLevel(dbm: Int): Int = when {
        dbm == 0 -> -1
        dbm >= -85 -> 4
        dbm >= -95 -> 3
        dbm >= -105 -> 2
        dbm >= -115 -> 1
        else -> 0
    }

    fun snapshot(): JSONObject {
        val o = JSONObject()
        // A null type, whether from no active network or from a thrown exception, is reported as
        // "none".
        val type = try { cm?.activeNetworkInfo?.type } catch (_: Throwable) { null }
        o.put("t", when (type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_MOBILE -> "mobile"
            null -> "none"
            else -> "other"
        })
        try {
            val info = wm?.connectionInfo
            val rssi = info?.rssi ?: -127
            // A networkId of -1 means the device is not associated with a WiFi network. -127
            // stands in for a missing rssi, so both cases skip the "w" block.
            if (info != null && info.networkId != -1 && rssi > -127) {
                val w = JSONObject()
                var ssid = info.ssid ?: ""
                // The SSID is reported wrapped in double quotes when it is valid text, so a value
                // like "\"abc\"" becomes abc.
                if (ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length - 1)
                if (ssid.isNotEmpty() && ssid != "<unknown ssid>") w.put("s", ssid)
                w.put("r", rssi)
                @Suppress("DEPRECATION")
                w.put("l", WifiManager.calculateSignalLevel(rssi, 5))
                o.put("w", w)
            }
        } catch (_: Throwable) { }
        try {
            // The cell block is added only when the SIM is ready. Inside it, "d" and "l" are
            // omitted while the listener values still hold their unknown markers.
            if (tm != null && tm.simState == TelephonyManager.SIM_STATE_READY) {
                val c = JSONObject()
                c.put("t", cellType())
                if (cellDbm != 0) c.put("d", cellDbm)
                if (cellLevel >= 0) c.put("l", cellLevel)
                val op = tm.networkOperatorName ?: ""
                if (op.isNotEmpty()) c.put("o", op)
                o.put("c", c)
            }
        } catch (_: Throwable) { }
        try {
            // A null receiver returns the last sticky battery intent without registering anything.
            val bi: Intent? = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (bi != null) {
                val lvl = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scl = bi.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // The level is scaled to a percentage. For example, level 45 with scale 50 gives
                // 45*100/50 = 90.
                if (lvl >= 0 && scl > 0) o.put("bat", lvl * 100 / scl)
                when (bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                    BatteryManager.BATTERY_STATUS_CHARGING,
                    BatteryManager.BATTERY_STATUS_FULL -> o.put("chg", true)
                }
            }
        } catch (_: Throwable) { }
        return o
    }

    private fun cellType(): String {
        // N+ reads the data network type. If that throws, the legacy networkType is tried, and if
        // nothing is available the result is "?".
        val nt = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) tm?.dataNetworkType else {
                @Suppress("DEPRECATION") tm?.networkType
            }
        } catch (_: Throwable) { try { @Suppress("DEPRECATION") tm?.networkType } catch (_: Throwable) { null } } ?: return "?"
        return when (nt) {
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
            TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPAP -> "H+"
            TelephonyManager.NETWORK_TYPE_EDGE -> "E"
            TelephonyManager.NETWORK_TYPE_GPRS -> "G"
            TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
            else -> "cell"
        }
    }
}
