/*
 * Tests the graph page: plotting when the refresh timer fires, clearing, resetting zoom, and
 * copying the x range between the temperature and humidity charts. It also covers how filters
 * assign beacon and Eddystone packets to the ten slots, and checks that the refresh timer is
 * cancelled when the activity is destroyed. filter() writes a stored filter string in the same
 * form the filter dialog does, so tests can seed preferences directly, and FilterSettingsTest uses
 * it to check what the dialog saved.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/** The temperature and humidity graphs. */
public class GraphTest extends AppTestBase {

    /** A filter as the filter dialog writes it. */
    static String filter(int type, String uuid, String major, String nid, String bid) {
        // Type is written as two decimal digits; a null major or BID is written as a fixed
        // disabled form, otherwise as flag 01 followed by the hex value, so type 2 with major
        // "0105" gives ...0102140201<uuid>0403010105....
        return "0200010301" + String.format("01%02d", type) + "140201" + uuid
                + (major == null ? "0403000001" : "040301" + major) + "0C0401" + nid
                + (bid == null ? "080500010000000000" : "080501" + bid);
    }

    @Test
    public void plotsOnRefreshClearsResetsZoomAndTapSyncsRange() throws InterruptedException {
        start();
        receive("00:00:00:00:00:01", beacon(CY_UUID, 300, 0x80, 0x64));
        XYSeries tem = series(R.id.flm_tem, 0);
        // Polls up to 200 times at 50 ms, about 10 s, because the tick runs on a java.util.Timer
        // thread rather than on the looper.
        for (int i = 0; i < 200 && tem.getItemCount() == 0; i++) {
            Thread.sleep(50);   // the refresh timer's first tick comes 1 s after the scan starts
            idle();
        }
        // The legend title is the major padded to six characters.
        assertEquals("300   ", tem.getTitle());
        assertEquals(1, tem.getItemCount());
        // The first point sits at x 255, the right end of the 0 to 255 axis, whose labels fall
        // every 64.
        assertEquals(255, tem.getX(0), 0);
        assertEquals(21.8, tem.getY(0), 1e-9);
        assertEquals(56, series(R.id.flm_hum, 0).getY(0), 0);
        XYMultipleSeriesRenderer temRange = chart(R.id.flm_tem).getRenderer();
        assertTrue(temRange.getSeriesRendererAt(0).isShowLegendItem());
        assertEquals("[0.0, 64.0, 128.0, 192.0]", temRange.getXTextLabels().keySet().toString());

        // Clear empties the series, blanks its title and hides its legend entry.
        click(R.id.clear);
        assertEquals(0, tem.getItemCount());
        assertEquals("", tem.getTitle());
        assertFalse(temRange.getSeriesRendererAt(0).isShowLegendItem());

        XYMultipleSeriesRenderer humRange = chart(R.id.flm_hum).getRenderer();
        temRange.setXAxisMin(100);
        temRange.setXAxisMax(200);
        temRange.setYAxisMin(0);
        // The graph button resets the zoom to x 0 to 255 with y starting at 20.
        click(R.id.graph);
        assertEquals(0, temRange.getXAxisMin(), 0);
        assertEquals(255, temRange.getXAxisMax(), 0);
        assertEquals(20, temRange.getYAxisMin(), 0);

        humRange.setXAxisMin(50);
        humRange.setXAxisMax(150);
        // Tapping the humidity chart copies its x range to the temperature chart, and the labels
        // are rebuilt at quarter steps: 50, 75, 100 and 125 for a range 100 wide.
        chart(R.id.flm_hum).performClick();
        assertEquals(50, temRange.getXAxisMin(), 0);
        assertEquals(150, temRange.getXAxisMax(), 0);
        assertEquals("[50.0, 75.0, 100.0, 125.0]", temRange.getXTextLabels().keySet().toString());
    }

    @Test
    public void enabledMajorAndBidMustMatchAlongWithUuidAndNid() {
        // Filter 1 also requires major 1, and filter 2 requires BID 222222222222 as well as its
        // NID.
        pref("filter_id_01", filter(0, CY_UUID, "0001", NID, null));
        pref("filter_id_02", filter(0, CY_UUID, null, "11111111111111111111", "222222222222"));
        start();
        receive("00:00:00:00:00:01", beacon("11111111222233334444555555555555", 1, 0x80, 0x64));
        receive("00:00:00:00:00:02", uid("33333333333333333333", "222222222222"));
        // The wrong UUID and the wrong NID match nothing, so all ten slots stay empty.
        assertEquals("||||||||||", titles());

        receive("00:00:00:00:00:01", beacon(CY_UUID, 1, 0x80, 0x64));
        receive("00:00:00:00:00:02", uid("11111111111111111111", "222222222222"));
        // The beacon slot is titled with its major, and the UID slot with the last two BID bytes,
        // 0x2222.
        assertEquals("1|0x2222|||||||||", titles());
    }

    @Test
    public void typeExcludesTlmFeedsOnlyAClaimedSlotAndTenSlotsAtMost() {
        for (int i = 1; i <= 10; i++) {
            // Ten identical Eddystone-type filters.
            pref(String.format("filter_id_%02d", i), filter(2, CY_UUID, null, NID, null));
        }
        start();
        receive("00:00:00:00:00:01", beacon(CY_UUID, 1, 0x80, 0x64));
        receive("00:00:00:00:00:09", eddystone(TLM));
        // The beacon fails the Eddystone type, and a TLM from an address with no slot claims none.
        assertEquals("||||||||||", titles());

        receive("00:00:00:00:00:02", uid(NID, "0102030405FF"));
        receive("00:00:00:00:00:02", eddystone(TLM));
        refresh();
        // The TLM from the device holding slot 0 plots 23.5 degrees there and adds no humidity
        // point.
        assertEquals("0x05FF||||||||||", titles());
        assertEquals(23.5, series(R.id.flm_tem, 0).getY(0), 1e-9);
        assertEquals(0, series(R.id.flm_hum, 0).getItemCount());

        // Ten new addresses fill slots 1 to 9; the tenth finds no free slot and is dropped.
        for (int i = 10; i < 20; i++) {
            receive("00:00:00:00:00:" + i, uid(NID, "0102030405FF"));
        }
        assertEquals("0x05FF|0x05FF|0x05FF|0x05FF|0x05FF|0x05FF|0x05FF|0x05FF|0x05FF|0x05FF|", titles());
    }

    @Test
    public void refreshTimerEndsWhenTheAppCloses() throws Exception {
        start();
        // Reads the private timer by reflection; once the timer is cancelled on destroy, schedule
        // throws IllegalStateException.
        Field timer = GraphFragment.class.getDeclaredField("mTimerUpdate");
        timer.setAccessible(true);
        Timer refresh = (Timer) timer.get(app.getSupportFragmentManager().findFragmentById(R.id.main_view));
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> refresh.schedule(new TimerTask() {
            public void run() {}
        }, 0));
    }
}
