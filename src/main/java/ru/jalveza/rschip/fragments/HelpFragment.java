/*
 * Builds the help screen. It shows a tappable phone number and website highlighted in color, an
 * email button with a filled-in subject, and a text block describing the connected car and chip.
 * Values come from string resources, DeviceStatus and BluetoothConnection's stored data, and taps
 * hand the work to other apps through intents.
 */
package ru.jalveza.rschip.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.utils.DeviceStatus;

public class HelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getActionBar().setCustomView(R.layout.action_bar_main);

		View view = inflater.inflate(R.layout.fragment_help, container, false);


		String phoneHeader = getResources().getString(R.string.and_call);
		final String phone = getResources().getString(R.string.support_phone_number);

		SpannableString s = new SpannableString(phoneHeader + " " + phone);
		// The color span starts at the header's length, so it covers the space and the phone
		// number: with a 7-character header, indexes 7 to the end are colored.
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ourRed)), phoneHeader.length(), s.length(), 0);
		TextView tvPhone = (TextView) view.findViewById(R.id.tv_help_phone);
		tvPhone.setText(s);
		tvPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = "tel:" + phone;
				// ACTION_DIAL with a tel: URI opens the dialer with the number filled in and does
				// not place the call itself.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});

		String inetAddressHeader = getResources().getString(R.string.or_enter_site);
		final String inetAddress = getResources().getString(R.string.site);

		SpannableString sInet = new SpannableString(inetAddressHeader + " " + inetAddress);
		// Same split as the phone line: the header keeps the default color, and the space and
		// address take the red color.
		sInet.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ourRed)), inetAddressHeader.length(), sInet.length(), 0);
		TextView tvInet = (TextView) view.findViewById(R.id.tv_help_enter_site);
		tvInet.setText(sInet);
		tvInet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(inetAddress));
				startActivity(i);
			}
		});

		view.findViewById(R.id.bt_help_email).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The subject template's %PROGR_NAME% and %MOD_ID% are replaced with the program
				// version and modification. The recipient goes in as a one-element array, as
				// EXTRA_EMAIL expects. The chooser lets the user pick the mail app.
				emailIntent.setType("text/html");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.e_mail)});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.e_mail_subject)
						.replace("%PROGR_NAME%", DeviceStatus.getProgramVersion())
						.replace("%MOD_ID%", DeviceStatus.getModification()));
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Send Email"));
			}
		});

		// The block has four lines: model and car name, power in hp and torque in nm, serial
		// number, then the version template with program name, version, subversion and activation
		// mode filled in.
		String model = BluetoothConnection.getModelFromStorage(MainActivity.getInstance()) + " " + BluetoothConnection.getCarNameFromStorage(MainActivity.getInstance());
		((TextView) view.findViewById(R.id.tv_chip_ver)).setText(model+"\n"+
				BluetoothConnection.getCarHpFromStorage(getActivity()) + "hp " + BluetoothConnection.getCarNmFromStorage(getActivity()) + "nm\n" +
				getString(R.string.fragment_help_serial) + DeviceStatus.getSerialNumber()+"\n"+
				getResources().getString(R.string.help_version)
				.replace("%PROGR_NAME%", DeviceStatus.getProgramVersion())
				.replace("%VERSION%", (DeviceStatus.getSoftwareVersion() + ""))
				.replace("%SUBVERSION%", (DeviceStatus.getSoftwareSubversion() + ""))
				.replace("%ACTIVATIONMODE%", DeviceStatus.getFWMode()));

		// Кнопка назад
		MainActivity.getInstance().findViewById(R.id.ab_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().onBackPressed();
			}
		});

		// Заголовок в ActionBar
		((TextView) MainActivity.getInstance().findViewById(R.id.ab_title)).setText(getString(R.string.help_title));

		return view;
	}
}
