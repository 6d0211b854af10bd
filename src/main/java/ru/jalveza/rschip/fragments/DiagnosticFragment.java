/*
 * Shows the chip's current error codes with text descriptions and the reconnect count. It also
 * offers controls to re-read the status, restore the chip, and switch the firmware activation mode
 * between A, X and B. Error codes from DeviceStatus are turned into descriptions through a
 * code-to-string-resource map, filling two parallel lists that the list adapter reads. Each action
 * goes through the shared BluetoothConnection with callbacks, and those callbacks end
 * MainActivity's loading indicator.
 */
package ru.jalveza.rschip.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.adapters.ErrorsListAdapter;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.bluetooth.BluetoothConnection.IBluetoothCallback;
import ru.jalveza.rschip.utils.DeviceStatus;

public class DiagnosticFragment extends Fragment {

	/**
	 * Maps an error code to the resource id of its description, filled by initErrorMap.
	 */
	private HashMap<Integer, Integer> errors = new HashMap<>();
	/**
	 * These two lists are passed to the adapter and are refilled in place by updateErrorsList, so
	 * they keep the same length and order and the adapter sees new contents after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Integer> currErrors = new ArrayList<>();
	private ArrayList<String> currDescriptions = new ArrayList<>();
	private ErrorsListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the adapter is built, so the lists already hold the current errors when
		// the list first draws.
		initErrorMap();

		View view = inflater.inflate(R.layout.fragment_diagnostic, container, false);

		// Заголовок в ActionBar
		((TextView) MainActivity.getInstance().findViewById(R.id.ab_title)).setText(getString(R.string.diagnostic_label));

		// Список ошибок
		adapter = new ErrorsListAdapter(getActivity(), currErrors, currDescriptions);
		ListView lvDiagnostic = (ListView) view.findViewById(R.id.lv_diagnostic);
		lvDiagnostic.setAdapter(adapter);

		// Текст с замененным числом переподключений
		TextView tvReconnects = (TextView) view.findViewById(R.id.tv_fragment_diagnostic_reconnect_warning);
		// The layout text carries a "%N" placeholder; with a count of 3, "%N" becomes "3".
		tvReconnects.setText(tvReconnects.getText().toString().replace("%N", "" + DeviceStatus.getReconfCount()));

		// По нажатию на кнопку повторной проверки запрашивается свежий статус чипа
		view.findViewById(R.id.button_diagnostic_repeat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.clear();

				BluetoothConnection.getInstance().commandStatus(new IBluetoothCallback() {
					@Override
					public void commandSuccess(String result) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The lists are rebuilt on the UI thread because the adapter reads
								// them while drawing. stopLoading below is called directly from
								// the callback.
								updateErrorsList();
								adapter.notifyDataSetChanged();
							}
						});

						MainActivity.stopLoading();
					}

					@Override
					public void commandFailed() {
						MainActivity.stopLoading();
					}
				});
			}
		});

		// По нажатию на кнопку восстановления чип перенастраивается
		// и переводится в первый режим с нулевыми пользовательскими настройками
		view.findViewById(R.id.bt_fragment_diagnostic_restore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.startLoading();

				// Each step runs only after the previous one succeeds: restore, then configure
				// with the stored settings, then the first mode with custom values 0, 0, 0. Any
				// failure ends loading, and so does the last step's success.
				BluetoothConnection.getInstance().commandRestore(new IBluetoothCallback() {
					@Override
					public void commandSuccess(String result) {
						BluetoothConnection.getInstance().commandConfigure(DeviceStatus.getModification(),
								BluetoothConnection.getConfigSFromStorage(), new IBluetoothCallback() {
									@Override
									public void commandSuccess(String result) {
										BluetoothConnection.getInstance().commandSetMode(new IBluetoothCallback() {
											@Override
											public void commandSuccess(String result) {
												// Only after the chip accepts the first mode is
												// DeviceStatus updated to match.
												DeviceStatus.setMode(DeviceStatus.getModes().get(0));
												MainActivity.stopLoading();
											}

											@Override
											public void commandFailed() {
												MainActivity.stopLoading();
											}
										}, DeviceStatus.getModes().get(0), 0, 0, 0);
									}

									@Override
									public void commandFailed() {
										MainActivity.stopLoading();
									}
								});
					}

					@Override
					public void commandFailed() {
						MainActivity.stopLoading();
					}
				});
			}
		});

		// seekBar, отвечающий за активационный режим
		final SeekBar sbActivationMode = (SeekBar) view.findViewById(R.id.sb_fragment_diagnostic_activation_mode);

		// The three labels move the seek bar to 0, 1 or 2, the same positions the change listener
		// below maps to A, X and B.
		view.findViewById(R.id.tv_fragment_diagnostic_mode_A).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sbActivationMode.setProgress(0);
			}
		});

		view.findViewById(R.id.tv_fragment_diagnostic_mode_X).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sbActivationMode.setProgress(1);
			}
		});

		view.findViewById(R.id.tv_fragment_diagnostic_mode_B).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sbActivationMode.setProgress(2);
			}
		});

		// Помещаем seekBar в правильное положение, в соответствии с активационным режимом
		if (DeviceStatus.getFWMode().toUpperCase().equals("A"))
			sbActivationMode.setProgress(0);
		if (DeviceStatus.getFWMode().toUpperCase().equals("X"))
			sbActivationMode.setProgress(1);
		if (DeviceStatus.getFWMode().toUpperCase().equals("B"))
			sbActivationMode.setProgress(2);

		// По изменению положения seekBar меняется активационный режим
		sbActivationMode.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				MainActivity.startLoading();
				String mode = "";
				// Progress 0, 1 and 2 map to "A", "X" and "B"; any other value leaves mode as the
				// empty string.
				switch (progress) {
					case 0:
						mode = "A";
						break;
					case 1:
						mode = "X";
						break;
					case 2:
						mode = "B";
						break;
				}

				BluetoothConnection.getInstance().commandSetFWMode(new IBluetoothCallback() {
					@Override
					public void commandSuccess(String result) {
						// On success only a reset is sent here, and loading is not ended in this
						// callback. On failure a reset is sent and loading ends.
						BluetoothConnection.getInstance().commandReset();
					}

					@Override
					public void commandFailed() {
						BluetoothConnection.getInstance().commandReset();
						MainActivity.stopLoading();
					}
				}, mode);
			}
		});

		return view;
	}

	/**
	 * Обновление списков текущих ошибок из данных в DeviceStatus
	 */
	private void updateErrorsList() {
		// Descriptions are found by code in errors, so every code that DeviceStatus reports is
		// expected to be a key there, from 0 to 19.
		currErrors.clear();
		currDescriptions.clear();

		for (int e : DeviceStatus.getErrors()) {
			currErrors.add(e);
			currDescriptions.add(getResources().getString(errors.get(e)));
		}
	}

	/**
	 * Заполнение HashMap соответствиями "номер ошибки" - "Ид строки с текстом ошибки"
	 */
	private void initErrorMap() {
		int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
		int[] stringIds = {R.string.error_0, R.string.error_1, R.string.error_2, R.string.error_3, R.string.error_4,
						   R.string.error_5, R.string.error_6, R.string.error_7, R.string.error_8, R.string.error_9,
						   R.string.error_10, R.string.error_11, R.string.error_12, R.string.error_13, R.string.error_14,
						   R.string.error_15, R.string.error_16, R.string.error_17, R.string.error_18, R.string.error_19};

		// Entries pair by index, for example code 7 to R.string.error_7, so both arrays must stay
		// the same length and order.
		for (int i = 0; i < codes.length; i++) {
			errors.put(codes[i], stringIds[i]);
		}

		updateErrorsList();
	}

}
