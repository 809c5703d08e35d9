/*
 * Scans for Bluetooth LE advertisements and turns each Eddystone UID/URL/TLM frame, or each record
 * in a second fixed beacon layout, into a PacketInfo. Each PacketInfo goes to the current main
 * fragment through HomePageCallbacks. The device, graph and log buttons swap that fragment in
 * main_view and carry the running scan across the swap. Side screens (device info, about, contact,
 * licenses) are pushed on the back stack with the button bars hidden. Before the settings or
 * Bluetooth-enable screen opens, the scan is stopped and its state is saved in mIsScanBack so
 * onActivityResult can restart it. While logging is enabled, the inner LogProcess appends one CSV
 * row per packet to timestamped files, rolling over after a line limit and pruning old files.
 */
package com.caltemex.cypressblebeacon;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.sample.eddystonevalidator.Beacon;
import com.google.sample.eddystonevalidator.TlmValidator;
import com.google.sample.eddystonevalidator.UidValidator;
import com.google.sample.eddystonevalidator.UrlValidator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class HomePageActivity extends FragmentActivity
		implements Navigation.NavigationDrawerCallbacks {

	private BluetoothAdapter mBluetoothAdapter;

	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	private Button mDevice_button;
	private Button mGraph_button;
	private Button mLog_button;
	private Button mScan_button;
	private Button mClear_button;
	/**
	 * Highlight colour for the selected tab button; initButtonColor resets all three tab buttons
	 * before the chosen one is painted with it.
	 */
	private int mColorButtonChose;

	/**
	 * Fragment that receives start, stop, reset, clear and setData calls; every call casts it to
	 * HomePageCallbacks, so each fragment assigned here must implement that interface.
	 */
	private Fragment mFrag;
	private Fragment mDeviceFrag;
	private Fragment mGraphFrag;
	private Fragment mLogFrag;
	private Fragment mDeviceInfoFrag;
	/**
	 * Non-null while a side screen sits on the back stack; the side-screen methods pop it before
	 * pushing another, and dgl and onBackPressed clear it.
	 */
	private Fragment mOtherScreenFrag = null;

	private boolean mIsScan = false;
	/**
	 * Scan state saved before another activity opens, so onActivityResult can press the scan
	 * button again when the user returns.
	 */
	private boolean mIsScanBack = false;

	private String[] mUuidFilter;
	private String[] mIdFilter;

	/**
	 * Per-filter flags merged in from the settings screen; they persist until a packet is
	 * delivered while the graph fragment shows, then they move into that packet.
	 */
	private boolean mFilterUpdated[];

	private boolean mLogFlag;
	private String mLogPath;

	/**
	 * The comma between date and time makes mTime fill both the Date and Time columns of the CSV
	 * log.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss", Locale.US);

	private LogProcess mLog = null;

	private View mButtonView_dgl;
	private View mButtonView_sc;

	private PacketInfo mPacketInfo;

	/**
	 * Time of the last received advertisement or scan start; manageScanState measures idle time
	 * from it.
	 */
	private long mTimeLastAction;
	/**
	 * True while manageScanState has paused the LE scan for lack of data, even though mIsScan
	 * stays true.
	 */
	private boolean mNoDataFlag;

	/**
	 * Contract every main-view fragment implements so the activity can drive it without knowing
	 * its concrete class.
	 */
	public interface HomePageCallbacks {
		void start();
		void stop();
		void reset();
		void clear();
		void setData(PacketInfo scanSampleData, String[] idFilter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		mFragmentContainerView = findViewById(R.id.navigation_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		Navigation navigationDrawerFragment = (Navigation) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationDrawerFragment.setUp(mFragmentContainerView, mDrawerLayout);

		initButton();

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Without an adapter the activity finishes, and everything in the else branch, including
		// fragment creation, is skipped.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			mLogPath = Environment.getExternalStorageDirectory() + getResources().getString(R.string.app_log_directory);
			getAppPref();
			if (mLogFlag){
				mLog = new LogProcess();
				// Passing true reuses the most recently modified log file if one exists, instead
				// of always starting a new one.
				mLog.createFile(true);
			}

			mColorButtonChose = ContextCompat.getColor(getApplicationContext(), R.color.button_chose);
			mGraph_button.setBackgroundColor(mColorButtonChose);
			mDeviceFrag = new DeviceFragment();
			mGraphFrag = new GraphFragment();
			mLogFrag = new LogFragment();
			mDeviceInfoFrag = new DeviceInfoFragment();
			// The graph fragment starts as the target, matching the graph button highlighted
			// above.
			mFrag = mGraphFrag;

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.main_view, mFrag);
			transaction.commit();

			mButtonView_dgl = findViewById(R.id.buttonview_dgl);
			mButtonView_sc = findViewById(R.id.buttonview_sc);

			// Starts scanning right away, so the first packets go to the graph fragment just
			// committed.
			mScan_button.performClick();
			mFilterUpdated = new boolean[Common.MAX_NUM_OF_FILTER];
			for (int i = 0; i < Common.MAX_NUM_OF_FILTER; i++) {
				mFilterUpdated[i] = false;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// If Bluetooth is off, the user is asked to enable it; the scan is stopped meanwhile and
		// resumed only on RESULT_OK.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, Common.REQUEST_ENABLE_BT);

			mIsScanBack = mIsScan;
			initScan();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		initScan();
		if (mLog != null) {
			mLog.closeFile();
			mLog = null;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Common.REQUEST_ENABLE_BT) {
			// Declining to enable Bluetooth closes the activity.
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			}
			else if (resultCode == RESULT_OK) {
				if (mIsScanBack) {
					mScan_button.performClick();
					mIsScanBack = false;
				}
			}
		}
		else if (requestCode == Common.REQUEST_PREF) {
			if (resultCode == RESULT_OK)
			{
				boolean logFlag = SettingsPrefActivity.getEnableLog(this);
				boolean filterUpdated[] = data.getBooleanArrayExtra("FILTER_UPDATED");
				// Flags are ORed in, so a slot still pending from an earlier settings visit is not
				// cleared by a later visit that left it unchanged.
				for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++){
					if (!mFilterUpdated[i]) {
						mFilterUpdated[i] = filterUpdated[i];
					}
				}

				// mLogFlag still holds the old setting here, so the open and close decisions
				// compare old against new; getAppPref must run after them.
				if (!mLogFlag && logFlag)
				{
					mLog = new LogProcess();
					mLog.createFile(false);
				}
				if (mLogFlag && !logFlag)
				{
					mLog.closeFile();
					mLog = null;
				}
				getAppPref();
			}

			// Runs whether or not settings were saved, so a scan stopped by menuSet always
			// resumes.
			if (mIsScanBack) {
				mScan_button.performClick();
				mIsScanBack = false;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initButton() {
		mDevice_button = (Button) findViewById(R.id.device);
		mDevice_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab already shown resets that fragment instead of reloading it.
				if (mFrag instanceof DeviceFragment){
					((HomePageCallbacks)mFrag).reset();
				}
				else {
					// The old fragment gets stop() through initScan before the swap, and the click
					// below gives the new fragment start(), so each fragment sees a matching start
					// and stop.
					boolean isScan = mIsScan;
					initScan();
					initButtonColor();
					((Button)v).setBackgroundColor(mColorButtonChose);
					mFrag = mDeviceFrag;
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.replace(R.id.main_view, mFrag);
					transaction.commit();
					if(isScan)
					{
						mScan_button.performClick();
					}
				}
			}
		});
		mGraph_button = (Button) findViewById(R.id.graph);
		mGraph_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFrag instanceof GraphFragment){
					((HomePageCallbacks)mFrag).reset();
				}
				else {
					boolean isScan = mIsScan;
					initScan();
					initButtonColor();
					((Button)v).setBackgroundColor(mColorButtonChose);
					mFrag = mGraphFrag;
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.replace(R.id.main_view, mFrag);
					transaction.commit();
					if(isScan)
					{
						mScan_button.performClick();
					}
				}
			}
		});
		mLog_button = (Button) findViewById(R.id.log);
		mLog_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFrag instanceof LogFragment){
					((HomePageCallbacks)mFrag).reset();
				}
				else {
					boolean isScan = mIsScan;
					initScan();
					initButtonColor();
					((Button)v).setBackgroundColor(mColorButtonChose);
					mFrag = mLogFrag;
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.replace(R.id.main_view, mFrag);
					transaction.commit();
					if(isScan)
					{
						mScan_button.performClick();
					}
				}
			}
		});

		mScan_button = (Button) findViewById(R.id.scan);
		mScan_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mIsScan == false) {
					((Button)v).setText(R.string.stop);
					((HomePageCallbacks)mFrag).start();
					mBluetoothAdapter.startLeScan(mLeScanCallback);
					mIsScan = true;

					Date date = new Date();
					mTimeLastAction = date.getTime();
					mNoDataFlag = false;
				}
				else {
					((Button)v).setText(R.string.scan);
					// When manageScanState has already stopped the adapter scan, only the fragment
					// is told to stop.
					if (!mNoDataFlag) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
					((HomePageCallbacks)mFrag).stop();
					mIsScan = false;
				}
			}
		});

		mClear_button = (Button) findViewById(R.id.clear);
		mClear_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomePageCallbacks)mFrag).clear();
			}
		});
	}

	PacketInfo getPacketInfo() {
		return mPacketInfo;
	}

	/**
	 * Reloads logging and filter settings. For each filter slot whose two hex characters just
	 * before UUID_OFFSET are "00", it splices that slot's UUID filter, with dashes removed, into
	 * the ID filter. The splice starts at UUID_OFFSET and replaces UUID_LEN*2 hex characters.
	 */
	private void getAppPref() {
		mLogFlag = SettingsPrefActivity.getEnableLog(this);
		mUuidFilter = SettingsPrefActivity.getUuidFilter(this);
		mIdFilter = SettingsPrefActivity.getIdFilter(this);

		for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++){
			if (mIdFilter[i].substring(Common.UUID_OFFSET - 2, Common.UUID_OFFSET).equals("00")){
				mIdFilter[i] = mIdFilter[i].substring(0, Common.UUID_OFFSET) + mUuidFilter[i].replace("-", "")
						+ mIdFilter[i].substring(Common.UUID_OFFSET + Common.UUID_LEN * 2);
			}
		}
	}

	/**
	 * Advertisements arrive off the UI thread, so all parsing and delivery is posted to the UI
	 * thread, where fields and fragments are touched.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Date date = new Date();
							// Updated before any format checks, so even unparsed advertisements
							// keep manageScanState from pausing the scan.
							mTimeLastAction = date.getTime();

							int rawDataLength = 0;

							PacketInfo d = new PacketInfo();

							// Eddystone layout: the service UUID list sits at bytes 3-6, and the
							// service data header is at 7-10, with its length at byte 7.
							if ((scanRecord[3] == Common.EDDYSTONE_SERV_UUIDS_LENGTH) && (scanRecord[4] == Common.EDDYSTONE_SERV_UUIDS_DATA_TYPE)
									&& (scanRecord[5] == Common.EDDYSTONE_16BIT_UUID_MSB) && (scanRecord[6] == Common.EDDYSTONE_16BIT_UUID_LSB)
									&& (scanRecord[8] == Common.EDDYSTONE_SERV_DATA_DATA_TYPE)
									&& (scanRecord[9] == Common.EDDYSTONE_16BIT_UUID_MSB) && (scanRecord[10] == Common.EDDYSTONE_16BIT_UUID_LSB)) {

								// Byte 7 counts the bytes after it, so the packet spans byte7+8
								// bytes. With byte 7 = 23, rawDataLength is 31 and the frame
								// copied below is 20 bytes, indices 11..30.
								if ((scanRecord[7] < 4) || (scanRecord[7] + 8 > scanRecord.length)) {
									return;
								}

								rawDataLength = scanRecord[7]+8;
								d.mBeacon = new Beacon(device.getAddress(), rssi);

								// Copies the frame from its type byte at index 11 onward; minus 3
								// drops the data-type byte and the two UUID bytes that byte 7 also
								// counts.
								byte[] b = new byte[scanRecord[7] - 3];
								for (int i =0; i<(scanRecord[7] - 3); i++) {
									b[i]= scanRecord[i+11];
								}

								if (scanRecord[11] == Common.EDDYSTONE_FRAME_TYPE_UID) {
									d.mType = Common.TYPE_EDDYSTONE_UID;
									UidValidator.validate(device.getAddress(), b, d.mBeacon);
								} else if (scanRecord[11] == Common.EDDYSTONE_FRAME_TYPE_URL) {
									d.mType = Common.TYPE_EDDYSTONE_URL;
									UrlValidator.validate(device.getAddress(), b, d.mBeacon);
								} else if (scanRecord[11] == Common.EDDYSTONE_FRAME_TYPE_TLM) {
									d.mType = Common.TYPE_EDDYSTONE_TLM;
									TlmValidator.validate(device.getAddress(), b, d.mBeacon);
								}
								else {
									// Frames of any other type are dropped without reaching the
									// fragment or the log.
									return;
								}
							}
							else if ((scanRecord[3] == Common.BLEBEACON_DATA2_LENGTH) && (scanRecord[4] == Common.BLEBEACON_DATA2_TYPE)
									&& (scanRecord[7] == Common.BLEBEACON_DEVICE_TYPE)) {

								rawDataLength = 30;
								// Byte 6 is printed before byte 5, so the two-byte company ID
								// reads high byte first.
								d.mCompanyId = byteToHexStr(scanRecord[6])+byteToHexStr(scanRecord[5]);	//Company ID

								//UUID
								String uuid = byteToHexStr(scanRecord[9])+byteToHexStr(scanRecord[10])			//Region 1
										+ byteToHexStr(scanRecord[11])+byteToHexStr(scanRecord[12])
										+ "-"
										+ byteToHexStr(scanRecord[13])+byteToHexStr(scanRecord[14])			//Region 2
										+ "-"
										+ byteToHexStr(scanRecord[15])+byteToHexStr(scanRecord[16])			//Region 3
										+ "-"
										+ byteToHexStr(scanRecord[17])+byteToHexStr(scanRecord[18])			//Region 4
										+ "-"
										+ byteToHexStr(scanRecord[19])+byteToHexStr(scanRecord[20])			//Region 5
										+ byteToHexStr(scanRecord[21])+byteToHexStr(scanRecord[22])			//Region 5
										+ byteToHexStr(scanRecord[23])+byteToHexStr(scanRecord[24]);		//Region 5

								d.mUuid = uuid;

								//Major
								int major = ((scanRecord[25] << 8) & 0xFF00) | (scanRecord[26] & 0xFF);
								d.mMajor = Integer.toString(major);

								//Minor
								d.mMinor = byteToHexStr(scanRecord[27])+byteToHexStr(scanRecord[28]);

								//Embedded Sensor Data
								double temp_tem = scanRecord[28] & 0xFF, temp_hum = scanRecord[27] & 0xFF;
								temp_tem = 0.6864 * temp_tem - 46.85;
								temp_hum = 0.48828 * temp_hum - 6;
								d.mTem = String.format(Locale.US, "%3.1f", temp_tem);
								d.mHum = String.format(Locale.US, "%3.0f", temp_hum);

								d.mType = Common.TYPE_BLEBEACON;
							}
							else {
								return;
							}

							//Common
							d.mName = device.getName();
							d.mAddress = device.getAddress();
							d.mDate = new Date();
							d.mTime = mSdf.format(d.mDate);
							// The plus flag always prints a sign, e.g. "-67".
							d.mRssi = String.format("%+2d", rssi);

							// Packet updated
							if (mFrag == mGraphFrag)
							{
								d.mFilterUpdated = new boolean[Common.MAX_NUM_OF_FILTER];
								for (int i=0; i<Common.MAX_NUM_OF_FILTER; i++) {
									d.mFilterUpdated[i] = mFilterUpdated[i];
									mFilterUpdated[i] = false;
								}
							}

							// Raw Data
							String raw = "";
							for (int i=0; i<rawDataLength; i++) {
								raw += byteToHexStr(scanRecord[i]);
							}
							d.mRaw = raw;

							((HomePageCallbacks)mFrag).setData(d, mIdFilter);

							// Add Log
							if(mLogFlag) {
								mLog.addData(d);
							}
						}
					});
				}

			};

	/**
	 * Formatter treats a negative byte as unsigned, so (byte)-1 gives "FF".
	 */
	private String byteToHexStr(byte data) {
		return String.format("%02X", data);
	}

	/**
	 * Opens settings; the scan state is saved and the scan stopped until onActivityResult with
	 * REQUEST_PREF.
	 */
	public void menuSet() {
		Intent i = new Intent(this, SettingsPrefActivity.class);
		startActivityForResult(i, Common.REQUEST_PREF);

		mIsScanBack = mIsScan;
		initScan();
	}
	/**
	 * Shows details of one packet; getPacketInfo returns it afterwards. mFrag is switched so
	 * setData now goes to the info screen, and an existing side screen is popped first so only one
	 * stays on the back stack.
	 */
	void openDeviceInfoScreen(PacketInfo deviceInfo) {
		getActionBar().setTitle("Device Information");
		mPacketInfo = deviceInfo;
		mFrag = mDeviceInfoFrag;

		FragmentManager fm = getSupportFragmentManager();

		if (mOtherScreenFrag == null) {
			mButtonView_dgl.setVisibility(View.GONE);
			mButtonView_sc.setVisibility(View.GONE);
		} else {
			fm.popBackStack();
		}

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(null);
		mOtherScreenFrag = mDeviceInfoFrag;
		transaction.replace(R.id.main_view, mOtherScreenFrag);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}
	/**
	 * Same side-screen pattern as openDeviceInfoScreen, but mFrag is untouched, so scan data keeps
	 * going to the hidden main fragment.
	 */
	public void about() {
		getActionBar().setTitle("About");
		FragmentManager fm = getSupportFragmentManager();
		if (mOtherScreenFrag == null) {
			mButtonView_dgl.setVisibility(View.GONE);
			mButtonView_sc.setVisibility(View.GONE);
		} else {
			fm.popBackStack();
		}
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(null);
		mOtherScreenFrag = new AboutFragment();
		transaction.replace(R.id.main_view, mOtherScreenFrag);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}
	public void contact() {
		getActionBar().setTitle("Contact Us");
		FragmentManager fm = getSupportFragmentManager();
		if (mOtherScreenFrag == null) {
			mButtonView_dgl.setVisibility(View.GONE);
			mButtonView_sc.setVisibility(View.GONE);
		} else {
			fm.popBackStack();
		}
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(null);
		mOtherScreenFrag = new ContactUsFragment();
		transaction.replace(R.id.main_view, mOtherScreenFrag);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}
	public void licenses() {
		getActionBar().setTitle("Open Source Licenses");
		FragmentManager fm = getSupportFragmentManager();
		if (mOtherScreenFrag == null) {
			mButtonView_dgl.setVisibility(View.GONE);
			mButtonView_sc.setVisibility(View.GONE);
		} else {
			fm.popBackStack();
		}
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(null);
		mOtherScreenFrag = new LicensesFragment();
		transaction.replace(R.id.main_view, mOtherScreenFrag);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the share item is handled here; other items fall through to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch (item.getItemId()) {
			case R.id.share:
				shareDataLoggerFile();
				flag = true;
				break;
			default:
				flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}
	/**
	 * Opens the log file selection screen if any log files exist.
	 */
	private void shareDataLoggerFile() {
		// The directory is created first so listFiles below has a directory to list.
		File dir = new File(mLogPath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file[] = dir.listFiles();
		if (file.length == 0) {
			Toast.makeText(this, "No Log Files.", Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent(this, FileSelectActivity.class);
			i.putExtra("LOGPATH", mLogPath);
			startActivityForResult(i, 0);
			// The scan is stopped without setting mIsScanBack, so it stays off after returning
			// from file selection.
			initScan();
		}
	}
	/**
	 * Pops the side screen and restores the button bars; an open device info screen hands setData
	 * back to the device fragment.
	 */
	public void dgl() {
		if (mOtherScreenFrag != null) {
			getActionBar().setTitle("Device/Graph/Log");
			FragmentManager fm = getSupportFragmentManager();
			fm.popBackStack();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
			mButtonView_dgl.setVisibility(View.VISIBLE);
			mButtonView_sc.setVisibility(View.VISIBLE);
			if (mFrag == mDeviceInfoFrag) {
				mFrag = mDeviceFrag;
			}
			mOtherScreenFrag = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the drawer first, then leaves a side screen, and only otherwise asks to
		// exit.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		} else if (mOtherScreenFrag != null) {
			super.onBackPressed();
			if (mFrag == mDeviceInfoFrag) {
				mFrag = mDeviceFrag;
			}
			mOtherScreenFrag = null;
			mButtonView_dgl.setVisibility(View.VISIBLE);
			mButtonView_sc.setVisibility(View.VISIBLE);
			getActionBar().setTitle("Device/Graph/Log");
		} else {
			alertbox();
		}
	}

	/**
	 * Does nothing when not scanning, so callers can use it freely before opening other screens.
	 */
	private void initScan() {
		if (mIsScan) {
			mScan_button.setText(R.string.scan);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			((HomePageCallbacks) mFrag).stop();
			mIsScan = false;
		}
	}

	private void initButtonColor() {
		int color = ContextCompat.getColor(getApplicationContext(), R.color.button_up);
		mGraph_button.setBackgroundColor(color);
		mDevice_button.setBackgroundColor(color);
		mLog_button.setBackgroundColor(color);
	}

	private void alertbox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.alert_message_exit))
				.setCancelable(false)
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton(getResources().getString(R.string.alert_message_exit_ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.alert_message_exit_cancel), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Pauses the LE scan after more than 180000 ms without packets and restarts it after a further
	 * 60000 ms. Example: last packet at 0 s; a call at 181 s stops the scan and resets the timer,
	 * and a call at 242 s (61 s later) restarts it.
	 */
	void manageScanState() {
		Date date = new Date();
		long currentTime = date.getTime();
		if (mNoDataFlag) {
			long time = currentTime - mTimeLastAction;
			if (time > 60000) { //1min
				mTimeLastAction = currentTime;
				mNoDataFlag = false;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		}
		else {
			long time = currentTime - mTimeLastAction;
			if (time > 180000) { //3min
				mTimeLastAction = currentTime;
				mNoDataFlag = true;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	/**
	 * Uses the outer mLogPath at construction, so it must be built after onCreate sets that path.
	 */
	class LogProcess {

		private BufferedWriter mBw_log;
		/**
		 * Lines in the current file, the header included; addData compares it with MAXLOGSIZE.
		 */
		private int mLineNum;
		private File mDir = new File(mLogPath);

		LogProcess() {
			if(!mDir.exists()) {
				mDir.mkdir();
			}
		}

		/**
		 * With useOldFile, the newest file by modification time is reopened. Otherwise old files
		 * are pruned and a new name is built from the current time, e.g. 20240101-120000.csv. If
		 * that name already exists, the existing-file branch below appends to it.
		 */
		void createFile( boolean useOldFile ) {
			File file_log = null;
			String file_name;
			FileReader file_reader;
			LineNumberReader line_reader;

			boolean newName = true;

			if ( useOldFile ) {
				File[] file = mDir.listFiles();
				if (file.length > 0) {
					sortFile(file);
					file_log = file[file.length - 1];
					newName = false;
				}
			}

			if (newName)
			{
				clearDir();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
				String str_time = sdf.format(new Date());
				file_name = str_time + ".csv";

				file_log = new File(mLogPath + "/" + file_name);
			}

			try {
				boolean first = false;
				if (!file_log.exists() ) {
					file_log.createNewFile();
					first = true;
					mLineNum = 1;
				}
				else
				{
					file_reader = new FileReader(file_log);
					line_reader = new LineNumberReader(file_reader);

					mLineNum = 0;
					while (line_reader.readLine() != null) {
						mLineNum++;
					}
					line_reader.close();
					file_reader.close();
				}

				// Append mode, so reopening an old file keeps its rows.
				FileOutputStream fos_log = new FileOutputStream(file_log, true);
				OutputStreamWriter osw_log = new OutputStreamWriter(fos_log, "UTF-8");
				mBw_log = new BufferedWriter(osw_log);

				if ( first )
				{
					String str = "Date,Time,Type,ID0,ID1,ID2,Sensor Data,Temperature,Humidity,Raw Data\n";
					mBw_log.write(str);
					mBw_log.flush();
				}
			} catch ( Exception e ) {
					e.printStackTrace();
			}
		}

		void addData(PacketInfo data) {

			// Once the count passes MAXLOGSIZE, this row and later ones go into a freshly named
			// file.
			if (mLineNum > Common.MAXLOGSIZE) {
				closeFile();
				createFile(false);
			}

			// mTime supplies Date and Time, and the address fills ID0; each case adds exactly five
			// commas, so every row has the ten header columns.
			String str = data.mTime + "," + data.mType + "," + data.mAddress + ",";
			switch(data.mType) {
				case Common.TYPE_EDDYSTONE_UID:
					// The UID hex string is split after 20 characters into the ID1 and ID2
					// columns.
					str += "0x" + data.mBeacon.uidStatus.uidValue.substring(0, 20) + ",0x"+ data.mBeacon.uidStatus.uidValue.substring(20) + ",,,,";
					break;
				case Common.TYPE_EDDYSTONE_URL:
					str += data.mBeacon.urlStatus.urlValue + ",,,,,";
					break;
				case Common.TYPE_EDDYSTONE_TLM:
					// Characters 30-33 of mRaw are the hex of record bytes 15 and 16, written to
					// the Sensor Data column.
					str += ",,0x" + data.mRaw.substring(30, 34) + "," + data.mBeacon.tlmStatus.temp + ",,";
					break;
				case Common.TYPE_BLEBEACON:
					str += data.mUuid + "," + data.mMajor + ",0x" + data.mMinor + "," + data.mTem + "," + data.mHum + ",";
					break;
				default:
					// Unknown types write nothing and leave mLineNum unchanged.
					return;
			}
			str = str + data.mRaw+"\n";

			try {
				mBw_log.write(str);
				mBw_log.flush();
				mLineNum++;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		void closeFile() {
			try {
				mBw_log.flush();
				mBw_log.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sorts oldest first by modification time; comparing the sign of the difference avoids
		 * overflow from casting a long to int.
		 */
		private void sortFile(File[] file) {
			Arrays.sort(file, new Comparator<File>() {
				public int compare(File f1, File f2) {
					long diff = f1.lastModified() - f2.lastModified();
					return diff > 0 ? 1 : diff == 0 ? 0 : -1;
				}
			});
		}

		/**
		 * Keeps the file count below MAXLOGNUM so the new file brings it to the limit. Example:
		 * MAXLOGNUM 10 with 12 files deletes the 3 oldest, leaving 9.
		 */
		private void clearDir() {
			File[] file = mDir.listFiles();

			if (file.length >= Common.MAXLOGNUM) {
				int size = file.length - Common.MAXLOGNUM + 1;
				sortFile(file);
				for (int i=0; i<size; i++) {
					file[i].delete();
				}
			}
		}
	}
}
