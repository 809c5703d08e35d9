/*
 * Fragment listing detected beacons, fed by its host through the HomePageCallbacks methods. Each
 * setData call keys the packet, stores it in one of MAX_NUM_OF_DEVICES adapter slots, rebuilds the
 * row order and refreshes the list, and clear frees every slot. Tapping a row passes that slot's
 * latest packet to HomePageActivity.openDeviceInfoScreen. Updates are dropped while the fragment
 * has no activity.
 */
package com.caltemex.cypressblebeacon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DeviceFragment extends Fragment implements HomePageActivity.HomePageCallbacks {
    private View mView = null;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private ListView mListview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and adapter are built once and reused when the fragment's view is recreated, so
        // the list keeps its rows.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_device, container, false);
            mListview = (ListView) mView.findViewById(R.id.listView_device);
            // The adapter takes its inflater from getActivity(), so it must be built while
            // attached, as it is here.
            mLeDeviceListAdapter = new LeDeviceListAdapter();
            mListview.setAdapter(mLeDeviceListAdapter);
        }
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void showDeviceInfo(PacketInfo packetInfo) {
        Activity parent = getActivity();
        // Only a HomePageActivity host can open the detail screen, and otherwise the tap does
        // nothing.
        if( parent != null && parent instanceof HomePageActivity) {
            ((HomePageActivity) parent).openDeviceInfoScreen(packetInfo);
        }
    }

    @Override
    public void start() {}

    @Override
    public void setData(PacketInfo packetInfo, String[] idFilter) {
        // Updates are skipped while no activity is attached. beforeChange must run before
        // notifyDataSetChanged, because getView reads rows through mListOrder.
        if ((!this.isDetached()) && getActivity() != null) {
            mLeDeviceListAdapter.addData(packetInfo);
            mLeDeviceListAdapter.beforeChange();
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        if ((!this.isDetached()) && getActivity() != null) {
            mLeDeviceListAdapter.clear();
            mLeDeviceListAdapter.beforeChange();
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void stop() {}

    @Override
    public void reset() {
        if ((!this.isDetached()) && getActivity() != null) {
            mListview.smoothScrollToPosition(0);
        }
    }

    /**
     * A device keeps its slot until clear(). Row order is slot order, rebuilt by beforeChange.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Number of used slots, kept by ListManage.addId and deleteId. getCount returns it, and
         * beforeChange fills that many entries of mListOrder.
         */
        private int   mNumOfDevices = 0;
        /**
         * Maps row position to slot index. Entries past mNumOfDevices are stale and never read.
         */
        private int[] mListOrder = new int[Common.MAX_NUM_OF_DEVICES];
        private ListManage[] mListManage = new ListManage[Common.MAX_NUM_OF_DEVICES];


        LeDeviceListAdapter() {
            for(int i = 0; i < Common.MAX_NUM_OF_DEVICES; i++) {
                mListManage[i] = new ListManage();
            }
            mInflater = DeviceFragment.this.getActivity().getLayoutInflater();
        }

        /**
         * Returns true when the packet was stored. Beacon frames are keyed by UUID plus major, and
         * Eddystone UID and URL frames by address. TLM and other types are ignored.
         */
        public boolean addData(PacketInfo packetInfo) {
            boolean result = false;
            String dataStr = "";

            switch (packetInfo.mType) {
                case Common.TYPE_BLEBEACON:
                    dataStr = packetInfo.mUuid + packetInfo.mMajor;
                    break;
                case Common.TYPE_EDDYSTONE_UID:
                case Common.TYPE_EDDYSTONE_URL:
                    dataStr = packetInfo.mAddress;
                    break;
                case Common.TYPE_EDDYSTONE_TLM:
                default:
                    return result;
            }

            for(int i = 0; i < Common.MAX_NUM_OF_DEVICES; i++) {
                // Ids are compared ignoring case. A match of a different type, e.g. a URL frame at
                // an address whose slot holds a UID frame, is dropped and returns false.
                if(mListManage[i].isUsed() && mListManage[i].getId().compareToIgnoreCase(dataStr) == 0) {
                    if(mListManage[i].getInfo().mType.equals(packetInfo.mType) ) {
                        mListManage[i].setData(packetInfo);
                        result = true;
                    }
                    return result;
                }
            }
            // A new id takes the lowest free slot, and with all slots in use it is dropped.
            for(int i = 0; i < Common.MAX_NUM_OF_DEVICES; i++) {
                if(!mListManage[i].isUsed()) {
                    mListManage[i].addId(dataStr,packetInfo);
                    result = true;
                    return result;
                }
            }
            return result;
        }

        public void clear() {
            for(int i = 0; i < Common.MAX_NUM_OF_DEVICES; i++) {
                if(mListManage[i].isUsed()) {
                    // deleteId only frees the slot and lowers the count. The old packet stays
                    // until addId overwrites it.
                    mListManage[i].deleteId();
                }
            }
        }

        /**
         * Lists used slots in index order, so rows follow slot order rather than arrival or signal
         * strength.
         */
        public void beforeChange() {
            int cnt = 0;
            for(int i = 0; i < Common.MAX_NUM_OF_DEVICES; i++) {
                if(mListManage[i].isUsed()) {
                    mListOrder[cnt++] = i;
                }
            }
        }

        @Override
        public int getCount() {
            return mNumOfDevices;
        }

        @Override
        public Object getItem(int i) {
            // Item and id are both just the row position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            PacketInfo packetInfo;

            if (view == null) {
                view = mInflater.inflate(R.layout.list_device_item, null);
            }
            TextView str_line_0 = (TextView) view.findViewById(R.id.str_line_0);
            TextView str_line_0s = (TextView) view.findViewById(R.id.str_line_0_secret);
            TextView str_line_1 = (TextView) view.findViewById(R.id.str_line_1);
            TextView str_line_2 = (TextView) view.findViewById(R.id.str_line_2);

            // Row i maps to its slot through mListOrder, so beforeChange must have run since the
            // last add or clear.
            packetInfo = mListManage[mListOrder[i]].getInfo();
            switch (packetInfo.mType) {
                case Common.TYPE_BLEBEACON :
                    str_line_0.setText("Ble Beacon");
                    str_line_1.setText("UUID: " + packetInfo.mUuid);
                    str_line_2.setText("Major: " + packetInfo.mMajor + ", Sensor: 0x" +
                                                packetInfo.mMinor + ", RSSI: " + packetInfo.mRssi + " dBm");
                    break;
                case Common.TYPE_EDDYSTONE_UID:
                    str_line_0.setText("Eddystone");
                    // The UID value's first 20 hex characters are the NID and the rest are the
                    // BID.
                    str_line_1.setText("NID: " + packetInfo.mBeacon.uidStatus.uidValue.substring(0, 20));
                    str_line_2.setText("BID: " + packetInfo.mBeacon.uidStatus.uidValue.substring(20) + ", RSSI: " + packetInfo.mRssi + " dBm");
                    break;
                case Common.TYPE_EDDYSTONE_URL:
                    str_line_0.setText("Eddystone");
                    str_line_1.setText("URL: " + packetInfo.mBeacon.urlStatus.urlValue);
                    str_line_2.setText("RSSI: " + packetInfo.mRssi + " dBm");
                    break;
                case Common.TYPE_EDDYSTONE_TLM:
                    // TLM frames are never stored by addData, so the view is returned unchanged.
                    return view;
                default:
                    return view;
            }
            /* The address is kept in an invisible view */
            str_line_0s.setText(packetInfo.mAddress);
            // Colour 0 is fully transparent ARGB, so the address stays in the row but cannot be
            // seen.
            str_line_0s.setTextColor(0);

            // One address can have several rows (beacon and Eddystone frames), so a click opens
            // the row's own slot.
            final int slot = mListOrder[i];
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The slot is read at click time, so the detail screen gets the newest packet
                    // in that slot.
                    showDeviceInfo(mListManage[slot].getInfo());
                }
            });
            return view;
        }
        /**
         * One slot: mUse marks it taken, mId holds the key from addData, and mInfo holds the
         * latest packet for that key.
         */
        class ListManage {
            private boolean    mUse = false;
            private String     mId = "";
            private PacketInfo mInfo;

            boolean isUsed() {
                return mUse;
            }

            void addId(String id, PacketInfo packetInfo){
                mId = id;
                mInfo = packetInfo;
                mUse = true;
                mNumOfDevices++;
            }
            String getId() {
                return mId;
            }
            PacketInfo getInfo() {
                return mInfo;
            }
            void setData(PacketInfo packetInfo) {
                mInfo = packetInfo;
            }
            void deleteId() {
                mNumOfDevices--;
                mUse = false;
            }
        }
    }
}
