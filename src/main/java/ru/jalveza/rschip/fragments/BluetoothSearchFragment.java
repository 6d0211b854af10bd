/*
 * Lists nearby classic Bluetooth devices whose names pass StringsUtils.checkBluetoothName, lets
 * the user pick one and asks for a password before connecting. A scan starts when the view is
 * built and again on each swipe-to-refresh. A BroadcastReceiver registered on the activity feeds
 * ACTION_FOUND results into mArrayListDevices, which the list adapter shows. A stored MAC address
 * is put at the head of the list when a program version is also known. Connect stops discovery and
 * opens BtConfirmationDialogFragment, whose OK button starts a BluetoothConnection; an
 * "authorized" reply moves the app on to the car check and drops the receiver.
 */
package ru.jalveza.rschip.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.adapters.BluetoothListAdapter;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.utils.DeviceStatus;
import ru.jalveza.rschip.utils.QustomDialogBuilder;
import ru.jalveza.rschip.utils.StringsUtils;

public class BluetoothSearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	BluetoothListAdapter  mArrayAdapter;
	BluetoothAdapter      mBluetoothAdapter;
	TextView              tvNoDevices;
	private BroadcastReceiver mReceiver;
	SwipeRefreshLayout swipeLayout;
	/**
	 * Backing list shared by reference with mArrayAdapter, so it is changed in place and each
	 * change is followed by notifyDataSetChanged rather than by replacing the list.
	 */
	ArrayList<BluetoothDevice> mArrayListDevices = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment instance, so it outlives view rebuilds; onCreateView clears
		// the list it wraps.
		mArrayAdapter     = new BluetoothListAdapter(getActivity(), mArrayListDevices);
		// Null when the device has no Bluetooth adapter, which is why the discovery calls below
		// check it first.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// The list outlives the view, so without this clear a rebuilt view would still show
		// devices from an earlier scan.
		mArrayListDevices.clear();

        View v = inflater.inflate(R.layout.fragment_bt_search, container, false);
        tvNoDevices = (TextView) v.findViewById(R.id.tv_fragment_bt_search_header_no_devices);
        v.findViewById(R.id.tv_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedDevice returns -1 while no row is selected, so a tap does nothing
                // until the user picks a device.
                if (mArrayAdapter.getSelectedDevice() != -1)
                    connect(mArrayAdapter.getItem(mArrayAdapter.getSelectedDevice()));
            }
        });
		v.findViewById(R.id.connect_inactive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		mArrayAdapter.setConnectInactiver(v.findViewById(R.id.connect_inactive));
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.sl_bluetooth_devices);

		swipeLayout.setOnRefreshListener(this);
		
		ListView lv = (ListView) v.findViewById(R.id.lv_bluetooth_devices);
		lv.setAdapter(mArrayAdapter);

		if (mBluetoothAdapter != null) //проверка, есть ли Bluetooth-адаптер на устройстве
			mBluetoothAdapter.startDiscovery();

		// Posted so setRefreshing runs once the layout is attached. The spinner is stopped after
		// 13000 ms (13 s), and if nothing was found by then the no-devices label appears; the
		// discovery itself is not tied to this timer.
		swipeLayout.post(new Runnable() {
			  @Override
			  public void run() {
				swipeLayout.setRefreshing(true);
				  new Handler().postDelayed(new Runnable() {
					  @Override
					  public void run() {
						  swipeLayout.setRefreshing(false);
						  if(mArrayListDevices.isEmpty()) {
							  tvNoDevices.setVisibility(View.VISIBLE);
						  }
					  }
				  }, 13000);
			  }
		});
        //Регистрируем BroadcastReceiver для получения сообщений о новых устройствах
		if (mReceiver != null) getActivity().unregisterReceiver(mReceiver);
		// Any earlier receiver has just been unregistered, so replacing the reference leaves only
		// this one registered. It passes each ACTION_FOUND intent to addBluetoothDeviceToList.
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if(BluetoothDevice.ACTION_FOUND.equals(action))
				{
					addBluetoothDeviceToList(intent);
				}
			}
		};
		// The last stored MAC is listed at once without waiting for discovery, but only when both
		// it and the program version are non-empty; getMacFromStorage is read twice, once for the
		// check and once to build the device.
		if(!BluetoothConnection.getMacFromStorage(getActivity()).isEmpty() && !DeviceStatus.getProgramVersion().isEmpty()) {
			mArrayListDevices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothConnection.getMacFromStorage(getActivity())));
			mArrayAdapter.notifyDataSetChanged();
		}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Registered on the activity, so it is unregistered after authorization, when a new view
		// replaces it, or in onDestroy. mReceiver is set to null after the first so it is not
		// unregistered twice.
		getActivity().registerReceiver(mReceiver, filter);



		return v;
	}

    /**
     * Stops discovery and the refresh spinner, then asks for the password; the connection itself
     * starts only from the dialog's OK button.
     */
    private void connect(final BluetoothDevice device)
    {
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.cancelDiscovery();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
			}
		});
		enterPasswordDialog(device);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().getActionBar().setCustomView(R.layout.action_bar_main);
		// In STATE_START_BLUETOOTH_SELECT the back arrow is hidden; in any other state it is shown
		// and calls MainActivity's onBackPressed.
		if (MainActivity.currState == MainActivity.STATE_START_BLUETOOTH_SELECT) {
			MainActivity.getInstance().getActionBar().getCustomView().findViewById(R.id.ab_back).setVisibility(View.GONE);
		} else {
			MainActivity.getInstance().getActionBar().getCustomView().findViewById(R.id.ab_back).setVisibility(View.VISIBLE);
			MainActivity.getInstance().getActionBar().getCustomView().findViewById(R.id.ab_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity.getInstance().onBackPressed();
				}
			});
		}
		((TextView) getActivity().findViewById(R.id.ab_title)).setText(R.string.devices_nearby);
	}

	/**
	 * Posts a modal one-button dialog to the UI thread, so the BluetoothConnection callbacks can
	 * call it whatever thread they run on; setCancelable(false) leaves OK as the only way to close
	 * it.
	 */
	private void showSimpleDialog(final String title, final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(getActivity())
                        .setTitle(title)
                        .setTitleColor("#3F3F3F")
                        .setTextColor("#3F3F3F")
                        .setDividerColor("#E20016")
                        .setMessage(text);
                qustomDialogBuilder.setCancelable(false);
                qustomDialogBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                qustomDialogBuilder.setButtonTextColor("#3F3F3F");
                qustomDialogBuilder.show();
            }
        });

    }
	/**
	 * Builds the password dialog for the chosen device. The callback compares the reply with the
	 * exact string "authorized"; any other reply, including one differing only in case or spacing,
	 * is reported as a wrong password.
	 */
	private void enterPasswordDialog(final BluetoothDevice device) {
		final BtConfirmationDialogFragment dialog = new BtConfirmationDialogFragment();
		dialog.setCancelable(false);
		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.startLoading();
				dialog.dismiss();
				// The password is read after dismiss(); getEditText uses the dialog's stored
				// EditText reference, which still holds the typed text.
				new BluetoothConnection(device, dialog.getEditText(), new BluetoothConnection.IBluetoothCallback() {
					@Override
					public void commandSuccess(String resp) {
						MainActivity.stopLoading();
						Log.d("test", "auth resp:\"" + resp+ "\"");
						if (!resp.equals("authorized")){
							showSimpleDialog( getString(R.string.error), getString(R.string.wrong_password));
						} else {
							MainActivity.getInstance().startCarCheck();
							if(mReceiver != null) {
								getActivity().unregisterReceiver(mReceiver);
								mReceiver = null;
							}
						}
					}

					@Override
					public void commandFailed() {
						MainActivity.stopLoading();
						showSimpleDialog( getString(R.string.error), getString(R.string.conn_problem));
					}
				});
			}
		}, "Connect");
		dialog.setNegativeButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.stopLoading();
				dialog.dismiss();
			}
		});
		dialog.show(getFragmentManager(), "Dialog bluetooth password");
	}

	@Override
	public void onPause() {
		// Discovery stops whenever the fragment leaves the foreground and is not restarted in
		// onResume, only by onCreateView, onRefresh or the enable result.
		if (mBluetoothAdapter != null) //проверка, есть ли Bluetooth-адаптер на устройстве
			mBluetoothAdapter.cancelDiscovery();
		super.onPause();
	}

	@Override public void onDestroy() {
		if (mReceiver != null)
			getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// Request code REQUEST_ENABLE_BT is shared by the requests started here and in onRefresh. A
		// cancel relaunches the enable prompt, so it repeats until the user accepts; then the scan
		// starts again, as one started while Bluetooth was off finds nothing.
		switch (requestCode)
		{
			case MainActivity.REQUEST_ENABLE_BT:
				if (resultCode == Activity.RESULT_CANCELED) {
					Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(discoverableIntent, MainActivity.REQUEST_ENABLE_BT);
				} else if (mBluetoothAdapter != null) {
					mBluetoothAdapter.startDiscovery();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Accepts a found device only if its name is non-null and passes
	 * StringsUtils.checkBluetoothName, and it is a classic device; a device reported without a
	 * name is dropped.
	 */
	private void addBluetoothDeviceToList(Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		boolean isDeviceHaveAppropriateName = false;
		if (device.getName() != null && StringsUtils.checkBluetoothName(device.getName()))
			isDeviceHaveAppropriateName = true;

		// getType exists only from API 18 (JELLY_BEAN_MR2), so on older systems every device
		// counts as classic.
		boolean isDeviceTypeIsClassic = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isDeviceTypeIsClassic = device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC;
		}

		if (isDeviceHaveAppropriateName && isDeviceTypeIsClassic) {
			// BluetoothDevice.equals compares addresses, so a device reported twice, or one
			// already added from storage, is listed once.
			if (!mArrayListDevices.contains(device)) {
				tvNoDevices.setVisibility(View.GONE);
				mArrayListDevices.add(device);
				mArrayAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRefresh() {
		// Rebuilds the list from scratch: clears the adapter's check marks, asks for Bluetooth if
		// it is off, re-adds the stored device, restarts discovery and stops the spinner after 13
		// s.
		mArrayAdapter.resetCheck();
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			// The discoverability prompt also turns Bluetooth on; its result comes back to
			// onActivityResult under REQUEST_ENABLE_BT.
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			startActivityForResult(discoverableIntent, MainActivity.REQUEST_ENABLE_BT);
		}
		mArrayListDevices.clear();
		if(!BluetoothConnection.getMacFromStorage(getActivity()).isEmpty() && !DeviceStatus.getProgramVersion().isEmpty()) {
			mArrayListDevices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothConnection.getMacFromStorage(getActivity())));
			mArrayAdapter.notifyDataSetChanged();
		}
		if (mBluetoothAdapter != null) {
			// Cancelling first restarts a scan that may still be running from an earlier call.
			mBluetoothAdapter.cancelDiscovery();
			mBluetoothAdapter.startDiscovery();
		}
		mArrayAdapter.notifyDataSetChanged();
		// Clears the selection index, so Connect ignores taps until a row from the new list is
		// picked.
		mArrayAdapter.resetSelectedDevice();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
				if(mArrayListDevices.isEmpty()) {
					tvNoDevices.setVisibility(View.VISIBLE);
				}
			}
		}, 13000);
	}
}
