/*
 * Sets up shadowed connectivity, Wi-Fi and telephony services plus a sticky battery broadcast. It
 * then checks the JSON that NetMonitor.snapshot returns: network type t, Wi-Fi w, cell c, battery
 * percent bat and charging flag chg. It also checks that start and stop register and clear the
 * signal-strength listener, and that missing Wi-Fi or cell data leaves its key out entirely.
 */
package com.telsavio.pocptt.net

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.SignalStrengthBuilder

@RunWith(RobolectricTestRunner::class)
class NetMonitorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val tm = shadowOf(ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val cm = shadowOf(ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    private val wm = shadowOf(ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager)

    /**
     * A networkId of -1 is the platform's value for no configured network, and the second test
     * uses it to mean Wi-Fi is absent.
     */
    private fun wifi(networkId: Int) = ShadowWifiInfo.newInstance().also {
        shadowOf(it).setSSID("Office"); shadowOf(it).setRssi(-60); shadowOf(it).setNetworkId(networkId)
    }

    @Test fun snapshotReportsWifiCellAndBattery() {
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        wm.setConnectionInfo(wifi(1))
        tm.setSimState(TelephonyManager.SIM_STATE_READY)
        tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        tm.setNetworkOperatorName("TelcoX")
        // Level 45 of scale 50 gives the 90 percent that is asserted for bat.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))

        val monitor = NetMonitor(ctx)
        monitor.start()
        // start listens for signal strengths only.
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, tm.eventFlags)
        // Set after start, so the registered listener receives it. The RSRP of -90 is the value
        // that appears as d.
        tm.setSignalStrength(SignalStrengthBuilder.newBuilder()
            .setCellSignalStrengths(listOf(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRssi(-60).build())).build())
        val s = monitor.snapshot()
        monitor.stop()
        assertEquals(PhoneStateListener.LISTEN_NONE, tm.eventFlags)

        assertEquals("wifi", s.getString("t"))
        assertEquals("""{"s":"Office","r":-60,"l":4}""", s.getJSONObject("w").toString())
        // Compared as whole strings, so the order in which fields are added matters as well as
        // their values.
        assertEquals("""{"t":"LTE","d":-90,"l":3,"o":"TelcoX"}""", s.getJSONObject("c").toString())
        assertEquals(90, s.getInt("bat"))
        assertEquals(true, s.getBoolean("chg"))
    }

    @Test fun snapshotLeavesOutWhatIsMissing() {
        // No active network is reported as type none.
        cm.setActiveNetworkInfo(null)
        wm.setConnectionInfo(wifi(-1))
        tm.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        val s = NetMonitor(ctx).snapshot()
        assertEquals("none", s.getString("t"))
        assertFalse(s.has("w"))
        assertFalse(s.has("c"))
    }
}
