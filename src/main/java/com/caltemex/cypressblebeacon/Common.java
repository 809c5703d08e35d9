/*
 * Constants shared across the app: activity request codes, limits on scan results, filters and
 * graph logs, link strings, beacon advertisement byte values, and the layout of the filter string
 * that BleFilterPreference encodes. Offsets in that layout count characters of a hex string, so a
 * field of LEN bytes spans LEN * 2 characters from its offset. Each offset is preceded by a
 * two-character enable flag.
 */
package com.caltemex.cypressblebeacon;

final class Common {
    /* id for child Activities */
    public static final int REQUEST_ENABLE_BT           = 1;
    public static final int REQUEST_PREF                = 3;
    public static final int REQUEST_SUBPREF             = 4;

    /* max for scan results and filters */
    public static final int MAX_NUM_OF_DEVICES          = 20;
    public static final int MAX_NUM_OF_FILTER           = 10;

    /* max for graph */
    public static final int TIME_RANGE                  = 256;
    public static final int CAPACITY                    = 100;
    public static final int MAXLOGNUM                   = 5;
    public static final int MAXLOGSIZE                  = 100000;
    public static final int MAXLOGSCREEN                = 20000;
    public static final int TIMEINTERVAL                = 5;

    /* links */
    public static final String      LINK_BLE_PRODUCTS       = "http://www.caltemex.com/ble";
    public static final String      LINK_ENERGY_HARVEST     = "http://www.caltemex.com/energy-harvesting/";
    public static final String      LINK_CYPRESS_HOME       = "http://www.caltemex.com/";
    public static final String      LINK_APP_MOBILE         = "http://www.caltemex.com/CypressBLE-Beacon-app";
    public static final String      LINK_CONTACT_US         = "http://www.caltemex.com/contactus/";
    public static final float[][]   GRAPH_TEXTSIZE          = {{21,17,17}, {28,24,24}, {28,24,24}, {42,34,34}};

    /**
     * Type spans chars 12–13 of the filter string, and its flag is chars 10–11.
     */
    public static final int TYPE_OFFSET = 12;
    /**
     * Type labels compared with PacketInfo.mType by the device list and detail fragments.
     */
    public static final String TYPE_BLEBEACON = "BLE Beacon";
    public static final String TYPE_EDDYSTONE_UID = "Eddystone-UID";
    public static final String TYPE_EDDYSTONE_URL = "Eddystone-URL";
    public static final String TYPE_EDDYSTONE_TLM = "Eddystone-TLM";
    public static final int TYPE_LEN                    = 1;

    public static final byte    BLEBEACON_DEVICE_TYPE   = 0x02;
    public static final byte    BLEBEACON_DATA2_TYPE    = (byte) 0xFF;
    public static final byte    BLEBEACON_DATA2_LENGTH  = (byte) 26;

    /**
     * UUID spans chars 20–51, stored without hyphens.
     */
    public static final int UUID_OFFSET = 20;
    public static final int UUID_LEN                    = 16;
    /**
     * Hyphenated 8-4-4-4-12 form, the same form the filter dialog's UUID pattern accepts.
     */
    public static final String CY_UUID               = "00050001-0000-1000-8000-00805F9B0131";    //Cypress UUID for BLE Beacon Apps

    /**
     * Major spans chars 58–61, as four hex digits.
     */
    public static final int MAJOR_OFFSET = 58;
    public static final int MAJOR_LEN                   = 2;
    /**
     * Shown as the dialog's decimal major text when decoding fails, and saved as major 1.
     */
    public static final String MAJOR_DEFAULT            = "0001";

    public static final byte HUMIDITY_DUMMY             = (byte)0xF6;

    public static final byte EDDYSTONE_SERV_UUIDS_DATA_TYPE = (byte) 0x03;
    public static final byte EDDYSTONE_16BIT_UUID_MSB = (byte)0xAA;
    public static final byte EDDYSTONE_16BIT_UUID_LSB = (byte)0xFE;
    public static final byte EDDYSTONE_SERV_UUIDS_LENGTH = (byte) 3;
    public static final byte EDDYSTONE_SERV_DATA_DATA_TYPE = (byte) 0x16;
    public static final byte EDDYSTONE_FRAME_TYPE_UID = (byte) 0x00;
    public static final byte EDDYSTONE_FRAME_TYPE_URL = (byte) 0x10;
    public static final byte EDDYSTONE_FRAME_TYPE_TLM = (byte) 0x20;

    /**
     * NID spans chars 68–87.
     */
    public static final int NID_OFFSET = 68;
    public static final int NID_LEN                    = 10;
    /**
     * Twenty hex characters, the length the NID pattern requires.
     */
    public static final String CY_NID                  = "CB6F15CEC02A41F76AB1";

    /**
     * BID spans chars 94–105, the end of the filter string.
     */
    public static final int BID_OFFSET = 94;
    public static final int BID_LEN                    = 6;
    public static final String BID_DEFAULT             = "010000000000";

    /* Filter Type */
    public static final String FILTER_ANY               = "Any";
    public static final String FILTER_BLEBEACON         = "Beacon";
    public static final String FILTER_EDDYSTONE         = "Eddystone";

    /**
     * Indices of the spinner labels above, stored as the spinner position. They must stay 0, 1 and
     * 2 in the labels' order.
     */
    public static final int FILTER_TYPE_ANY             = 0;
    public static final int FILTER_TYPE_BLEBEACON       = 1;
    public static final int FILTER_TYPE_EDDYSTONE       = 2;
}
