/*
 * Lets the user pick three custom values on vertical scroll pickers, shows each as a signed
 * number, and sends them to the chip together with the current mode. The pickers are centered on
 * the values stored in DeviceStatus once the view exists. Each pick updates a label and a field,
 * then re-checks whether the apply button should look active. Apply sends a set-mode command over
 * the shared BluetoothConnection only when a value differs from DeviceStatus, and MainActivity's
 * loading state lasts until the callback answers.
 */
package ru.jalveza.rschip.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.utils.CustomVerticalScrollView;
import ru.jalveza.rschip.utils.DeviceStatus;

public class CustomFragment extends Fragment {

	CustomVerticalScrollView sv1;
	CustomVerticalScrollView sv2;
	CustomVerticalScrollView sv3;
	/**
	 * The values currently picked in the three scroll views. They stay 0 until a picker's listener
	 * reports an item, and itemChanged compares them with DeviceStatus.
	 */
	private int custom1;
	private int custom2;
	private int custom3;
	private Button buttonApplyCustom;
	private ProgressBar pbLoadingModeSet;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// post defers the centering to the UI thread's queue, so it runs after the just-created
		// hierarchy is attached rather than during onCreateView.
		sv1.post(new Runnable() {
			@Override
			public void run() {
				sv1.setCenter(DeviceStatus.getCustom1());
			}
		});

		sv2.post(new Runnable() {
			@Override
			public void run() {
				sv2.setCenter(DeviceStatus.getCustom2());
			}
		});

		sv3.post(new Runnable() {
			@Override
			public void run() {
				// This runnable is queued last, so the button state is recomputed after all three
				// pickers have been centered.
				sv3.setCenter(DeviceStatus.getCustom3());
				itemChanged();
			}
		});
	}

	@Override
	public void onResume() {
		viewShowed();
		super.onResume();

		// The view may not exist yet if the fragment resumes before onCreateView, hence the null
		// check. Hiding the bar on each resume clears a loading state left from earlier.
		if (pbLoadingModeSet != null) {
			pbLoadingModeSet.setVisibility(View.GONE);
		}
	}

	public void viewShowed() {

	}

	public void viewHided() {

	}

	@Override
	public void onPause() {
		viewHided();
		super.onPause();
	}

	/**
	 * Inactive background when all three picked values equal the stored ones, active otherwise.
	 * For example, stored 0, 0, 0 with custom2 moved to 1 gives the active background. The check
	 * runs on the UI thread because the Bluetooth callback path also calls this method.
	 */
	private void itemChanged() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (custom1 == DeviceStatus.getCustom1() &&
						custom2 == DeviceStatus.getCustom2() &&
						custom3 == DeviceStatus.getCustom3()) {
					buttonApplyCustom.setBackgroundResource(R.drawable.button_update_inactive);
				} else {
					buttonApplyCustom.setBackgroundResource(R.drawable.button_up_active_background_rotated);
				}
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// The custom action bar layout is set first, because the back button and title looked up
		// through MainActivity below live in that layout.
		getActivity().getActionBar().setCustomView(R.layout.action_bar_main);

		// Кнопка назад
		MainActivity.getInstance().findViewById(R.id.ab_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().onBackPressed();
			}
		});

		// Заголовок в ActionBar
		((TextView) MainActivity.getInstance().findViewById(R.id.ab_title)).setText(getString(R.string.custom_pref));

		View view = inflater.inflate(R.layout.fragment_custom, container, false);
		pbLoadingModeSet = (ProgressBar) view.findViewById(R.id.pb_loading_bar_on_top);

		buttonApplyCustom = (Button) view.findViewById(R.id.button_custom_confirm);


		sv1 = (CustomVerticalScrollView) view.findViewById(R.id.scroll_custom1);
		final TextView tv1 = (TextView) view.findViewById(R.id.tv_custom1);
		// Only positive values get a "+": 3 shows "+3", 0 shows "0", and -2 shows "-2" from the
		// int's own sign.
		tv1.setText((DeviceStatus.getCustom1() > 0 ? "+" : "") + DeviceStatus.getCustom1());

		sv1.registerOnItemChangedListener(new CustomVerticalScrollView.OnItemChangedListener() {
			@Override
			public void itemChanged(int newItem) {
				tv1.setText((newItem > 0 ? "+" : "") + newItem);
				CustomFragment.this.custom1 = newItem;
				CustomFragment.this.itemChanged();
			}
		});

		sv2 = (CustomVerticalScrollView) view.findViewById(R.id.scroll_custom2);
		final TextView tv2 = (TextView) view.findViewById(R.id.tv_custom2);
		tv2.setText((DeviceStatus.getCustom2() > 0 ? "+" : "") + DeviceStatus.getCustom2());

		sv2.registerOnItemChangedListener(new CustomVerticalScrollView.OnItemChangedListener() {
			@Override
			public void itemChanged(int newItem) {
				tv2.setText((newItem > 0 ? "+" : "") + newItem);
				CustomFragment.this.custom2 = newItem;
				CustomFragment.this.itemChanged();
			}
		});

		sv3 = (CustomVerticalScrollView) view.findViewById(R.id.scroll_custom3);
		final TextView tv3 = (TextView) view.findViewById(R.id.tv_custom3);
		tv3.setText((DeviceStatus.getCustom3() > 0 ? "+" : "") + DeviceStatus.getCustom3());

		sv3.registerOnItemChangedListener(new CustomVerticalScrollView.OnItemChangedListener() {
			@Override
			public void itemChanged(int newItem) {
				tv3.setText((newItem > 0 ? "+" : "") + newItem);
				CustomFragment.this.custom3 = newItem;
				CustomFragment.this.itemChanged();
			}
		});

		buttonApplyCustom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking when nothing differs does nothing, so no command or loading state
				// starts.
				if (CustomFragment.this.custom1 != DeviceStatus.getCustom1() ||
						CustomFragment.this.custom2 != DeviceStatus.getCustom2() ||
						CustomFragment.this.custom3 != DeviceStatus.getCustom3()) {
					MainActivity.startLoading();
					BluetoothConnection.getInstance().commandSetMode(new BluetoothConnection.IBluetoothCallback() {
						@Override
						public void commandSuccess(String result) {
							// A late answer can come after a timeout ended loading and the user left.
							if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The pickers are re-centered from DeviceStatus rather than
									// from the picked fields, so the screen shows the stored
									// values after the answer.
									sv1.setCenter(DeviceStatus.getCustom1());
									sv2.setCenter(DeviceStatus.getCustom2());
									sv3.setCenter(DeviceStatus.getCustom3());
									MainActivity.stopLoading();
									CustomFragment.this.itemChanged();
								}
							});
						}

						@Override
						public void commandFailed() {
							// On failure the pickers keep the user's choice and the button stays
							// active, so the user can tap apply again.
							MainActivity.stopLoading();
						}
					}, DeviceStatus.getMode(), CustomFragment.this.custom1, CustomFragment.this.custom2, CustomFragment.this.custom3);
				}
			}
		});

		return view;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

}
