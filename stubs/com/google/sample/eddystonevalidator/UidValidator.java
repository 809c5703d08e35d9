// Stand-in for the Eddystone validator sample's UidValidator: decodes a UID frame as the Eddystone
// frame format defines it. Written here from this app's callers; it is not the sample's code.
package com.google.sample.eddystonevalidator;

public class UidValidator {
    /** serviceData begins at the frame-type byte: tx power at 1, namespace at 2, instance at 12. */
    public static void validate(String deviceAddress, byte[] serviceData, Beacon beacon) {
        beacon.uidStatus.txPower = serviceData[1];
        StringBuilder uid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            uid.append(String.format("%02X", serviceData[i]));
        }
        beacon.uidStatus.uidValue = uid.toString();
    }
}
