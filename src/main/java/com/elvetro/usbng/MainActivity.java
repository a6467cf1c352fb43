/*
 * Hosts the main screen: a ViewPager with one page per device, fed by USBDeviceAdapter, and an
 * icon indicator that is shown only when devices with info exist. On creation it either installs
 * and then starts the daemon (first run) or reconnects to it when the stored state says it was
 * left running; onResume reconnects again and asks DaemonBridge for a fresh device list.
 * setBusyState, appendToLog, refreshDeviceList and updateDaemonStatus post their view changes
 * through a Handler on the main looper, so they can be called off the UI thread. The options menu
 * is rebuilt from the install and run state on each display, drives Installer and DaemonBridge,
 * and saves the run state in the default shared preferences.
 */
package com.elvetro.usbng;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.viewpagerindicator.IconPageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MainActivity extends FragmentActivity {

	/**
	 * Keys in the default shared preferences. Each is read with a default of true, so a fresh
	 * install counts as a first run, expects the daemon started and shows the many-devices hint.
	 */
	private static final String PREFERENCE_FIRST_RUN = "firstRun";
	private static final String PREFERENCE_DAEMON_STARTED = "daemonStarted";
	private static final String PREFERENCE_NEED_TO_SHOW_HINT_MANY_DEVICES = "manyDevicesHint";

	/**
	 * Used only to pick how many placeholder pages (1 to 5) the null-item menu path creates.
	 */
	private static final Random RANDOM = new Random();

	TextView mTextCopyRight = null;
	EditText logOutput = null;
	Button buttonClearLog = null;
	Button buttonShowLog = null;
	USBDeviceAdapter mAdapter = null;

	ViewPager mPager = null;
	IconPageIndicator mIndicator = null;

	/**
	 * Non-null exactly while the busy dialog is up; setBusyState checks it so that repeated busy
	 * calls show a single dialog.
	 */
	ProgressDialog mBusyDialog = null;

	/**
	 * Non-null while the many-devices hint is on screen; each way out of the dialog clears it, so
	 * refreshDeviceList never stacks a second hint.
	 */
	AlertDialog mAlertMoreThanOneDevice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Registers this instance with App; refreshDeviceList builds its hint dialog through
		// App.mainActivity, so this must run before any device list arrives.
		App.setCurrentActivity(this);

		App.setMainActivity(this);

		// Hide the Action bar background
		getActionBar().setBackgroundDrawable(null);

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(App
				.getAppContext());

		setContentView(R.layout.main_activity);

		mAdapter = new USBDeviceAdapter(getSupportFragmentManager());
		// Passing null makes the adapter hold one empty placeholder entry, so the pager has a page
		// before the daemon reports any device.
		mAdapter.setData(null);

		mPager = findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		mIndicator = findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setBackgroundColor(Color.TRANSPARENT);
		// Stays hidden until refreshDeviceList receives at least one device with info.
		mIndicator.setVisibility(View.INVISIBLE);

		mTextCopyRight = findViewById(R.id.textViewCopyright);

		// Read before the first-run branch. The default of true means an install that never stored
		// a state still tries to reconnect.
		boolean storedDeamonState = p.getBoolean(PREFERENCE_DAEMON_STARTED,
				true);

		// Debug builds show the log controls, release builds hide them
		boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if (isDebuggable) {
			logOutput = findViewById(R.id.logOutput);
			buttonClearLog = findViewById(R.id.buttonClearLog);
			buttonShowLog = findViewById(R.id.buttonShowLog);

			buttonClearLog.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					logOutput.setText("");

				}
			});

			buttonShowLog.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					logOutput.setVisibility(logOutput.getVisibility() == View.VISIBLE ? View.INVISIBLE
							: View.VISIBLE);
				}
			});

			// With no key listener the log box can't be edited; text only arrives through
			// appendToLog.
			logOutput.setKeyListener(null);
		} else {
			logOutput = findViewById(R.id.logOutput);
			buttonClearLog = findViewById(R.id.buttonClearLog);
			buttonShowLog = findViewById(R.id.buttonShowLog);

			logOutput.setVisibility(View.INVISIBLE);
			buttonClearLog.setVisibility(View.INVISIBLE);
			buttonShowLog.setVisibility(View.INVISIBLE);

			// Nulling the fields after hiding the views turns off the on-screen log, because
			// appendToLog skips its UI update when logOutput is null.
			logOutput = null;
			buttonClearLog = null;
			buttonShowLog = null;
		}

		// First run: the start is attempted in the install callback whatever the install's err.
		// The first-run flag is cleared only when the start reports err 0, so a failed install or
		// start is retried on the next launch.
		if (p.getBoolean(PREFERENCE_FIRST_RUN, true)) {
			App.daemonStateWillChanged();

			Installer.installDaemon(new Installer.RunCallback() {
				public void callbackCall(final int err,
						final List<String> description) {
					Installer.startDaemon(new Installer.RunCallback() {
						public void callbackCall(final int err,
								final List<String> description) {
							if (err == 0) {
								SharedPreferences p = PreferenceManager
										.getDefaultSharedPreferences(App
												.getAppContext());
								p.edit().putBoolean(PREFERENCE_FIRST_RUN,
										false).commit();
							}
						}
					});
				}
			});
		} else {
			// Reconnects only if the user last left the daemon started and it is installed.
			if (storedDeamonState && Installer.isDaemonInstalled()) {
				if (!Installer.connectToDaemon(false)) {
					// Daemon should be running but is not reachable: start it.
					Installer.startDaemon(null);
				}
			}
		}
	}

	/**
	 * Worker threads may call this because the work is posted to the main looper. Show is skipped
	 * if a dialog already exists and dismiss if none does, so unmatched true or false calls change
	 * nothing.
	 */
	public void setBusyState(boolean busy) {
		if (busy) {
			Handler mainHandler = new Handler(App.getAppContext()
					.getMainLooper());
			mainHandler.post(new Runnable() {
				public void run() {
					if (mBusyDialog == null) {

						mBusyDialog = new ProgressDialog(MainActivity.this);
						mBusyDialog.setMessage("Please wait...");
						mBusyDialog.setCancelable(false);
						mBusyDialog.show();
					}
				}
			});
		} else {
			Handler mainHandler = new Handler(App.getAppContext()
					.getMainLooper());
			mainHandler.post(new Runnable() {
				public void run() {
					if (mBusyDialog != null) {
						mBusyDialog.dismiss();
						mBusyDialog = null;
					}
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void appendToLog(String message) {
		appendToLog(0, message);
	}

	/**
	 * Mode 0 returns at once and writes nothing to the file or the screen; the one-argument
	 * overload passes 0, so only calls with a non-zero mode are logged. Other modes append a
	 * timestamped entry to the private log file, then, in debug builds only, add the message to
	 * the on-screen box on the main thread. No line break is added, so the message text decides
	 * where lines end.
	 */
	public void appendToLog(int mode, String message) {
		if (mode == 0) {
			return;
		}

		// Holds the same lock as copyLogToPublicFolder, so a copy from this class doesn't
		// interleave with these file writes.
		synchronized (this) {
			try {
				FileOutputStream fOut = openFileOutput(getLogFileName(),
						Context.MODE_APPEND);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
				// Write the string to the file
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String currentDateTimeString = sdf.format(new Date());
				osw.append(currentDateTimeString + ": " + message);
				osw.flush();
				osw.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (logOutput != null) {
			// Final copy captured by the Runnable; the screen gets the bare message, without the
			// timestamp written to the file.
			final String newLine = message;

			Handler mainHandler = new Handler(App.getAppContext()
					.getMainLooper());
			mainHandler.post(new Runnable() {
				public void run() {
					String updatedLog = logOutput.getText().toString() + newLine;

					logOutput.setText(updatedLog);

					Log.i("USBGUI", newLine);
				}
			});
		}
	}

	/**
	 * Directory of the private log file; copyLogToPublicFolder calls getFilesDir itself rather
	 * than this method.
	 */
	public String getLogFilePath() {
		return getFilesDir().toString();
	}

	public String getLogFileName() {
		return "eveusb.txt";
	}

	/**
	 * Copies the private log into the public Downloads directory, overwriting any earlier copy,
	 * and returns the destination file. It returns null when the copy throws IOException, and the
	 * send-logs menu item then stops.
	 */
	public File copyLogToPublicFolder() {
		synchronized (this) {
			try {
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File file = new File(path, getLogFileName());
				// The destination is already fixed, so path is reused to point at the private
				// files directory as the source.
				path=getFilesDir();
				File fileSrc = new File(path, getLogFileName());
				
				copyFile(fileSrc,file);

				return file;

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		return null;
	}
	
	/**
	 * Streams src into dst in 1 KB chunks, truncating dst first. src is opened before the try, so
	 * if src can't be opened nothing is left open, and if dst can't be opened the finally still
	 * closes src.
	 */
	public void copyFile(File src, File dst) throws IOException {
	    FileInputStream in = new FileInputStream(src);
	    FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(dst, false);
	        byte[] buf = new byte[1024];
	        int len;

	        // The loop ends when read returns -1 at end of file.
	        while((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        out.flush();
	    } finally {
	        in.close();
	        if (out != null) out.close();
	    }
	}

	/**
	 * Drops entries with no "info" value and shallow-clones the rest, so later changes to the
	 * caller's maps don't reach the adapter. For example, three entries with one lacking info give
	 * two pages, a visible indicator and, if the hint is still enabled and none is open, the
	 * many-devices dialog.
	 */
	public void refreshDeviceList(
			final ArrayList<HashMap<String, Object>> deviceDatas) {
		final ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();

		// Skip empty datas.
		for (HashMap<String, Object> deviceData : deviceDatas) {

			if (deviceData.get("info") == null)
				continue;

			datas.add((HashMap<String, Object>) deviceData.clone());
		}

		Handler mainHandler = new Handler(App.getAppContext().getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				// With zero devices the adapter still shows its single placeholder page; only the
				// indicator is hidden.
				mIndicator.setVisibility(datas.size() == 0 ? View.INVISIBLE
						: View.VISIBLE);
				mAdapter.setData(datas);
				mIndicator.notifyDataSetChanged();

				// show hint if more than one device
				if (null == mAlertMoreThanOneDevice && datas.size() > 1
						&& PreferenceManager
								.getDefaultSharedPreferences(
										App.getAppContext()).getBoolean(
										PREFERENCE_NEED_TO_SHOW_HINT_MANY_DEVICES,
										true)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							App.mainActivity);
					builder.setTitle(
							App.mainActivity.getResources().getString(
									R.string.alert_many_devices_title))
							.setMessage(
									App.mainActivity
											.getResources()
											.getString(
													R.string.alert_many_devices_description))

							.setIcon(android.R.drawable.ic_dialog_alert)

							.setPositiveButton(
									App.mainActivity.getResources().getString(
											R.string.alert_many_devices_buton_ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Clearing the field lets a later list with more than
											// one device show the hint again.
											mAlertMoreThanOneDevice = null;
										}
									});

					builder.setNegativeButton(
							App.mainActivity
									.getResources()
									.getString(
											R.string.alert_many_devices_buton_never_show),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Storing false stops every later hint, including after
									// restarts.
									SharedPreferences p = PreferenceManager
											.getDefaultSharedPreferences(App
													.getAppContext());
									p.edit()
											.putBoolean(
													PREFERENCE_NEED_TO_SHOW_HINT_MANY_DEVICES,
													false).commit();
									mAlertMoreThanOneDevice = null;
								}
							});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							mAlertMoreThanOneDevice = null;
						}
					});
					mAlertMoreThanOneDevice = builder.create();
					mAlertMoreThanOneDevice.show();
				}
			}
		});
	}

	/**
	 * Resets the pager to the adapter's single placeholder page and hides the indicator on the
	 * main thread; refreshDeviceList restores the pages when new data comes in.
	 */
	public void updateDaemonStatus() {
		Handler mainHandler = new Handler(App.getAppContext().getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				// Hide page indicator.
				mIndicator.setVisibility(View.INVISIBLE);

				// Reset the adapter to empty data.
				mAdapter.setData(new ArrayList<HashMap<String, Object>>());
				mIndicator.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The result isn't checked; the refresh below runs only if DaemonBridge reports running
		// after this call.
		Installer.connectToDaemon(false);

		if (Installer.isDaemonInstalled() && DaemonBridge.isRunning())
			DaemonBridge.getInstance().refreshDeviceList();
	}

	/**
	 * Rebuilt before each display: Install alone when the daemon is absent, otherwise Start or
	 * Stop depending on DaemonBridge.isRunning plus Uninstall, and Send logs in every case.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		if (!Installer.isDaemonInstalled()) {
			menu.add(Menu.NONE, R.id.action_install, Menu.NONE, R.string.action_install);
		} else {

			menu.clear();

			if (DaemonBridge.isRunning())
				menu.add(Menu.NONE, R.id.action_stop, Menu.NONE, R.string.action_stop);
			else
				menu.add(Menu.NONE, R.id.action_start, Menu.NONE, R.string.action_start);

			menu.add(Menu.NONE, R.id.action_uninstall, Menu.NONE, R.string.action_uninstall);
		}

		menu.add(Menu.NONE, R.id.action_send_logs, Menu.NONE, R.string.action_send_logs);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item leaves id at -1, which fills the pager with 1 to 5 placeholder pages named
		// "0-1", "1-1" and so on, with null info and device. They go straight to the adapter, so
		// the info filter in refreshDeviceList doesn't apply.
		int id = -1;
		if (item != null)
			id = item.getItemId();

		if (id == -1) {
			// Create fake device data.
			ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
			int count = RANDOM.nextInt(5) + 1;
			for (int i = 0; i < count; i++) {
				HashMap<String, Object> deviceData = new HashMap<String, Object>();
				deviceData.put("info", null);
				deviceData.put("name", String.format("%d-%d", i, 1));
				deviceData.put("device", null);
				datas.add(deviceData);
			}

			// Show the adapter with a data.
			mAdapter.setData(datas);
			mIndicator.notifyDataSetChanged();
			mIndicator.setVisibility(View.VISIBLE);
		} else {
			if (id == R.id.action_start) {
				// The run state is saved and DaemonBridge.run is called only after err 0, so a
				// failed start leaves the stored state as it was.
				Installer.startDaemon(new Installer.RunCallback() {
					public void callbackCall(final int err,
							final List<String> outputlines) {
						if (err == 0) {
							DaemonBridge.getInstance().run();
							SharedPreferences p = PreferenceManager
									.getDefaultSharedPreferences(App
											.getAppContext());
							p.edit().putBoolean(PREFERENCE_DAEMON_STARTED, true).commit();
						}
					}
				});
			} else {
				if (id == R.id.action_stop) {
					// Stop is recorded as false at once, so the next onCreate won't try to
					// reconnect.
					DaemonBridge.stopDaemon(true);

					SharedPreferences p = PreferenceManager
							.getDefaultSharedPreferences(App.getAppContext());
					p.edit().putBoolean(PREFERENCE_DAEMON_STARTED, false)
							.commit();
				} else {
					if (id == R.id.action_install) {
						Installer.installDaemon(null);
					} else {
						if (id == R.id.action_uninstall) {
							DaemonBridge.stopDaemon(true);
							Installer.removeDaemon(null);
						} else {
							if (id == R.id.action_send_logs) {

								// A failed copy ends the action here, returning true without
								// opening a chooser.
								File fileSrc = copyLogToPublicFolder();
								if (fileSrc == null)
									return true;

								Intent sharingIntent = new Intent(
										Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");

								String[] to = { "support@usbtool.example" };
								sharingIntent.putExtra(Intent.EXTRA_EMAIL, to);
								// Attaches the public copy rather than the private file, since
								// other apps can't read this app's files directory.
								sharingIntent
										.putExtra(Intent.EXTRA_STREAM, Uri
												.fromFile(fileSrc));
								sharingIntent
										.putExtra(
												Intent.EXTRA_SUBJECT,
												getResources()
														.getString(
																R.string.send_logs_mail_subject));
								startActivity(Intent
										.createChooser(
												sharingIntent,
												getResources()
														.getString(
																R.string.send_logs_mail_dialog_title)));
							}
						}
					}
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

}
