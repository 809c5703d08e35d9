package com.caltemex.cypressblebeacon;

import com.google.sample.eddystonevalidator.Beacon;

import java.util.Date;

/* Class that holds information of each Beacon packet */

class PacketInfo {
    // BLE Device address
    String mAddress;
    // BLE Device name
    String mName;
    // BLE Device company id
    String mCompanyId;
    // BLE Device UUID
    String mUuid;
    // BLE Device MAJOR
    String mMajor;
    /**
     * The log shows this value after "Sensor: 0x".
     */
    String mMinor;
    // BLE Device field1
    String mTem;
    // BLE Device field2
    String mHum;
    // BLE Device Packet Time
    String mTime;
    // BLE Device Packet Type
    String mType;
    // BLE Device Raw Data
    String mRaw;
    // BLE Device Packet RSSI
    String mRssi;

    boolean[] mFilterUpdated;

    /**
     * Formatted as the log timestamp.
     */
    Date mDate;

    Beacon mBeacon;
}
