/*
 * Single activity that hosts every screen as a fragment in one container and records which screen
 * is showing in the static currState. Each start method replaces the container fragment, pushes it
 * onto the back stack and sets currState; onBackPressed then maps currState to the previous screen
 * instead of popping the stack. The static instance lets other classes call startLoading,
 * stopLoading and connectionLost, which post their work to the UI thread. Startup runs onCreate,
 * then the splash screen, then splashEnded, which picks the tumbler, Bluetooth search or tutorial
 * screen. Calibration progress text is parsed in calibrationReceived.
 */
package ru.jalveza.rschip.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.splunk.mint.Mint;

import java.util.Locale;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.fragments.BluetoothSearchFragment;
import ru.jalveza.rschip.fragments.CarSelectorFragment;
import ru.jalveza.rschip.fragments.CustomFragment;
import ru.jalveza.rschip.fragments.DiagnosticFragment;
import ru.jalveza.rschip.fragments.HelpFragment;
import ru.jalveza.rschip.fragments.PreferencesFragment;
import ru.jalveza.rschip.fragments.SplashFragment;
import ru.jalveza.rschip.fragments.TumblerFragment;
import ru.jalveza.rschip.fragments.TutorialFragment;
import ru.jalveza.rschip.utils.DeviceStatus;
import ru.jalveza.rschip.utils.QustomDialogBuilder;
import ru.jalveza.rschip.utils.Utils;
import ru.jalveza.rschip.utils.gcm.RegistrationIntentService;

public class MainActivity extends FragmentActivity {

	/**
	 * Screen identifiers kept in currState. STATE_SPLASH and STATE_TUTORIAL have no branch in
	 * onBackPressed, so the back key does nothing on those screens.
	 */
	public static final int STATE_START_BLUETOOTH_SELECT = 0;
	public static final int STATE_START_CAR_SELECT = 1;
	public static final int STATE_TUMBLER = 2;
	public static final int STATE_CUSTOM_CONFIGURATION = 3;
	public static final int STATE_PREFERENCES = 4;
	public static final int STATE_BLUETOOTH_RECONNECT = 5;
	public static final int STATE_DIAGNOSTIC = 6;
	public static final int STATE_SPLASH = 7;
	public static final int STATE_HELP = 8;
	private static final int STATE_TUTORIAL = 9;
	/**
	 * Static, so it is shared by every instance and survives recreation. It holds one of the
	 * STATE_* values.
	 */
	public static int currState = 0;
	/**
	 * Request code for the enable-Bluetooth prompt, matched in onActivityResult.
	 */
	public static final int REQUEST_ENABLE_BT = 8793;
	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers do nothing while it is null.
	 */
	private static MainActivity instance;
	/**
	 * Full-screen loading overlay. Its visibility also decides whether onBackPressed acts at all.
	 */
	private static LinearLayout loadingLayout;
	public static MainActivity getInstance() {
		return instance;
	}
	/**
	 * Static so that connectionLost and calibrationReceived can reach it; startTumbler reuses it
	 * once it has been created.
	 */
	static TumblerFragment tumblerFragment;
	private static HelpFragment helpFragment;
	CarSelectorFragment carSelectorFragment;
	BluetoothSearchFragment bluetoothFragment;
	CustomFragment customSelector;
	TutorialFragment tutorialFragment;

	/**
	 * Shows the overlay and the action bar spinner, then arms a 60-second timeout. Each call
	 * stores a new Handler in loadingWaiter, and the delayed runnable checks that its captured
	 * handler is still the current one. As a result only the most recent call's timeout can fire,
	 * and stopLoading disarms it by nulling the field. When the timeout fires it hides the overlay
	 * only if a connection instance exists and is not calibrating.
	 */
	public static void startLoading() {
		if (instance!=null) {
			getInstance().runOnUiThread(new Runnable() { public void run() {

				loadingLayout.setVisibility(View.VISIBLE);
				getInstance().getActionBar().getCustomView().findViewById(R.id.ab_view_loading).setVisibility(View.VISIBLE);
				loadingWaiter = new Handler(); final Handler finalHandler = loadingWaiter;
				loadingWaiter.postDelayed(new Runnable() {

					public void run() {
						if (finalHandler==loadingWaiter) {
							if (BluetoothConnection.getInstance() != null && !BluetoothConnection.getInstance().isCalibrating())
								stopLoading();
						}
                    }
				}, 60000);

			}});
		}
	}
	/**
	 * Identity token for the pending loading timeout; null when none is pending.
	 */
	static Handler loadingWaiter;
	/**
	 * Hides the overlay, clears the calibration text and the spinner, and nulls loadingWaiter so
	 * that a pending timeout finds a mismatch and does nothing.
	 */
	public static void stopLoading() {
		if (instance!=null) {
			getInstance().runOnUiThread(new Runnable() { public void run() {
				loadingLayout.setVisibility(View.GONE);
				if (MainActivity.getInstance() != null) {
					((TextView) MainActivity.getInstance().findViewById(R.id.tv_activity_main_calibrating)).setText("");
				}
				if (MainActivity.getInstance() != null) {
					getInstance().getActionBar().getCustomView().findViewById(R.id.ab_view_loading).setVisibility(View.GONE);
				}
				loadingWaiter = null;
			}});
		}
	}

	/**
	 * If the adapter is off, asks the user to enable it; onActivityResult then reconnects unless a
	 * setup screen is current. Otherwise it shows a reconnect dialog on the UI thread.
	 */
	public static void connectionLost() {
		if (instance!=null) {
			// If Bluetooth is not on, request that it be enabled.
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {

				instance.runOnUiThread(new Runnable() { public void run() {
					Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					instance.startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT);
				}});
				// Otherwise, connect to the chip!!
			} else {
				instance.runOnUiThread(new Runnable() { public void run() {
					QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(instance).
							setTitle(instance.getString(R.string.connection_lost)).
							setTitleColor("#3F3F3F").
							setTextColor("#3F3F3F").
							setDividerColor("#E20016").
							setMessage(instance.getString(R.string.should_reconnect));

					// Not cancelable, so the dialog closes only through one of its two buttons,
					// and each button settles the loading state.
					qustomDialogBuilder.setCancelable(false);

					qustomDialogBuilder.setPositiveButton(instance.getString(R.string.do_reconnect), new DialogInterface.OnClickListener() {

						

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Shows the overlay before reconnecting. The enable prompt is
							// asynchronous, so the connection below is created straight away
							// without waiting for its result.
							startLoading();
							// If Bluetooth is not on, request that it be enabled.
							if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {

									Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									instance.startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT);
							}

							// Rebuilds the device from the MAC address kept in storage.
							BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothConnection.getMacFromStorage(instance));

							// Both outcomes hide the overlay, so it does not wait for the
							// 60-second timeout.
							BluetoothConnection.IBluetoothCallback cb = new BluetoothConnection.IBluetoothCallback() {

								@Override
								public void commandSuccess(String response) {
									stopLoading();
								}

								@Override
								public void commandFailed() {
									stopLoading();

								}
							};
							
							// Creates a new connection to the stored device, passing an empty
							// string as the command.
							new BluetoothConnection(device, "", cb);

							// Refreshes the tumbler indicator only when the tumbler screen is
							// current.
							if (currState==STATE_TUMBLER)
								tumblerFragment.changeIndicator();

							
						}
					});

					qustomDialogBuilder.setNegativeButton(instance.getString(R.string.do_not_reconnect), new DialogInterface.OnClickListener() {
						
						

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining clears any loading state before the dialog is dismissed.
							stopLoading();
							dialog.dismiss();
						}
					});

					qustomDialogBuilder.setButtonTextColor("#3F3F3F");
					qustomDialogBuilder.show();
				}});
			}
		}
	}

	/**
	 * Parses a calibration status line. Completion markers ("CAL COMPLETE", "CAL FINISHED") and
	 * "CAL INTER" are matched case-insensitively, and both branches do the same thing: stop
	 * loading, move the tumbler to modeToSet, record that mode in DeviceStatus and reset its
	 * progress. Any other line is treated as progress.
	 */
	public void calibrationReceived(final String calibrationString) {

		this.runOnUiThread(new Runnable() { public void run() {
			if (calibrationString.toUpperCase().contains("CAL COMPLETE") || calibrationString.toUpperCase().contains("CAL FINISHED")) {
				stopLoading();
				if (tumblerFragment != null) {
					tumblerFragment.animateTo(tumblerFragment.modeToSet, 300);
					DeviceStatus.setMode(DeviceStatus.getModes().get(tumblerFragment.modeToSet));
					tumblerFragment.setLoading(0);

				}
			} else if (calibrationString.toUpperCase().contains("CAL INTER")) {
				stopLoading();

				if (tumblerFragment!=null) {
					tumblerFragment.animateTo(tumblerFragment.modeToSet, 300);
					DeviceStatus.setMode(DeviceStatus.getModes().get(tumblerFragment.modeToSet));
					tumblerFragment.setLoading(0);

				}
			} else {
				if (calibrationString.contains("%")) {
					// Takes the text between the first space and the '%' sign. For "CAL 42%",
					// indexOf(" ") is 3 and indexOf("%") is 6, so substring(4, 6) gives "42" and
					// perc is 42.
					int perc = Integer.valueOf(calibrationString.substring(calibrationString.indexOf(" ") + 1, calibrationString.indexOf("%")));
					if (tumblerFragment != null) tumblerFragment.setLoading(perc);

					((TextView) findViewById(R.id.tv_activity_main_calibrating)).setText("Calibrating... " + perc + "%");
				} else {
					// A line without '%' resets the progress and clears the label while still
					// keeping the overlay shown.
					if (tumblerFragment != null) tumblerFragment.setLoading(0);
					((TextView) findViewById(R.id.tv_activity_main_calibrating)).setText("");

				}
				// Called on every progress line. Each call replaces loadingWaiter, so the
				// 60-second timeout counts from the latest message.
				startLoading();
			}
		}});
	}
	@Override
	public void onBackPressed() {
		// Back presses are ignored while the overlay is visible.
		if (loadingLayout.getVisibility()!=View.VISIBLE) {
			if (currState == STATE_START_BLUETOOTH_SELECT) {
				finish();
				return;
			} else if (currState == STATE_START_CAR_SELECT) {
				// Once a device is configured, going back from car selection returns to
				// preferences.
				if (BluetoothConnection.configured) {
					startPrefs();
					return;
				}
				// back() returning true means the selector handled the press itself. Otherwise the
				// current connection is cancelled and the Bluetooth search screen is shown.
				if (carSelectorFragment.back())
					return;
				else {
					if (BluetoothConnection.getInstance() != null)
						BluetoothConnection.getInstance().cancel();
					BluetoothConnection.getMacFromStorage(this);
						startBluetoothSearch();
				}
				return;
			}

			// From the tumbler, back closes the activity rather than returning to the splash
			// screen on the back stack.
			if (currState == STATE_TUMBLER) {
				finish();
				return;
			}
			if (currState == STATE_CUSTOM_CONFIGURATION) {
				startPrefs();
				return;
			}
			if (currState == STATE_PREFERENCES) {
				startTumbler();
				return;
			}
			if (currState == STATE_BLUETOOTH_RECONNECT || currState == STATE_DIAGNOSTIC) {
				startPrefs();
				return;
			}
			if (currState == STATE_HELP) {
				startTumbler();
				return;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  // Assigned first so that the static helpers work for everything that follows.
		  instance = this;
		  Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		   // Only logs the stored sentTokenToServer flag. It is registered in onResume and
		   // unregistered in onPause.
		   mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			      @Override
			      public void onReceive(Context context, Intent intent) {
			         SharedPreferences sharedPreferences =
			            PreferenceManager.getDefaultSharedPreferences(context);
			         boolean sentToken = sharedPreferences
			            .getBoolean("sentTokenToServer", false);
			         Log.d("GCM", "sentToken: " + sentToken);
			      }
			   };
			   // The registration service starts only when Play Services reports success.
			   if (checkPlayServices()) {
				      // Start IntentService to register this application with GCM.
				      Log.d("GCM", "Start IntentService to register this application with GCM");
				      Intent intent = new Intent(this, RegistrationIntentService.class);
				      startService(intent);
				   }

		ActionBar mActionBar = getActionBar();
		
		// Hidden during the splash screen; splashEnded shows it again.
		mActionBar.hide();

		String storedLocale = Utils.getCurrLocale(this);

		if (!storedLocale.isEmpty()) {
			// Matches substrings of the stored value, checking "it", then "ru", then "en". For
			// example "ru_RU" becomes Locale("ru"). This runs before setContentView so the layout
			// inflates with localized strings.
			Locale locale = null;
			if (storedLocale.contains("it"))
				locale = new Locale("it");
			else if (storedLocale.contains("ru"))
				locale = new Locale("ru");
			else if (storedLocale.contains("en"))
				locale = new Locale("en");

			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
		setContentView(R.layout.activity_main);

		loadingLayout = (LinearLayout)findViewById(R.id.ll_loading);
		
		// An empty click listener makes the overlay clickable, so it consumes taps and the views
		// beneath cannot be touched.
		loadingLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});


		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// This custom view holds ab_view_loading, which startLoading and stopLoading toggle.
		getActionBar().setCustomView(R.layout.action_bar_main);
		if (Build.VERSION.SDK_INT>=21)
			getActionBar().setElevation(0);

		startSplash();
	}

	/**
	 * Prompts to enable Bluetooth if it is off. A stored MAC leads to the tumbler and marks the
	 * connection as configured. Without one, the tutorial is shown until the activity-private
	 * TUTORIAL_ENDED flag is set, and after that Bluetooth search.
	 */
	public void splashEnded() {
		Log.d("test", "ended splash");
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {

		    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT);
		}
		
		if (!BluetoothConnection.getMacFromStorage(this).isEmpty()) {
			startTumbler();
			BluetoothConnection.configured = true;
		} else {
			if (getPreferences(MODE_PRIVATE).getBoolean("TUTORIAL_ENDED", false))
				startBluetoothSearch();
			else
				startTutorial();
		}

		getActionBar().show();
	}

	@Override
	protected void onDestroy() {
		// Closes any open connection and clears instance, which turns the static helpers into
		// no-ops.
		if (BluetoothConnection.getInstance()!=null)
			BluetoothConnection.getInstance().cancel();
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {

			} else if (resultCode == Activity.RESULT_CANCELED) {
				// User did not enable Bluetooth or an error occurred
			    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT);
			    return;
			}

			// These setup screens have no stored device to reconnect to yet.
			if (currState == STATE_START_BLUETOOTH_SELECT || currState == STATE_TUTORIAL || currState == STATE_START_CAR_SELECT)
				return;

			 BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothConnection.getMacFromStorage(this));

			    // No-op callback; a reconnect made here has no loading state to clear.
			    BluetoothConnection.IBluetoothCallback cb1 = new BluetoothConnection.IBluetoothCallback() {

					@Override
					public void commandSuccess(String response) {
					}

					@Override
					public void commandFailed() {
					}
				};
							
			new BluetoothConnection(device, "", cb1);

		}

	}

	public void startCustom() {
		
		if (customSelector==null)
			customSelector = new CustomFragment();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, customSelector);
		ft.addToBackStack(null);
		ft.commit();
		currState = STATE_CUSTOM_CONFIGURATION;
	}

	public void startTutorial() {
		if (tutorialFragment==null)
			tutorialFragment = new TutorialFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, tutorialFragment);
		ft.addToBackStack(null);
		ft.commit();
		currState = STATE_TUTORIAL;
	}
	
	public void startSplash() {
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, new SplashFragment());
		ft.addToBackStack(null);
		ft.commit();
		currState = STATE_SPLASH;
	}

	public void startCarCheck() {
		
		// Always builds a fresh selector and shows the action bar back button.
		carSelectorFragment = new CarSelectorFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, carSelectorFragment);
		ft.addToBackStack(null);
		ft.commit();
		this.runOnUiThread(new Runnable() { public void run() {
			findViewById(R.id.ab_back).setVisibility(View.VISIBLE);
		}});
		currState = STATE_START_CAR_SELECT;
	}
	
	public void startHelp() {
		
		if (helpFragment==null)
			helpFragment = new HelpFragment();


		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, helpFragment);
		ft.addToBackStack(null);
		ft.commit();
		currState = STATE_HELP;
	}


	public void startTumbler() {
		
		if (tumblerFragment==null)
			tumblerFragment = new TumblerFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, tumblerFragment);
		ft.addToBackStack(null);
		// Allowing state loss lets this run after the activity state is saved, for example from
		// splashEnded or a callback, without the IllegalStateException that commit would throw.
		ft.commitAllowingStateLoss();
		currState = STATE_TUMBLER;
		
	}
	
	public void startDiagnostic() {
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, new DiagnosticFragment());
		ft.addToBackStack(null);
		ft.commit();
		currState = STATE_DIAGNOSTIC;
	}

	public void startBluetoothSearch() {
		
		if (bluetoothFragment==null)
			bluetoothFragment = new BluetoothSearchFragment();
		// With a MAC already stored, the screen counts as a reconnect, so back leads to
		// preferences instead of closing the app.
		if (!BluetoothConnection.getMacFromStorage(this).isEmpty()) currState = STATE_BLUETOOTH_RECONNECT;
		else
			currState = STATE_START_BLUETOOTH_SELECT;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, bluetoothFragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	public void startPrefs() {
		currState = STATE_PREFERENCES;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		PreferencesFragment pf = new PreferencesFragment();
		ft.replace(R.id.fragment_container, pf);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void onResume() {
	    // Uses the whole stored value as the language tag, unlike onCreate, which matches
	    // substrings.
	    String language = Utils.getCurrLocale(this);

	    if (!language.isEmpty()) {
	        Locale locale = new Locale(language);
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;

	        getBaseContext().getResources().updateConfiguration(config,
	                getBaseContext().getResources().getDisplayMetrics());
	    }

	    super.onResume();
	    // Listens for local "registrationComplete" broadcasts while the activity is resumed.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
	  	      new IntentFilter("registrationComplete"));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // handle item selection
	    switch (item.getItemId()) {
	    default:
	      return super.onOptionsItemSelected(item);
	    }
	  }

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */

	private BroadcastReceiver mRegistrationBroadcastReceiver;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns true only when Play Services is available. On a recoverable error it shows the
	 * resolution dialog, and on any other error it finishes the activity. Both failure paths
	 * return false.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("GCM", "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}

	/**
	 * Returns the shared static fragment, which stays null until startTumbler first runs.
	 */
	public TumblerFragment getTumblerFragment() {
		return tumblerFragment;
	}

	protected void onPause() {
	    // Pairs with the registration in onResume so the receiver is not left registered while the
	    // activity is paused.
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
	    super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
