/*
 * Shows the app's name, centred in white on the red background, as a full-screen text view. After
 * two seconds it calls splashEnded() on the running MainActivity; if no instance is registered by
 * then, nothing happens and the splash stays.
 */
package ru.jalveza.rschip.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;

/**
 * Заставка при запуске: через SPLASH_DURATION мс передает управление MainActivity.splashEnded()
 */
public class SplashFragment extends Fragment {
	/**
	 * The delay is counted from each onCreateView, so a recreated view posts one more call.
	 */
	private static final int SPLASH_DURATION = 2000;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView splash = new TextView(getActivity());
		splash.setText(R.string.app_name);
		splash.setGravity(Gravity.CENTER);
		splash.setTextColor(getResources().getColor(R.color.textColorWhite));
		splash.setBackgroundColor(getResources().getColor(R.color.ourRed));

		// A new Handler binds to the looper of the thread that builds the view, here the main
		// thread, so splashEnded runs on the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.getInstance() != null)
					MainActivity.getInstance().splashEnded();
			}
		}, SPLASH_DURATION);
		return splash;
	}
}
