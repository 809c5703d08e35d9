/*
 * Inflates the shared text layout and sets its text view to a "Contact Us" heading, a blank line
 * and the contact link from Common; it keeps no state between calls.
 */
package com.caltemex.cypressblebeacon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the contact page as a web link.
 */
public class ContactUsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        ((TextView) view.findViewById(R.id.text)).setText("Contact Us\n\n" + Common.LINK_CONTACT_US);
        return view;
    }
}
