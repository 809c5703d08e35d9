/*
 * Builds the about screen by inflating the shared text layout and filling its one text view with
 * the app name, the installed version name read from the package manager, and four link strings
 * from Common, one per line.
 */
package com.caltemex.cypressblebeacon;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's name, its version and the web links.
 */
public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager can't find the app's own package, the version is left blank,
            // so the line reads just "Version " rather than the screen failing.
            version = "";
        }
        ((TextView) view.findViewById(R.id.text)).setText(getString(R.string.app_name) + "\n" +
                "Version " + version + "\n\n" +
                Common.LINK_CYPRESS_HOME + "\n" +
                Common.LINK_BLE_PRODUCTS + "\n" +
                Common.LINK_ENERGY_HARVEST + "\n" +
                Common.LINK_APP_MOBILE);
        return view;
    }
}
