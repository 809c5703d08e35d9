/*
 * Shows received beacon packets as a capped, scrolling list. Packets arrive through the
 * HomePageCallbacks setData call and are appended to the adapter's list until Common.MAXLOGSCREEN
 * rows exist. getView then formats each row by packet type. clear() empties both the list and the
 * counter, and reset() only scrolls back to the top, while start() and stop() do nothing. The view
 * and adapter are built on the first onCreateView and reused by every later call.
 */
package com.caltemex.cypressblebeacon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class LogFragment extends Fragment implements HomePageActivity.HomePageCallbacks {
    private ListView mListview;

    /**
     * Number of packets added since the last clear; it stays equal to the adapter's list size and
     * is capped by setData.
     */
    private int mLogNumber;

    private LogListAdapter mLogListAdapter;

    private SimpleDateFormat mSdf;

    /**
     * Inflated once and returned by every later onCreateView, so the list, its adapter and the
     * logged rows survive the view being requested again.
     */
    private View mView = null;


    // Adapter for holding the logged packets.
    private class LogListAdapter extends BaseAdapter {
        private ArrayList<PacketInfo> mLogArray;
        private LayoutInflater mInflater;

        public LogListAdapter() {
            super();
            mLogArray = new ArrayList<PacketInfo>();
            // Needs the fragment to be attached; the adapter is only built from onCreateView, when
            // getActivity() is set.
            mInflater = LogFragment.this.getActivity().getLayoutInflater();
        }

        public boolean addData(PacketInfo packet) {

            // Always appends and returns true; the size cap is enforced by the caller, setData.
            mLogArray.add(packet);

            return true;
        }

        public void clear() {
            mLogArray.clear();
        }

        @Override
        public int getCount() {
            return mLogArray.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            PacketInfo packet;
            // General ListView optimization code.
            if (view == null) {
                view = mInflater.inflate(R.layout.list_log_item, null);
            }

            TextView str_line_1 = (TextView) view.findViewById(R.id.str_line_1);
            TextView str_line_2 = (TextView) view.findViewById(R.id.str_line_2);
            TextView str_line_3 = (TextView) view.findViewById(R.id.str_line_3);

            packet = mLogArray.get(i);

            switch (packet.mType)
            {
                case Common.TYPE_BLEBEACON:
                    str_line_1.setText(mSdf.format(packet.mDate) + ", " + packet.mType + "\n" +
                            "Major: " + packet.mMajor + ", " +
                            "Sensor: 0x" + packet.mMinor);
                    str_line_2.setText("Temperature: " + packet.mTem + "\u2103" + ", " + "Humidity: " + packet.mHum + "%");

                    break;

                case Common.TYPE_EDDYSTONE_UID:
                    str_line_1.setText(mSdf.format(packet.mDate) + ", " + packet.mType + "\n" +
                            "0x" + packet.mBeacon.uidStatus.uidValue.substring(0, 20));
                    str_line_2.setText("0x" + packet.mBeacon.uidStatus.uidValue.substring(20));
                    break;

                case Common.TYPE_EDDYSTONE_URL:
                    str_line_1.setText(mSdf.format(packet.mDate) + ", " + packet.mType);
                    str_line_2.setText(packet.mBeacon.urlStatus.urlValue);
                    break;

                case Common.TYPE_EDDYSTONE_TLM:
                    str_line_1.setText(mSdf.format(packet.mDate) + ", " + packet.mType);

                    // Characters 30 to 33 of the raw hex string are shown as the sensor value.
                    str_line_2.setText("Sensor: 0x" + packet.mRaw.substring(30, 34) + ", " +
                            "Temperature: " + packet.mBeacon.tlmStatus.temp + "\u2103");
                    break;
                default:
                    return view;

            }
            str_line_3.setText(packet.mRaw);

            return view;
        }
    }

    public LogFragment() {
        // Locale.US keeps the digits and separators the same whatever the device locale is.
        mSdf = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.US);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) {

            mView = inflater.inflate(R.layout.fragment_log, container, false);

            mListview = (ListView) mView.findViewById(R.id.listView_log);

            mLogListAdapter = new LogListAdapter();

            mListview.setAdapter(mLogListAdapter);

            mLogNumber = 0;
        }
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void start() {
    }

    @Override
    public void setData(PacketInfo packet,String[] idFilter) {
        if(!isDetached() && getActivity()!=null)
        {
            // Once MAXLOGSCREEN rows exist, further packets are dropped until clear() resets the
            // count; with a cap of 3, for example, the fourth packet is ignored.
            if (mLogNumber<Common.MAXLOGSCREEN)
            {
                mLogNumber++;
                mLogListAdapter.addData(packet);
                mLogListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void clear() {
        if(!isDetached() && getActivity()!=null)
        {
            // Count and list are reset together, so the cap starts again from zero.
            mLogNumber = 0;
            mLogListAdapter.clear();
            mLogListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
        // Scrolls to the first row without changing the logged rows.
        if(!isDetached() && getActivity()!=null)
            mListview.smoothScrollToPosition(0);
    }
}
