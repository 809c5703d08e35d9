// Stand-in for the Eddystone validator sample's UrlValidator: decodes a URL frame as the Eddystone
// frame format defines it. Written here from this app's callers; it is not the sample's code.
package com.google.sample.eddystonevalidator;

public class UrlValidator {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /** serviceData begins at the frame-type byte: scheme at 2, encoded URL from 3. */
    public static void validate(String deviceAddress, byte[] serviceData, Beacon beacon) {
        int scheme = serviceData[2] & 0xFF;
        StringBuilder url = new StringBuilder(scheme < SCHEMES.length ? SCHEMES[scheme] : "");
        for (int i = 3; i < serviceData.length; i++) {
            int c = serviceData[i] & 0xFF;
            if (c < EXPANSIONS.length) {
                url.append(EXPANSIONS[c]);
            } else {
                url.append((char) c);
            }
        }
        beacon.urlStatus.urlValue = url.toString();
    }
}
