/*
 * Detail screen for one device chosen in the list. onResume takes the chosen packet from
 * HomePageActivity, copies its identity into mPacketInfo and fills the views, with placeholder
 * titles for the Eddystone frames not yet seen. The identity is the address for Eddystone frames
 * and the UUID and major for BLE Beacon. setData then refreshes only from packets whose identity
 * matches, so UID, TLM and URL frames from the same address fill mFrameInfo1, mFrameInfo2 and
 * mFrameInfo3 as they arrive.
 */
package com.caltemex.cypressblebeacon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DeviceInfoFragment extends Fragment implements HomePageActivity.HomePageCallbacks {
    TextView mFrameInfo1;
    TextView mFrameInfo2;
    TextView mFrameInfo3;
    TextView mFrameType;
    /**
     * Holds only the identity of the shown device, which setData compares incoming packets
     * against. It is created fresh in onCreateView, so nothing matches until onResume fills it.
     */
    PacketInfo mPacketInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deviceinfo, container, false);

        mFrameType  = (TextView) view.findViewById(R.id.cont_frame_type);
        mFrameInfo1 = (TextView) view.findViewById(R.id.cont_frame_info1);
        mFrameInfo2 = (TextView) view.findViewById(R.id.cont_frame_info2);
        mFrameInfo3 = (TextView) view.findViewById(R.id.cont_frame_info3);
        mPacketInfo = new PacketInfo();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity parent = this.getActivity();
        PacketInfo packetInfo = null;
        if( parent != null && parent instanceof HomePageActivity) {
            packetInfo = ((HomePageActivity) parent).getPacketInfo();
        }

        // A packet of any other type, such as TLM, leaves the views as they are.
        if(packetInfo != null) {
            if (packetInfo.mType.equals(Common.TYPE_EDDYSTONE_UID)) {
                mPacketInfo.mType = packetInfo.mType;
                mPacketInfo.mAddress = packetInfo.mAddress;
                mFrameType.setText("[Eddystone]");
                setTextEddystoneUid(packetInfo);
                setTextEddystoneTlm(null);
                setTextEddystoneUrl(null);
            } else if (packetInfo.mType.equals(Common.TYPE_EDDYSTONE_URL)) {
                mPacketInfo.mType = packetInfo.mType;
                mPacketInfo.mAddress = packetInfo.mAddress;
                mFrameType.setText("[Eddystone]");
                setTextEddystoneUid(null);
                setTextEddystoneTlm(null);
                setTextEddystoneUrl(packetInfo);
            } else if (packetInfo.mType.equals(Common.TYPE_BLEBEACON)) {
                mPacketInfo.mType = packetInfo.mType;
                mPacketInfo.mUuid = packetInfo.mUuid;
                mPacketInfo.mMajor = packetInfo.mMajor;
                mFrameType.setText("[BLE Beacon]");
                setTextBleBeacon(packetInfo);
                // The TLM and URL lines are blanked for a BLE Beacon.
                mFrameInfo2.setText("");
                mFrameInfo3.setText("");
            }
        }
    }

    @Override
    public void start() {}

    @Override
    public void setData(PacketInfo packetInfo, String[] idFilter) {
        if ((!this.isDetached()) && getActivity() != null) {
            if (packetInfo.mType.equals(Common.TYPE_BLEBEACON)) {
                // Both UUID and major must match. They stay null until a BLE Beacon is opened, so
                // no beacon updates show on an Eddystone screen.
                if (mPacketInfo.mUuid != null && mPacketInfo.mMajor != null && mPacketInfo.mUuid.equals(packetInfo.mUuid) && mPacketInfo.mMajor.equals(packetInfo.mMajor)) {
                    setTextBleBeacon(packetInfo);
                }
            } else {
                // Any frame from the same address updates its own section, and a type that is
                // neither UID nor URL is treated as TLM.
                if (mPacketInfo.mAddress != null && mPacketInfo.mAddress.equals(packetInfo.mAddress)) {
                    if (packetInfo.mType.equals(Common.TYPE_EDDYSTONE_UID)) {
                        setTextEddystoneUid(packetInfo);
                    } else if (packetInfo.mType.equals(Common.TYPE_EDDYSTONE_URL)){
                        setTextEddystoneUrl(packetInfo);
                    } else {
                        setTextEddystoneTlm(packetInfo);
                    }
                }
            }
        }
    }

    @Override
    public void clear() {}

    @Override
    public void stop() {}

    @Override
    public void reset() {}

    private void setTextEddystoneUid(PacketInfo packetInfo) {
        // Null shows only the section title.
        if (packetInfo == null) {
            mFrameInfo1.setText("UID");
        } else {
            String temp = packetInfo.mBeacon.uidStatus.uidValue;
            // Inserts a space after every two hex characters, at positions 2, 5, 8 up to 44. This
            // turns a 32-character value into 47 characters, with byte k starting at char 3k.
            for(int i = 0; i < 15; i++) {
                temp = temp.substring(0, (i + 1)*2 + i) + " " + temp.substring((i + 1)*2 + i);
            }
            // Bytes 0–9 end at char 29 and form the NID. Char 30 onward is the six-byte BID.
            mFrameInfo1.setText("UID NID: " + temp.substring(0, 29) + "\n        " + "BID: " + temp.substring(30) + "\n" +
                    "        " + "Tx power " + packetInfo.mBeacon.uidStatus.txPower);
        }
    }

    private void setTextEddystoneUrl(PacketInfo packetInfo) {
        // The mask applies only to text set afterwards, so it goes before setText to make the URL
        // a tappable link.
        mFrameInfo3.setAutoLinkMask(Linkify.WEB_URLS);

        if (packetInfo == null) {
            mFrameInfo3.setText("URL");
        } else {
            mFrameInfo3.setText("URL " + packetInfo.mBeacon.urlStatus.urlValue);
        }
    }

    private void setTextEddystoneTlm(PacketInfo packetInfo) {
        if (packetInfo == null) {
            mFrameInfo2.setText("TLM");
        } else {
            mFrameInfo2.setText("TLM Version " + packetInfo.mBeacon.tlmStatus.version + "\n          " +
                    "Voltage " + packetInfo.mBeacon.tlmStatus.voltage + "\n          " +
                    "Temperature " + packetInfo.mBeacon.tlmStatus.temp + "\n          " +
                    "PDU count " + packetInfo.mBeacon.tlmStatus.advCnt + "\n          " +
                    "Boot count " + packetInfo.mBeacon.tlmStatus.secCnt);
        }
    }

    private void setTextBleBeacon(PacketInfo packetInfo) {
        // Sensor shows four characters of the raw packet hex, chars 54–57.
        mFrameInfo1.setText("UUID: " + packetInfo.mUuid + "\n" +
                            "Major: " + packetInfo.mMajor + "\n" +
                            "Sensor: 0x" + packetInfo.mRaw.substring(54, 58) + "\n" +
                            "Temperature: " + packetInfo.mTem + "\n" +
                            "Humidity: " + packetInfo.mHum);
    }
}
