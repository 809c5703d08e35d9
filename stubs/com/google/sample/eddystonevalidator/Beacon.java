// Stand-in for the Eddystone validator sample's Beacon: written here from this app's callers,
// with only the fields they read. It is not the sample's code.
package com.google.sample.eddystonevalidator;

public class Beacon {
    public final UidStatus uidStatus = new UidStatus();
    public final UrlStatus urlStatus = new UrlStatus();
    public final TlmStatus tlmStatus = new TlmStatus();

    public Beacon(String deviceAddress, int rssi) {
    }

    /** UID frame: the 10-byte namespace and 6-byte instance as 32 upper-case hex characters. */
    public static class UidStatus {
        public String uidValue;
        public int txPower;
    }

    /** URL frame: the whole decoded URL. */
    public static class UrlStatus {
        public String urlValue;
    }

    /** TLM frame (version 0), each value as text. temp is in degrees Celsius. */
    public static class TlmStatus {
        public String version;
        public String voltage;
        public String temp;
        public String advCnt;
        public String secCnt;
    }
}
