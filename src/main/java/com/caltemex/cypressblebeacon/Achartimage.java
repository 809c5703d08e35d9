/*
 * Plots temperature and humidity from BLE beacon packets as two AChartEngine line charts placed in
 * the given FrameLayouts. setData maps each packet to a Record slot, claiming a free slot only
 * when the packet matches that slot's filter, and leaves a pending sample there. update then moves
 * pending samples into each slot's history, rebuilds both datasets, shifts the shared time labels,
 * advances the shared tick index, and clamps and relabels the axes. Records read the outer
 * mTimeIndex, so they must be updated before it advances. Clicking a chart makes its x range the
 * one copied to the other chart.
 */
package com.caltemex.cypressblebeacon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Achartimage {
    private GraphicalView mGv_tem, mGv_hum;
    private FrameLayout mFlm_tem, mFlm_hum;
    private XYMultipleSeriesRenderer mXymsr_tem, mXymsr_hum;
    private XYMultipleSeriesDataset mDataset_tem, mDataset_hum;
    /**
     * Current tick on the circular time axis, from 0 to TIME_RANGE-1. Record.update marks this
     * tick, and update advances it afterwards.
     */
    private int mTimeIndex;
    private Context mContext;

    /**
     * One time-of-day label per x position, filled with TIME_RANGE blanks by init. The shift in
     * update treats index 255 as the newest time.
     */
    private ArrayList<String> mList = new ArrayList<String>();
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

    // リセット時の表示範囲
    private double mResetValueTemXMin, mResetValueTemXMax;
    /**
     * Captured from the renderers at the end of init.
     */
    private double mResetValueTemYMin, mResetValueTemYMax;
    private double mResetValueHumXMin, mResetValueHumXMax;
    private double mResetValueHumYMin, mResetValueHumYMax;
    /**
     * Outer limits that update clamps the y axes to. getRenderer also uses them as the pan and
     * zoom limits.
     */
    private static final double HUM_Y_DMIN = 0;
    private static final double HUM_Y_DMAX = 105;
    private static final double TEM_Y_DMIN = -40;
    private static final double TEM_Y_DMAX = 85;
    /**
     * Slots indexed below Common.MAX_NUM_OF_FILTER follow filter i. Slot 10 is set up by init with
     * one fixed point and its legend hidden.
     */
    private Record [] mData_record = new Record[11];
    /**
     * When true, update copies the x range of the leading chart to the other chart.
     */
    private boolean mSyncDispMode = true;

    /**
     * Marker for an empty sample. Cast to byte it wraps to -24, and that value is the empty marker
     * in the humidity arrays.
     */
    private static final int DIS = 1000;
    /**
     * Chooses which chart leads the x sync: true for temperature, false for humidity. Set by the
     * click listeners.
     */
    private boolean mTemMakeSync = true;

    /**
     * init must run first because it creates both views. Each click makes the clicked chart the
     * x-range leader and reruns the axis and label pass without new data.
     */
    Achartimage(FrameLayout ftem, FrameLayout flm, Context c) {
        mFlm_tem = ftem;
        mFlm_hum = flm;
        mContext = c;

        init();
        mGv_tem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTemMakeSync = true;
                update(false, false, 1);
            }
        });
        mGv_hum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTemMakeSync = false;
                update(false, false, 1);
            }
        });

    }

    /**
     * Returns true when the packet updated an existing slot or claimed a free one. Returns false
     * for URL or unknown packets, and for packets that match no free slot.
     */
    public boolean setData(PacketInfo packet, String[] filter, String name) {
        String id;
        String sub_id = null;
        double temp = 0;
        double humi = 0;
        // The id keys the slot. TLM and UID packets use the device address, and BLE beacon packets
        // use UUID plus major.
        switch (packet.mType) {
            case Common.TYPE_EDDYSTONE_TLM:
                id = packet.mAddress;
                temp = Double.valueOf(packet.mBeacon.tlmStatus.temp);
                // TLM has no humidity. HUMIDITY_DUMMY is the value Record.update skips when
                // plotting humidity.
                humi = Common.HUMIDITY_DUMMY;
                break;
            case Common.TYPE_BLEBEACON:
                id = packet.mUuid + packet.mMajor;
                sub_id = packet.mMajor;
                temp = Double.valueOf(packet.mTem);
                humi = Double.valueOf(packet.mHum);
                break;
            case Common.TYPE_EDDYSTONE_URL:
                return false;
            case Common.TYPE_EDDYSTONE_UID:
                id = packet.mAddress;
                // The first 20 hex chars of the UID value are matched as namespace and the rest as
                // instance, while the legend shows the chars from 28 on. UID packets leave temp
                // and humi at 0 and never store them.
                sub_id = "0x" + packet.mBeacon.uidStatus.uidValue.substring(28);
                break;
            default:
                return false;
        }
        // Slots whose filter changed are released and emptied before matching, so the next packet
        // can claim them under the new filter.
        for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++) {
            if (packet.mFilterUpdated[i]) {
                mData_record[i].resetDeviceAssign();
                packet.mFilterUpdated[i] = false;
            }
        }
        boolean result = false;
        for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++) {
            // Existing slots are matched by id, ignoring case. Because TLM and UID packets share
            // the address as id, TLM temperatures land in a slot first claimed by a UID packet
            // from the same device.
            if (mData_record[i].isUsed() && mData_record[i].getId().compareToIgnoreCase(id) == 0) {
                if (!packet.mType.equals(Common.TYPE_EDDYSTONE_UID))
                    mData_record[i].setData(temp, humi);
                return true;
            }
        }
        // TLM packets never claim a slot; they only feed one already held by their address.
        if (packet.mType.equals(Common.TYPE_EDDYSTONE_TLM))
            return result;
        // The first free slot whose filter accepts the packet is claimed. A filter type of "01"
        // keeps UID packets out, "02" keeps BLE beacon packets out, and any other type lets both
        // be tested.
        for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++) {
            if (!mData_record[i].isUsed()) {
                // Filters are hex strings, so each *_LEN byte count is doubled to get a char
                // count.
                if (!filter[i].substring(Common.TYPE_OFFSET, Common.TYPE_OFFSET + Common.TYPE_LEN * 2).equals("01")
                        && packet.mType.equals(Common.TYPE_EDDYSTONE_UID)) {
                    String nid = filter[i].substring(Common.NID_OFFSET, Common.NID_OFFSET + Common.NID_LEN * 2);
                    result = (nid.compareToIgnoreCase(packet.mBeacon.uidStatus.uidValue.substring(0, 20)) == 0);
                    // The two hex chars just before the BID field act as its enable flag.
                    if (filter[i].substring(Common.BID_OFFSET - 2, Common.BID_OFFSET).equals("01")) {
                        String bid = filter[i].substring(Common.BID_OFFSET, Common.BID_OFFSET + Common.BID_LEN * 2);
                        // An enabled BID must match as well as the NID.
                        result = result && (bid.compareToIgnoreCase(packet.mBeacon.uidStatus.uidValue.substring(20)) == 0);
                    }
                    if (result) {
                        mData_record[i].setId(id, sub_id, name);
                        break;
                    }
                } else if (!filter[i].substring(Common.TYPE_OFFSET, Common.TYPE_OFFSET + Common.TYPE_LEN * 2).equals("02")
                        && packet.mType.equals(Common.TYPE_BLEBEACON)) {
                    String uuid = filter[i].substring(Common.UUID_OFFSET, Common.UUID_OFFSET + Common.UUID_LEN * 2);
                    // Dashes are stripped so the packet UUID compares against the plain hex in the
                    // filter.
                    result = (uuid.compareToIgnoreCase(packet.mUuid.replace("-", "")) == 0);
                    if (filter[i].substring(Common.MAJOR_OFFSET - 2, Common.MAJOR_OFFSET).equals("01")) {
                        // Chars 58 to 61 are read as a big-endian 16-bit value and compared as
                        // decimal text. For example, "0102" gives 258, which must equal
                        // packet.mMajor.
                        int major_int = ((Integer.parseInt(filter[i].substring(58, 60), 16) << 8) & 0xff00) + (Integer.parseInt(filter[i].substring(60, 62), 16) & 0xff);
                        result = result && (Integer.toString(major_int).equals(packet.mMajor));
                    }
                    if (result) {
                        mData_record[i].setId(id, sub_id, name);
                        // A new BLE beacon slot gets its first pending sample at once. A slot
                        // claimed by a UID packet stays empty until TLM data arrives.
                        mData_record[i].setData(temp, humi);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * When updatedata is true, pending samples are plotted and the tick advances by one. first
     * reseeds every label, and interval is the tick length in seconds. With updatedata false, only
     * the axes and labels are recomputed.
     */
    public void update(boolean updatedata, boolean first, long interval) {

        if (updatedata) {
            // Datasets are rebuilt from each slot's freshly filled series. Unused slots are still
            // added, but with empty series.
            mDataset_tem.clear();
            mDataset_hum.clear();
            for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++) {
                if (mData_record[i].isUsed()) {
                    mData_record[i].update();
                }
                mDataset_tem.addSeries(mData_record[i].getXYSeriesTem());
                mDataset_hum.addSeries(mData_record[i].getXYSeriesHum());
            }
            // Slot 10 is appended after the filter slots and is not updated again, so its fixed
            // point stays as init drew it.
            mDataset_tem.addSeries(mData_record[10].getXYSeriesTem());
            mDataset_hum.addSeries(mData_record[10].getXYSeriesHum());

            if (first) {
                Date date = new Date();
                long currentTime = date.getTime();
                for (int i=0; i<Common.TIME_RANGE; i++) {
                    // Label i is set to interval*(255-i) seconds before now, so index 255 is the
                    // current time. With an interval of 2, index 0 is 510 s ago.
                    date.setTime(currentTime-((255-i)*interval*1000));
                    mList.set(i, sdf.format(date));
                }
                mTimeIndex = 0;
            } else {
                // Each tick shifts every label one place left and writes the current time at 255,
                // matching the records, which plot the newest tick at the right edge.
                for (int i=0; i<255; i++) {
                    mList.set(i, mList.get(i+1));
                }
                mList.set(255, getDate());
                // The tick advances only after the records have used it, wrapping at TIME_RANGE.
                mTimeIndex++;
                if (mTimeIndex >= Common.TIME_RANGE) {
                    mTimeIndex = 0;
                }
            }
        }

        double tem_x_dmin = mXymsr_tem.getXAxisMin();
        double tem_x_dmax = mXymsr_tem.getXAxisMax();
        double hum_x_dmin = mXymsr_hum.getXAxisMin();
        double hum_x_dmax = mXymsr_hum.getXAxisMax();
        double tem_y_dmin = mXymsr_tem.getYAxisMin();
        double tem_y_dmax = mXymsr_tem.getYAxisMax();
        double hum_y_dmin = mXymsr_hum.getYAxisMin();
        double hum_y_dmax = mXymsr_hum.getYAxisMax();
        double tem_y_sub = tem_y_dmax - tem_y_dmin;
        double hum_y_sub = hum_y_dmax - hum_y_dmin;
        double tem_y_nmin;
        double tem_y_nmax;
        double hum_y_nmin;
        double hum_y_nmax;
        // The span is kept at 4 or more for the edge cases below, so a panned window pinned to a
        // limit keeps at least 4 units.
        if (tem_y_sub < 4) tem_y_sub = 4;
        if (hum_y_sub < 4) hum_y_sub = 4;
        // If the window was panned past a limit, it is pinned to that limit and keeps its span
        // where room allows. For example, -45..-30 becomes -40..-25.
        if (tem_y_dmin < TEM_Y_DMIN) {
            mXymsr_tem.setYAxisMin(TEM_Y_DMIN);
            if (tem_y_dmax > TEM_Y_DMAX) mXymsr_tem.setYAxisMax(TEM_Y_DMAX);
            else mXymsr_tem.setYAxisMax(TEM_Y_DMIN+tem_y_sub < TEM_Y_DMAX ? TEM_Y_DMIN+tem_y_sub : TEM_Y_DMAX);
        } else if (tem_y_dmax > TEM_Y_DMAX) {
            mXymsr_tem.setYAxisMax(TEM_Y_DMAX);
            mXymsr_tem.setYAxisMin(TEM_Y_DMAX-tem_y_sub > TEM_Y_DMIN ? TEM_Y_DMAX-tem_y_sub : TEM_Y_DMIN);
        } else if ((tem_y_dmax - tem_y_dmin) < 4) {
            // A span below 4 is widened to 4 around its centre. For example, 24..25 has centre
            // 24.5 and becomes 22.5..26.5; if that crosses a limit, the window becomes
            // limit..limit±4.
            tem_y_nmin = tem_y_dmin - 2 + (tem_y_dmax - tem_y_dmin) / 2;
            tem_y_nmax = tem_y_dmax + 2 - (tem_y_dmax - tem_y_dmin) / 2;
            if (tem_y_nmin < TEM_Y_DMIN) {
                mXymsr_tem.setYAxisMin(TEM_Y_DMIN);
                mXymsr_tem.setYAxisMax(TEM_Y_DMIN+4);
            } else if (tem_y_nmax > TEM_Y_DMAX) {
                mXymsr_tem.setYAxisMin(TEM_Y_DMAX-4);
                mXymsr_tem.setYAxisMax(TEM_Y_DMAX);
            } else {
                mXymsr_tem.setYAxisMin(tem_y_nmin);
                mXymsr_tem.setYAxisMax(tem_y_nmax);
            }
        }
        // Same clamping for humidity, using the 0..105 limits.
        if (hum_y_dmin < HUM_Y_DMIN) {
            mXymsr_hum.setYAxisMin(HUM_Y_DMIN);
            if (hum_y_dmax > HUM_Y_DMAX) mXymsr_hum.setYAxisMax(HUM_Y_DMAX);
            else mXymsr_hum.setYAxisMax(HUM_Y_DMIN+hum_y_sub < HUM_Y_DMAX ? HUM_Y_DMIN+hum_y_sub : HUM_Y_DMAX);
        } else if (hum_y_dmax > HUM_Y_DMAX) {
            mXymsr_hum.setYAxisMax(HUM_Y_DMAX);
            mXymsr_hum.setYAxisMin(HUM_Y_DMAX-hum_y_sub > HUM_Y_DMIN ? HUM_Y_DMAX-hum_y_sub : HUM_Y_DMIN);
        } else if ((hum_y_dmax - hum_y_dmin) < 4) {
            hum_y_nmin = hum_y_dmin - 2 + (hum_y_dmax - hum_y_dmin) / 2;
            hum_y_nmax = hum_y_dmax + 2 - (hum_y_dmax - hum_y_dmin) / 2;
            if (hum_y_nmin < HUM_Y_DMIN) {
                mXymsr_hum.setYAxisMin(HUM_Y_DMIN);
                mXymsr_hum.setYAxisMax(HUM_Y_DMIN+4);
            } else if (hum_y_nmax > HUM_Y_DMAX) {
                mXymsr_hum.setYAxisMin(HUM_Y_DMAX-4);
                mXymsr_hum.setYAxisMax(HUM_Y_DMAX);
            } else {
                mXymsr_hum.setYAxisMin(hum_y_nmin);
                mXymsr_hum.setYAxisMax(hum_y_nmax);
            }
        }
        // The leader's x range is copied to the other chart, so the two charts pan and zoom
        // together.
        if (mSyncDispMode) {
            if (mTemMakeSync) {
                hum_x_dmin = tem_x_dmin;
                hum_x_dmax = tem_x_dmax;
                mXymsr_hum.setXAxisMin(tem_x_dmin);
                mXymsr_hum.setXAxisMax(tem_x_dmax);
            } else {
                tem_x_dmin = hum_x_dmin;
                tem_x_dmax = hum_x_dmax;
                mXymsr_tem.setXAxisMin(hum_x_dmin);
                mXymsr_tem.setXAxisMax(hum_x_dmax);
            }
        }
        // About four labels per window: the range divided by 4, rounded. For example, 0..255 gives
        // a step of 64.
        int tem_dist = (int) ((tem_x_dmax - tem_x_dmin) / 4 + 0.5);
        int hum_dist = (int) ((hum_x_dmax - hum_x_dmin) / 4 + 0.5);
        // A range under 6 gives a step below 2, so the step is forced to 2 and the window widened.
        // The min moves first, and the max then uses the new range; for example, 10..12 becomes
        // 9..12.5.
        if (tem_dist < 2) {
            tem_dist = 2;
            tem_x_dmin = tem_x_dmin - (2 - (tem_x_dmax - tem_x_dmin) / 2);
            tem_x_dmax = tem_x_dmax + (2 - (tem_x_dmax - tem_x_dmin) / 2);
            mXymsr_tem.setXAxisMin(tem_x_dmin);
            mXymsr_tem.setXAxisMax(tem_x_dmax);
        }
        if (hum_dist < 2) {
            hum_dist = 2;
            hum_x_dmin = hum_x_dmin - (2 - (hum_x_dmax - hum_x_dmin) / 2);
            hum_x_dmax = hum_x_dmax + (2 - (hum_x_dmax - hum_x_dmin) / 2);
            mXymsr_hum.setXAxisMin(hum_x_dmin);
            mXymsr_hum.setXAxisMax(hum_x_dmax);
        }
        // Rounds half away from zero, so -2.5 becomes -3 and 2.5 becomes 3.
        int tem_x_min = (int) (tem_x_dmin > 0 ? tem_x_dmin + 0.5 : tem_x_dmin - 0.5);
        int tem_x_max = (int) (tem_x_dmax > 0 ? tem_x_dmax + 0.5 : tem_x_dmax - 0.5);
        int hum_x_min = (int) (hum_x_dmin > 0 ? hum_x_dmin + 0.5 : hum_x_dmin - 0.5);
        int hum_x_max = (int) (hum_x_dmax > 0 ? hum_x_dmax + 0.5 : hum_x_dmax - 0.5);

        mXymsr_tem.clearXTextLabels();
        mXymsr_hum.clearXTextLabels();

        // Labels sit at multiples of the step from 0, inside [x_min, min(x_max, TIME_RANGE)). For
        // example, window 40..120 with step 20 labels 40, 60, 80 and 100.
        for (int i=0; i<(Common.TIME_RANGE>tem_x_max?tem_x_max:Common.TIME_RANGE); i+=tem_dist) {
            if (i >= tem_x_min) mXymsr_tem.addXTextLabel(i, mList.get(i));
        }
        for (int i=0; i<(Common.TIME_RANGE>hum_x_max?hum_x_max:Common.TIME_RANGE); i+=hum_dist) {
            if (i >= hum_x_min) mXymsr_hum.addXTextLabel(i, mList.get(i));
        }

        // Redraws both views with the new ranges and labels.
        mGv_tem.invalidate();
        mGv_hum.invalidate();
    }

    /**
     * Empties every used slot, then rebuilds the datasets. mTimeIndex is zeroed after the update
     * because update advanced it; the labels are still shifted once.
     */
    public void clear() {
        for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++) {
            if (mData_record[i].isUsed()) mData_record[i].delete();
        }
        update(true, false, 1);
        mTimeIndex = 0;
    }

    /**
     * Restores the ranges captured in init, then reruns the clamp and label pass on that view.
     */
    public void reset() {
        mXymsr_tem.setXAxisMin(mResetValueTemXMin);
        mXymsr_tem.setXAxisMax(mResetValueTemXMax);
        mXymsr_tem.setYAxisMin(mResetValueTemYMin);
        mXymsr_tem.setYAxisMax(mResetValueTemYMax);
        mXymsr_hum.setXAxisMin(mResetValueHumXMin);
        mXymsr_hum.setXAxisMax(mResetValueHumXMax);
        mXymsr_hum.setYAxisMin(mResetValueHumYMin);
        mXymsr_hum.setYAxisMax(mResetValueHumYMax);

        update(false, false, 1);
    }

    /**
     * Must run before any other call: it creates the label list, renderers, datasets, records and
     * both views.
     */
    private void init() {
        final int [] colors = new int[]{
                Color.rgb(0, 73, 73),
                Color.rgb(0, 146, 146),
                Color.rgb(255, 109, 182),
                Color.rgb(255, 182, 119),
                Color.rgb(73, 0, 146),
                Color.rgb(182, 109, 255),
                Color.rgb(109, 182, 255),
                Color.rgb(182, 219, 255),
                Color.rgb(146, 0, 0),
                Color.rgb(146, 73, 0),
                Color.rgb(0, 0, 0) };
        final PointStyle[] styles = new PointStyle[] {
                PointStyle.CIRCLE, PointStyle.SQUARE, PointStyle.DIAMOND,
                PointStyle.TRIANGLE, PointStyle.X, PointStyle.CIRCLE,
                PointStyle.SQUARE, PointStyle.DIAMOND, PointStyle.TRIANGLE,
                PointStyle.X, PointStyle.X};

        for (int i=0; i<Common.TIME_RANGE; i++) {
            mList.add(" ");
        }
        mXymsr_tem = getRenderer("Temperature (\u2103)", true);
        mXymsr_hum = getRenderer("Humidity (%)", false);
        mDataset_tem = getDataset();
        mDataset_hum = getDataset();
        // Series and renderers are added in the same order because AChartEngine pairs them by
        // index. This makes slot i's colour and point style match its series.
        for (int i=0; i<11; i++) mData_record[i] = new Record(colors[i], styles[i]);
        for (int i=0; i<=10; i++) {
            mDataset_tem.addSeries(mData_record[i].getXYSeriesTem());
            mDataset_hum.addSeries(mData_record[i].getXYSeriesHum());
            mXymsr_tem.addSeriesRenderer(mData_record[i].getXYSeriesRendererTem());
            mXymsr_hum.addSeriesRenderer(mData_record[i].getXYSeriesRendererHum());
        }
        // setId with nulls marks slot 10 used, with the title "null   ", and its legend is then
        // hidden. Its -100 is stored as -1000 and drawn as one point at -100.0, at x =
        // TIME_RANGE-1, since mTimeIndex is still 0. That is below the temperature pan floor of
        // -40.
        mData_record[10].setId(null,null,null);
        mData_record[10].setData(-100, Common.HUMIDITY_DUMMY);
        mData_record[10].update();
        mData_record[10].showLegend(false);
        mGv_tem = ChartFactory.getLineChartView(mContext, mDataset_tem, mXymsr_tem);
        mGv_hum = ChartFactory.getLineChartView(mContext, mDataset_hum, mXymsr_hum);
        mFlm_tem.addView(mGv_tem);
        mFlm_hum.addView(mGv_hum);

        // Values set by getRenderer: x 0..255, temperature y 20..36, humidity y 0..105.
        mResetValueTemXMin = mXymsr_tem.getXAxisMin();
        mResetValueTemXMax = mXymsr_tem.getXAxisMax();
        mResetValueTemYMin = mXymsr_tem.getYAxisMin();
        mResetValueTemYMax = mXymsr_tem.getYAxisMax();
        mResetValueHumXMin = mXymsr_hum.getXAxisMin();
        mResetValueHumXMax = mXymsr_hum.getXAxisMax();
        mResetValueHumYMin = mXymsr_hum.getYAxisMin();
        mResetValueHumYMax = mXymsr_hum.getYAxisMax();

        mTimeIndex = 0;
    }

    private String getDate() {
        return sdf.format(new Date());
    }

    /**
     * Builds the shared look of one chart; tem selects the temperature y range and limits.
     */
    private XYMultipleSeriesRenderer getRenderer(String name, boolean tem) {
        int temColor = Color.rgb(255, 255, 255);
        int humColor = Color.rgb(255, 255, 255);

        XYMultipleSeriesRenderer xymsr = new XYMultipleSeriesRenderer();
        xymsr.setShowGrid(true);
        xymsr.setShowCustomTextGrid(true);
        xymsr.setGridColor(Color.rgb(176, 176, 176));
        xymsr.setXRoundedLabels(true);
        xymsr.setClickEnabled(true);
        if (tem) {
            xymsr.setMarginsColor(temColor);
            xymsr.setBackgroundColor(temColor);
            xymsr.setYLabels(4);
            xymsr.setYAxisMin(20);
            xymsr.setYAxisMax(36);
            xymsr.setPanLimits(new double[] { 0, Common.TIME_RANGE, TEM_Y_DMIN, TEM_Y_DMAX });
            xymsr.setZoomLimits(new double[] { 0, Common.TIME_RANGE, TEM_Y_DMIN, TEM_Y_DMAX });
        } else {
            xymsr.setMarginsColor(humColor);
            xymsr.setBackgroundColor(humColor);
            xymsr.setYLabels(3);
            xymsr.setYAxisMin(HUM_Y_DMIN);
            xymsr.setYAxisMax(HUM_Y_DMAX);
            xymsr.setPanLimits(new double[] { 0, Common.TIME_RANGE, HUM_Y_DMIN, HUM_Y_DMAX });
            xymsr.setZoomLimits(new double[] { 0, Common.TIME_RANGE, HUM_Y_DMIN, HUM_Y_DMAX });
        }
        xymsr.setApplyBackgroundColor(true);
        xymsr.setPanEnabled(true, true);
        xymsr.setZoomEnabled(true, true);
        xymsr.setChartTitle(name);
        xymsr.setShowLegend(true);
        xymsr.setFitLegend(true);
        xymsr.setXLabels(255);
        xymsr.setXAxisMin(0);
        xymsr.setXAxisMax(255);
        xymsr.setXLabelsAlign(Paint.Align.CENTER);
        // The final x label count is 0, so no numeric x labels are drawn; update supplies text
        // labels instead.
        xymsr.setXLabels(0);
        xymsr.setXLabelsColor(Color.BLACK);
        xymsr.setYLabelsAlign(Paint.Align.RIGHT);
        xymsr.setYLabelsColor(0, Color.BLACK);
        xymsr.setAxesColor(Color.BLACK);
        xymsr.setLabelsColor(Color.BLACK);

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Rows of Common.GRAPH_TEXTSIZE: medium and unknown densities use row 0, TV row 1, high
        // row 2, and xhigh and xxhigh row 3.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:   // 240
                xymsr.setMargins(new int[] { 0, 44, 22, 27 });
                xymsr.setChartTitleTextSize(Common.GRAPH_TEXTSIZE[2][0]);
                xymsr.setLegendTextSize(Common.GRAPH_TEXTSIZE[2][1]);
                xymsr.setLabelsTextSize(Common.GRAPH_TEXTSIZE[2][2]);
                break;
            case DisplayMetrics.DENSITY_XHIGH:   // 320, 480
            case DisplayMetrics.DENSITY_XXHIGH:
                xymsr.setMargins(new int[] { 0, 66, 40, 36 });
                xymsr.setChartTitleTextSize(Common.GRAPH_TEXTSIZE[3][0]);
                xymsr.setLegendTextSize(Common.GRAPH_TEXTSIZE[3][1]);
                xymsr.setLabelsTextSize(Common.GRAPH_TEXTSIZE[3][2]);
                break;
            case DisplayMetrics.DENSITY_MEDIUM: // 160
                xymsr.setMargins(new int[] { 0, 33, 18, 18 });
                xymsr.setChartTitleTextSize(Common.GRAPH_TEXTSIZE[0][0]);
                xymsr.setLegendTextSize(Common.GRAPH_TEXTSIZE[0][1]);
                xymsr.setLabelsTextSize(Common.GRAPH_TEXTSIZE[0][2]);
                break;
            case DisplayMetrics.DENSITY_TV:   // 213
                xymsr.setMargins(new int[] { 0, 44, 22, 27 });
                xymsr.setChartTitleTextSize(Common.GRAPH_TEXTSIZE[1][0]);
                xymsr.setLegendTextSize(Common.GRAPH_TEXTSIZE[1][1]);
                xymsr.setLabelsTextSize(Common.GRAPH_TEXTSIZE[1][2]);
                break;
            default:    //メイン解像度が不明な場合
                xymsr.setMargins(new int[] { 0, 33, 18, 18 });
                xymsr.setChartTitleTextSize(Common.GRAPH_TEXTSIZE[0][0]);
                xymsr.setLegendTextSize(Common.GRAPH_TEXTSIZE[0][1]);
                xymsr.setLabelsTextSize(Common.GRAPH_TEXTSIZE[0][2]);
        }


        return xymsr;
    }

    private XYMultipleSeriesDataset getDataset() {
        return new XYMultipleSeriesDataset();
    }

    private XYSeriesRenderer getXYSeriesRenderer(int color, PointStyle style, boolean tem) {
        float textSize = 20f;
        float lineWidth = 3f;
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setChartValuesTextSize(textSize);
        r.setChartValuesSpacing(10);
        r.setPointStyle(style);
        r.setFillPoints(true);
        r.setLineWidth(lineWidth);
        r.setChartValuesTextAlign(Paint.Align.RIGHT);
        r.setColor(color);
        if (!tem) {
            // Humidity point values get a percent format; temperature keeps the default format.
            NumberFormat format = NumberFormat.getPercentInstance();
            r.setChartValuesFormat(format);
        }
        return r;
    }

    /**
     * One device's history: a ring buffer of Common.CAPACITY samples, plus a bitset marking which
     * of the TIME_RANGE ticks hold one. The bitset's set bits, oldest first, map in order onto the
     * newest samples in the ring.
     */
    class Record {
        private XYSeriesRenderer mSeriesrenderer_tem;
        private XYSeriesRenderer mSeriesrenderer_hum;
        private XYSeries mSeries_tem;
        private XYSeries mSeries_hum;
        /**
         * Temperature samples are stored in tenths of a degree, and humidity samples as whole
         * values. Empty entries hold DIS.
         */
        private short [] mData_tem;
        private byte  [] mData_hum;
        private boolean  mUse;
        private String   mId;
        /**
         * Pending sample from setData. The next update consumes it and resets it to DIS.
         */
        private short mNew_data_tem;
        private byte mNew_data_hum;
        private BitSet mDataIndex;
        /**
         * Next write position in the ring buffer, wrapping at CAPACITY.
         */
        private int mDataPtr;

        /**
         * Starts unused, with empty arrays and the legend hidden until setId.
         */
        Record(int color, PointStyle style) {
            mSeriesrenderer_tem = getXYSeriesRenderer(color, style, true);
            mSeriesrenderer_hum = getXYSeriesRenderer(color, style, false);
            mSeries_tem = new XYSeries("");
            mSeries_hum = new XYSeries("");
            mData_tem = new short[Common.CAPACITY];
            mData_hum = new byte[Common.CAPACITY];
            mUse = false;
            mId = "";

            showLegend(false);

            for (int i=0; i<Common.CAPACITY; i++) {
                mData_tem[i] = DIS;
                mData_hum[i] = (byte) DIS;
            }
            mNew_data_tem = DIS;
            mNew_data_hum = (byte) DIS;
            mDataIndex = new BitSet(Common.TIME_RANGE);
            mDataPtr = 0;
        }

        boolean isUsed() { return mUse; }
        String getId() { return mId; }

        /**
         * The legend title is name, or subID when name is null.
         */
        void setId(String id, String subID, String name) {
            mId = id;
            if (name == null) {
                mSeries_tem.setTitle(subID + "   ");
                mSeries_hum.setTitle(subID + "   ");
            } else {
                mSeries_tem.setTitle(name + "   ");
                mSeries_hum.setTitle(name + "   ");
            }
            mUse = true;
            showLegend(true);
        }

        /**
         * Truncates to storage units: 23.47 becomes 234, drawn as 23.4, and a humidity of 55.9
         * becomes 55.
         */
        void setData(double tem, double hum) {
            mNew_data_tem = (short)(10.0*tem);
            mNew_data_hum = (byte)hum;
        }

        /**
         * Returns the slot to its constructed state, so the next setId starts with no history.
         */
        void delete() {
            for (int i=0; i<Common.CAPACITY; i++) {
                mData_tem[i] = DIS;
                mData_hum[i] = (byte) DIS;
            }
            mNew_data_tem = DIS;
            mNew_data_hum = (byte) DIS;
            mSeries_tem.setTitle("");
            mSeries_hum.setTitle("");
            mUse = false;
            mSeries_tem.clear();
            mSeries_hum.clear();
            showLegend(false);
            mDataIndex.clear();
            mDataPtr= 0;
        }

        /**
         * Frees the slot as delete() does, samples and tick bits included, so the device that
         * claims it next does not show the old device's history.
         */
        void resetDeviceAssign() {
            delete();
        }

        /**
         * Marks or clears the current tick and stores any pending sample. It then rebuilds both
         * series from the oldest tick to the current one.
         */
        void update() {

            if (mNew_data_tem != DIS) {
                mDataIndex.set(mTimeIndex, true);
            } else {
                mDataIndex.set(mTimeIndex, false);
            }
            // With no marked ticks the series stay cleared.
            int count_data = mDataIndex.cardinality();
            int count_plot = 0;
            int first;
            int j,k;
            mSeries_tem.clear();
            mSeries_hum.clear();
            if (count_data == 0) {
                return;
            }
            // The oldest marked tick is the first set bit after the current tick, wrapping to the
            // start.
            first = mDataIndex.nextSetBit(mTimeIndex+1);
            if (first < 0) {
                j = mDataIndex.nextSetBit(0);
            } else {
                j = mDataIndex.nextSetBit(mTimeIndex+1);
            }

            if (mNew_data_tem != DIS) {

                // Since at most one bit is added per call, clearing the oldest tick keeps the
                // marked count from exceeding the samples the ring holds.
                if (count_data > Common.CAPACITY) {
                    mDataIndex.set(j, false);
                    count_data--;
                    if (mDataIndex.nextSetBit(j+1) < 0) mDataIndex.nextSetBit(0);
                    else mDataIndex.nextSetBit(j+1);
                }
                mData_tem[mDataPtr] = mNew_data_tem;
                mData_hum[mDataPtr] = mNew_data_hum;

                mNew_data_tem = DIS;
                mNew_data_hum = (byte) DIS;
                mDataPtr++;
                if (mDataPtr >= Common.CAPACITY) mDataPtr = 0;
            }
            // Ticks after the current one are the oldest, so they are walked first. Ticks from 0
            // through the current one follow.
            for (int i=(mTimeIndex+1); i<Common.TIME_RANGE; i++) {
                if (mDataIndex.get(i)) {
                    // The sample for the n-th marked tick lies (count_data - n) places behind the
                    // write pointer. For example, with mDataPtr 3 and count_data 4, the first
                    // sample is at CAPACITY-1.
                    j = mDataPtr-(count_data-count_plot);
                    if (j < 0) j += Common.CAPACITY;
                    count_plot++;
                    // The x position is the tick's age slot: the tick after the current one maps
                    // to 0, and the current tick maps to TIME_RANGE-1.
                    k = i - (mTimeIndex+1);

                    mSeries_tem.add(k, mData_tem[j]/10.0);
                    // HUMIDITY_DUMMY is the marker set for Eddystone-TLM packets, which carry
                    // no humidity. Those ticks get a temperature point but no humidity point.
                    if (mData_hum[j] != Common.HUMIDITY_DUMMY) mSeries_hum.add(k, mData_hum[j]);

                    if (count_plot >= count_data) return;
                }
            }
            for (int i=0; i<=mTimeIndex; i++) {
                if (mDataIndex.get(i)) {
                    j = mDataPtr-(count_data-count_plot);
                    if (j < 0) j += Common.CAPACITY;
                    count_plot++;
                    // Ticks here wrapped past the end, so TIME_RANGE is added to keep their x
                    // positions after the older ticks.
                    k = i + Common.TIME_RANGE - (mTimeIndex+1);

                    mSeries_tem.add(k, mData_tem[j]/10.0);
                    if (mData_hum[j] != Common.HUMIDITY_DUMMY) mSeries_hum.add(k, mData_hum[j]);

                    if (count_plot >= count_data) return;
                }
            }
        }

        /**
         * Toggles this slot's legend entry on both charts together.
         */
        void showLegend(boolean y) {
            mSeriesrenderer_tem.setShowLegendItem(y);
            mSeriesrenderer_hum.setShowLegendItem(y);
        }

        XYSeriesRenderer getXYSeriesRendererTem() { return mSeriesrenderer_tem; }
        XYSeriesRenderer getXYSeriesRendererHum() { return mSeriesrenderer_hum; }
        XYSeries getXYSeriesTem() { return mSeries_tem; }
        XYSeries getXYSeriesHum() { return mSeries_hum; }

    }

}
