package com.caltemex.cypressblebeacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.FrameLayout;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does and plays scan records through the radio's callback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CY_UUID = "0005000100001000800000805F9B0131";
    static final String NID = "CB6F15CEC02A41F76AB1";
    /** TLM version 0: 3000 mV, 23.5 degrees, 16 PDUs, 10 s since power-on. */
    static final String TLM = "2000" + "0BB8" + "1780" + "00000010" + "00000064";
    /** URL frame for http://www.example.com/ */
    static final String URL = "10EB00" + "6578616D706C65" + "00";

    HomePageActivity app;
    ActivityController<HomePageActivity> controller;

    HomePageActivity start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        app = controller.get();
        return app;
    }

    /** Stops the scan, which also ends the graph's refresh timer. */
    @After
    public void stopScan() {
        if (app != null && !app.isFinishing() && ((Button) app.findViewById(R.id.scan)).getText().toString().equals("Stop")) {
            click(R.id.scan);
        }
    }

    Button click(int id) {
        Button b = (Button) app.findViewById(id);
        b.performClick();
        idle();
        return b;
    }

    /** One tick of the graph's refresh timer. */
    void refresh() {
        ((GraphFragment) app.getSupportFragmentManager().findFragmentById(R.id.main_view)).imageUpdate.run();
    }

    GraphicalView chart(int frame) {
        return (GraphicalView) ((FrameLayout) app.findViewById(frame)).getChildAt(0);
    }

    XYSeries series(int frame, int slot) {
        return chart(frame).getDataset().getSeriesAt(slot);
    }

    /** The legend titles of the ten graph slots. */
    String titles() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 10; i++) s.append(series(R.id.flm_tem, i).getTitle().trim()).append('|');
        return s.toString();
    }

    /** How many scan callbacks the radio has registered. */
    static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /** Delivers a scan record from the given address as the radio would. */
    static void receive(String address, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(adapter.getRemoteDevice(address), -60, record);
        }
        idle();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** A BLE Beacon record: humidity byte, then temperature byte, as the sensor sends them. */
    static byte[] beacon(String uuid, int major, int hum, int tem) {
        return pad(hex("0201061AFF4C000215" + uuid + String.format("%04X%02X%02X", major, hum, tem) + "C5"));
    }

    /** An Eddystone record around one frame (frame type first). */
    static byte[] eddystone(String frame) {
        return pad(hex("0201060303AAFE" + String.format("%02X", frame.length() / 2 + 3) + "16AAFE" + frame));
    }

    static byte[] uid(String nid, String bid) {
        return eddystone("00EB" + nid + bid + "0000");
    }

    static byte[] pad(byte[] record) {
        return java.util.Arrays.copyOf(record, 62);
    }
}
