/*
 * Shows a full-width dialog with no title, holding a password field and OK and Cancel buttons for
 * the Bluetooth connection. The caller must set its listeners before the dialog's view is created,
 * because onCreateView reads them only once. OK runs the caller's listener only when the password
 * has at least 4 characters and otherwise shows a password-length message; Cancel runs the
 * caller's listener, or just dismisses if none was set. getEditText hands the typed text back to
 * the caller.
 */
package ru.jalveza.rschip.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.utils.QustomDialogBuilder;

public class BtConfirmationDialogFragment extends DialogFragment {
	private EditText etPassword;
	View.OnClickListener okButtonListener, negativeButtonClickListener;
	private Button okButton;

	@Override
	public void onStart()
	{
		super.onStart();

		// Set in onStart, after the dialog window exists, so the dialog spans the full screen
		// width in pixels while its height follows the content.
		int dialogWidth = getResources().getDisplayMetrics().widthPixels;
		getDialog().getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_dialog_password, container);

		// requestFeature has to come before the window's content is set, which is why it runs here
		// rather than later.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		etPassword = (EditText) rootView.findViewById(R.id.et_bluetooth_password);
		etPassword.setVisibility(View.VISIBLE);

		// Without an OK listener the OK button gets no click handler at all.
		if (okButtonListener != null) {
			okButton = (Button) rootView.findViewById(R.id.button_bt_dialog_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// length counts characters: a 3-character password shows the warning, while a
					// 4-character one reaches okButtonListener.
					if (etPassword.length() < 4){
						final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(getActivity())
								.setTitle(getString(R.string.wrong_password))
								.setTitleColor("#3F3F3F")
								.setTextColor("#3F3F3F")
								.setDividerColor("#E20016")
								.setMessage(getString(R.string.password_length));
						qustomDialogBuilder.setCancelable(false);
						qustomDialogBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						qustomDialogBuilder.setButtonTextColor("#3F3F3F");
						qustomDialogBuilder.show();
					} else {
						okButtonListener.onClick(v);
					}
				}
			});
		}

		if (negativeButtonClickListener != null) {
			rootView.findViewById(R.id.button_bt_dialog_cancel).setOnClickListener(negativeButtonClickListener);
		} else {
			rootView.findViewById(R.id.button_bt_dialog_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		etPassword.requestFocus();
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return rootView;
	}

	public String getEditText() {
		// Returns null before onCreateView has run; after that it returns the current text, which
		// may be empty.
		return etPassword != null ? String.valueOf(etPassword.getText()) : null;
	}

	/**
	 * Both setters return this for chaining and must be called before the dialog is shown, since
	 * their listeners are read in onCreateView.
	 */
	public BtConfirmationDialogFragment setNegativeButtonListener(View.OnClickListener listener) {
		negativeButtonClickListener = listener;

		return this;
	}

	public BtConfirmationDialogFragment setOkButtonOnClickListener(View.OnClickListener listener, String buttonText) {
		okButtonListener = listener;

		return this;
	}
}
