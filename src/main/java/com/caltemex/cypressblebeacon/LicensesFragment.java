/*
 * Shows a fixed licence notice in the shared text layout: credits for the two libraries, then the
 * Apache License 2.0 notice. All of it is one hard-coded string, and the fragment keeps no state.
 */
package com.caltemex.cypressblebeacon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the licence notice of the open-source libraries the app uses.
 */
public class LicensesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text is plain, so blank lines made with double newlines are the only paragraph
        // breaks; changing a credit means editing this string, since nothing is loaded from
        // resources.
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        ((TextView) view.findViewById(R.id.text)).setText(
                "Android Support Library\nCopyright (C) The Android Open Source Project\n\n" +
                "LeakCanary\nCopyright (C) Square, Inc.\n\n" +
                "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use " +
                "these files except in compliance with the License. You may obtain a copy of the " +
                "License at\n\nhttp://www.apache.org/licenses/LICENSE-2.0\n\n" +
                "Unless required by applicable law or agreed to in writing, software distributed " +
                "under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR " +
                "CONDITIONS OF ANY KIND, either express or implied. See the License for the " +
                "specific language governing permissions and limitations under the License.");
        return view;
    }
}
