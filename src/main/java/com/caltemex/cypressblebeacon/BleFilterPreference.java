/*
 * Dialog preference that edits a scan filter and stores it as one hex string of fixed-position
 * fields. onSetInitialValue loads or seeds mPreferenceValue, onCreateDialogView decodes that
 * string into a type spinner and four text fields, and onDialogClosed checks the fields and
 * encodes them into a new string. The new string is persisted only when every field is valid and
 * the change listener accepts it. Each field follows a header whose last two characters are an
 * enable flag, with "00" meaning unset. The offsets come from Common, where each byte takes two
 * characters.
 */
package com.caltemex.cypressblebeacon;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BleFilterPreference extends DialogPreference {
    private Context     mContext;
    /**
     * Encoded filter string. It starts empty, so with nothing persisted every substring in
     * onCreateDialogView fails and the catch block fills in defaults.
     */
    private String      mPreferenceValue = "";
    /**
     * Dialog widgets are assigned in onCreateDialogView and read back in onDialogClosed, so they
     * stay null until the dialog has been built once.
     */
    private Spinner     mFilterType;
    private EditText    mBeaconUuid;
    private EditText    mBeaconMajor;
    private EditText    mEddystoneNid;
    private EditText    mEddystoneBid;

    public BleFilterPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setDialogLayoutResource(R.layout.ble_filter_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // The XML default is read as a string, the same form onSetInitialValue persists.
        return typedArray.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The current value, still empty here, is the fallback when nothing has been persisted
            // yet.
            mPreferenceValue = this.getPersistedString(mPreferenceValue);
        } else {
            mPreferenceValue = (String) defaultValue;
            // A supplied default is written to storage at once so the next restore finds it.
            persistString(mPreferenceValue);
        }
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ble_filter_preference, null);

        /* Get UI Instance */
        mFilterType   = (Spinner) view.findViewById(R.id.filter_type);
        mBeaconUuid   = (EditText) view.findViewById(R.id.beacon_uuid);
        mBeaconMajor  = (EditText) view.findViewById(R.id.beacon_major);
        mEddystoneNid = (EditText) view.findViewById(R.id.eddystone_nid);
        mEddystoneBid = (EditText) view.findViewById(R.id.eddystone_bid);

        /* Get Filter Type */
        List<String> arrayType = new ArrayList<>();
        // The order here gives positions 0, 1 and 2, which must equal FILTER_TYPE_ANY,
        // FILTER_TYPE_BLEBEACON and FILTER_TYPE_EDDYSTONE, because the type is stored and restored
        // as the spinner position.
        arrayType.add(Common.FILTER_ANY);
        arrayType.add(Common.FILTER_BLEBEACON);
        arrayType.add(Common.FILTER_EDDYSTONE);

        String[] typeArray = arrayType.toArray(new String[]{});
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, typeArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFilterType.setAdapter(adapter);

        /* Get input data (error check); each field is preceded by a two-char enable flag */
        try {
            // The flag is the two characters just before each field. With TYPE_OFFSET 12 it is
            // chars 10–11, and the type value is chars 12–13.
            if (mPreferenceValue.substring(Common.TYPE_OFFSET - 2, Common.TYPE_OFFSET).equals("00")) {
                mFilterType.setSelection(Common.FILTER_TYPE_ANY);
            } else {
                // The type is written with %02d, so it parses as decimal. Any value other than 0,
                // 1 or 2 falls back to Any.
                int typeTemp = Integer.parseInt(mPreferenceValue.substring(Common.TYPE_OFFSET, Common.TYPE_OFFSET + Common.TYPE_LEN * 2));
                switch (typeTemp) {
                    case Common.FILTER_TYPE_ANY:
                    case Common.FILTER_TYPE_BLEBEACON:
                    case Common.FILTER_TYPE_EDDYSTONE:
                        mFilterType.setSelection(typeTemp);
                        break;
                    default:
                        mFilterType.setSelection(Common.FILTER_TYPE_ANY);
                        break;
                }
            }

            // With no UUID stored, the settings sub-screen can supply an earlier UUID for this
            // preference's key, and any other host gets CY_UUID.
            if(mPreferenceValue.substring(Common.UUID_OFFSET - 2, Common.UUID_OFFSET).equals("00")) {
                if (mContext instanceof SettingsPrefSubActivity){
                    String uuid = ((SettingsPrefSubActivity)mContext).getLegacyUuid(this.getKey());
                    mBeaconUuid.setText(uuid);
                } else {
                    mBeaconUuid.setText(Common.CY_UUID);
                }
            } else {
                String uuid = mPreferenceValue.substring(Common.UUID_OFFSET, Common.UUID_OFFSET + Common.UUID_LEN * 2);
                // The UUID is stored without hyphens as 32 characters. They are put back in
                // 8-4-4-4-12 groups so the text matches the pattern onDialogClosed checks.
                String temp = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" +
                        uuid.substring(16, 20) + "-" + uuid.substring(20);
                mBeaconUuid.setText(temp);
            }

            if(mPreferenceValue.substring(Common.MAJOR_OFFSET - 2, Common.MAJOR_OFFSET).equals("00")) {
                // An empty major field is what onDialogClosed writes back as the disabled major.
                mBeaconMajor.setText("");
            } else {
                String major;
                try {
                    // The major is stored as four hex characters and shown in decimal, e.g. "0102"
                    // becomes "258". An unparsable value shows 1.
                    major = Integer.toString(Integer.parseInt(mPreferenceValue.substring(Common.MAJOR_OFFSET, Common.MAJOR_OFFSET + Common.MAJOR_LEN * 2), 16));
                } catch (Exception e) {
                    major = "1";
                }
                mBeaconMajor.setText(major);
            }

            if(mPreferenceValue.substring(Common.NID_OFFSET - 2, Common.NID_OFFSET).equals("00")) {
                // An unset NID shows CY_NID, which already has the 20 hex characters the NID
                // pattern demands.
                mEddystoneNid.setText(Common.CY_NID);
            } else {
                mEddystoneNid.setText(mPreferenceValue.substring(Common.NID_OFFSET, Common.NID_OFFSET + Common.NID_LEN * 2));
            }

            if (mPreferenceValue.substring(Common.BID_OFFSET - 2, Common.BID_OFFSET).equals("00")) {
                mEddystoneBid.setText("");
            } else {
                mEddystoneBid.setText(mPreferenceValue.substring(Common.BID_OFFSET, Common.BID_OFFSET + Common.BID_LEN * 2));
            }
        } catch (Exception e){
            // Any failure, such as a string shorter than the field offsets, resets every field.
            // MAJOR_DEFAULT "0001" passes the 1-to-5-digit check and saves as major 1.
            mFilterType.setSelection(Common.FILTER_TYPE_ANY);
            mBeaconUuid.setText(Common.CY_UUID);
            mBeaconMajor.setText(Common.MAJOR_DEFAULT);
            mEddystoneNid.setText(Common.CY_NID);
            mEddystoneBid.setText(Common.BID_DEFAULT);
        }

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Only a positive close saves, and a cancel goes straight to the super call. Fields are
        // encoded in order, and any invalid one aborts the whole save with a toast, leaving the
        // stored value unchanged.
        if (positiveResult) {
            /* Check instance of View is NULL? */
            if( mFilterType == null || mBeaconUuid == null || mBeaconMajor == null || mEddystoneNid == null || mEddystoneBid == null  ) {
                Toast.makeText(mContext, "Error during update.", Toast.LENGTH_SHORT).show();
                return;
            }

            /* Filter Type */
            String value = "020001030101" + String.format(Locale.US, "%02d", mFilterType.getSelectedItemId());

            /* Beacon UUID */
            String strInput = mBeaconUuid.getText().toString();
            // The type header and spinner position are already appended above. An ArrayAdapter's
            // item id is its position, so Eddystone becomes "02". The UUID must have the
            // hyphenated 8-4-4-4-12 hex form.
            Pattern uuidRegex = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
            Matcher uuidMatcher = uuidRegex.matcher(strInput);
            if(uuidMatcher.matches() == false) {
                Toast.makeText(mContext, "Invalid Input.", Toast.LENGTH_SHORT).show();
                super.onDialogClosed(positiveResult);
                return;
            }
            // Hyphens are removed and letters uppercased, giving the 32 characters that start at
            // UUID_OFFSET 20.
            value  = value + "140201"+ strInput.replaceAll("-","").toUpperCase();

            /* Beacon Major */
            strInput = mBeaconMajor.getText().toString();
            if( strInput.equals("") ) {
                // An empty major is stored with flag 00 and value 0001, which the dialog shows
                // again as an empty field.
                value = value + "0403000001";
            } else {
                Pattern majorRegex = Pattern.compile("[0-9]{1,5}");
                Matcher majorMatcher = majorRegex.matcher(strInput);
                if(majorMatcher.matches() == false) {
                    Toast.makeText(mContext, "Invalid Input.", Toast.LENGTH_SHORT).show();
                    super.onDialogClosed(positiveResult);
                    return;
                }
                int major = Integer.parseInt(strInput);
                // The pattern allows up to 99999, so this check keeps the major within two bytes.
                // For example, 70000 is rejected.
                if(major < 0 || major > 65535) {
                    Toast.makeText(mContext, "Invalid Input.", Toast.LENGTH_SHORT).show();
                    super.onDialogClosed(positiveResult);
                    return;
                }
                // The major is written as four uppercase hex digits, e.g. 258 becomes 0102.
                value      = value + "040301" + String.format("%1$04X", major);
            }

            /* NID */
            strInput = mEddystoneNid.getText().toString();
            Pattern nidRegex = Pattern.compile("[0-9a-fA-F]{20}");
            Matcher nidMatcher = nidRegex.matcher(strInput);
            if(nidMatcher.matches() == false) {
                Toast.makeText(mContext, "Invalid Input.", Toast.LENGTH_SHORT).show();
                super.onDialogClosed(positiveResult);
                return;
            }
            // Twenty hex characters, ten bytes, starting at NID_OFFSET 68.
            value  = value + "0C0401" + strInput.toUpperCase();

            /* BID */
            strInput = mEddystoneBid.getText().toString();
            if( strInput.equals("") ) {
                // An empty BID is stored disabled with BID_DEFAULT as its value, and the dialog
                // shows it as an empty field.
                value = value + "080500010000000000";
            } else {
                Pattern bidRegex = Pattern.compile("[0-9a-fA-F]{12}");
                Matcher bidMatcher = bidRegex.matcher(strInput);
                if (bidMatcher.matches() == false) {
                    Toast.makeText(mContext, "Invalid Input.", Toast.LENGTH_SHORT).show();
                    super.onDialogClosed(positiveResult);
                    return;
                }
                // Twelve hex characters, six bytes, which end the string at 106 characters.
                value  = value + "080501" + strInput.toUpperCase();
            }

            // The listener can veto the change, and only if it accepts is the string kept in
            // memory and persisted.
            if (callChangeListener(value)) {
                mPreferenceValue = value;
                persistString(mPreferenceValue);
            }
        }

        super.onDialogClosed(positiveResult);
    }
}
