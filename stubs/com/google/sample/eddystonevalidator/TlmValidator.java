// Stand-in for the Eddystone validator sample's TlmValidator: decodes an unencrypted TLM frame as
// the Eddystone frame format defines it. Written here from this app's callers; it is not the
// sample's code.
package com.google.sample.eddystonevalidator;

public class TlmValidator {
    /**
     * serviceData begins at the frame-type byte: version at 1, battery mV at 2, temperature as
     * signed 8.8 fixed point at 4, PDU count at 6, time since power-on in 0.1 s at 10.
     */
    public static void validate(String deviceAddress, byte[] serviceData, Beacon beacon) {
        beacon.tlmStatus.version = Integer.toString(serviceData[1] & 0xFF);
        beacon.tlmStatus.voltage = Long.toString(unsigned(serviceData, 2, 2));
        beacon.tlmStatus.temp = Double.toString(((serviceData[4] << 8) | (serviceData[5] & 0xFF)) / 256.0);
        beacon.tlmStatus.advCnt = Long.toString(unsigned(serviceData, 6, 4));
        beacon.tlmStatus.secCnt = Long.toString(unsigned(serviceData, 10, 4));
    }

    private static long unsigned(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }
}
