/*
 * Builds the preferences screen and hands navigation to the MainActivity singleton. onCreateView
 * inflates the layout and sets up the action bar title and back button, then configViews finds the
 * widgets, attaches listeners and sets their starting state. One shared listener serves the
 * language radio buttons and their container rows: it stores the chosen language code, applies it
 * to the default locale and the resource configuration, then asks MainActivity to restart
 * preferences. The push switch flips a stored flag and redraws its icon from that flag. The fields
 * are only assigned in configViews, so the listeners depend on onCreateView having run.
 */
package ru.jalveza.rschip.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.server.gcmUtils;
import ru.jalveza.rschip.utils.DeviceStatus;
import ru.jalveza.rschip.utils.Utils;

/**
 * Fragment Preferences
 *  
 */
public class PreferencesFragment extends Fragment {
	
	// members
	Button buttonDiagnostic;
	Button buttonCustom;
	Button buttonNewDevice;
	RadioButton rbItaliano;
	RadioButton rbEnglish;
	RadioButton rbRussian;
	ImageButton pushButton;
	
	/**
	 * Attached to each radio button and to its container row, so either the button itself or the
	 * row id picks the language. Setting all three check states from one boolean each leaves only
	 * the tapped language checked.
	 */
	OnClickListener rbOnClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {			
			rbItaliano.setChecked(v.equals(rbItaliano) || v.getId() == R.id.pref_container_it);
			rbEnglish.setChecked(v.equals(rbEnglish) || v.getId() == R.id.pref_container_en);
			rbRussian.setChecked(v.equals(rbRussian) || v.getId() == R.id.pref_container_ru);
			// Each of the six views registered in configViews matches exactly one branch below, so
			// locale is set before it is used.
			Locale locale = null;
			if (v.equals(rbItaliano) || v.getId() == R.id.pref_container_it){
				Utils.setCurrLocale(getActivity(), "it");
				locale = new Locale("it");
			}
			else if (v.equals(rbRussian) || v.getId() == R.id.pref_container_ru){
				Utils.setCurrLocale(getActivity(), "ru");
				locale = new Locale("ru");
			}
			else if (v.equals(rbEnglish) || v.getId() == R.id.pref_container_en){
				Utils.setCurrLocale(getActivity(), "en");				
				locale = new Locale("en");
			}
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // The configuration is updated before startPrefs so the rebuilt screen resolves its
            // strings in the new language.
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());         
            MainActivity.getInstance().startPrefs();
		}
		
	};

	/*-----------------------------------------------------------------------------
	 *                               Override methods
	 *-----------------------------------------------------------------------------*/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View root = inflater.inflate(R.layout.fragment_preferences, container, false);
        // The custom action bar layout is set before the ab_back and ab_title lookups below, which
        // search the activity's views rather than root.
        getActivity().getActionBar().setCustomView(R.layout.action_bar_main);
		root.findViewById(R.id.bt_fragment_preferences_reconfigure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().startCarCheck();
			}
		});
		MainActivity.getInstance().findViewById(R.id.ab_back)
			.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					MainActivity.getInstance().onBackPressed();
				}
			});
		((TextView)MainActivity.getInstance().findViewById(R.id.ab_title))
			.setText(getString(R.string.preferences));
		configViews(root);
		return root;
	}

	public PreferencesFragment() {		
	}

	/*-----------------------------------------------------------------------------
	 *                               Private methods
	 *-----------------------------------------------------------------------------*/
	
	private void setPushButton(){
		// The icon is chosen from the stored flag, not from the button's own state, so it matches
		// whatever switchPush last saved.
		if (Utils.isPushEnabled(getActivity()))
			pushButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		else
			pushButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
	}

	private void configViews(View root) {
		// diagnostic button
		buttonDiagnostic = (Button) root.findViewById(R.id.button_pref_diagnostic);
		buttonDiagnostic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().startDiagnostic();
			}
		});
		
		//custom button
		buttonCustom = (Button) root.findViewById(R.id.button_pref_custom);
		// Non-turbo devices only hide the custom button, and its listener is still attached.
		if (DeviceStatus.isTurbo() == false){
			buttonCustom.setVisibility(View.GONE);
		}
		buttonCustom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().startCustom();
			}
		});		
		
		// new device button 
		buttonNewDevice = (Button) root.findViewById(R.id.button_pref_devices);
		buttonNewDevice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().startBluetoothSearch();
			}
		});
		
		pushButton = (ImageButton) root.findViewById(R.id.ib_swipe_push_enabled);
		pushButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The sent flag is cleared before toggling. disableNotif then receives the new
				// value: if push was enabled, switchPush stores false and false is passed. An
				// IOException is only printed, and the stored flag and icon keep their new state.
				gcmUtils.setIsGcmSended(getActivity(), false);
				switchPush();
				try {
					gcmUtils.disableNotif(getActivity(), Utils.isPushEnabled(getActivity()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		root.findViewById(R.id.pref_container_notif).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping the notification row forwards to pushButton, so both follow the same
				// toggle path.
				pushButton.performClick();
			}
			
		});
		
		// This must run after pushButton is assigned above.
		setPushButton();
		
		rbItaliano = (RadioButton) root.findViewById(R.id.rb_pref_italiano);
		rbEnglish = (RadioButton) root.findViewById(R.id.rb_pref_eng);
		rbRussian = (RadioButton) root.findViewById(R.id.rb_pref_english);
		
		rbItaliano.setOnClickListener(rbOnClickListener);
		root.findViewById(R.id.pref_container_it).setOnClickListener(rbOnClickListener);
		rbEnglish.setOnClickListener(rbOnClickListener);
		root.findViewById(R.id.pref_container_en).setOnClickListener(rbOnClickListener);
		rbRussian.setOnClickListener(rbOnClickListener);
		root.findViewById(R.id.pref_container_ru).setOnClickListener(rbOnClickListener);
		
		// The stored code decides the starting selection. When it is empty, the system language is
		// used instead. The check uses contains: "ru" selects Russian, "it" selects Italian, and
		// anything else (for example "de") falls back to English.
		String currLocale = Utils.getCurrLocale(getActivity());
        if (currLocale.isEmpty()) {
            currLocale = new Configuration(getResources().getConfiguration()).locale.getLanguage();
        }
        if (currLocale.contains("ru")) {
            rbRussian.setChecked(true);
        } else if (currLocale.contains("it")) {
            rbItaliano.setChecked(true);
        } else {
            rbEnglish.setChecked(true);
        }
	}
	
	private void switchPush(){
		// Reads the current flag, stores its negation, then redraws the icon from the new value.
		Utils.setPushEnabled(getActivity(), !Utils.isPushEnabled(getActivity()));
		setPushButton();
	}
}
