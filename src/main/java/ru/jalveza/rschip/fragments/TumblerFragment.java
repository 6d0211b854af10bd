/*
 * Shows a rotating switch and four mode buttons, sends the chosen mode over BluetoothConnection,
 * and draws the mode that DeviceStatus reports. onCreateView builds the views and fills the angle
 * table. If there is no connection, it opens one, and success restores the stored mode.
 * onViewCreated and a one-shot layout listener call animateTo once view sizes are known. Taps,
 * touch bands and drags set modeToSet and send commandSetMode with setModeCallback, which on
 * failure rolls the switch back to DeviceStatus's mode. changeIndicator refreshes the action bar's
 * device name and status icon, and checkForUpdates drives the update button.
 */
package ru.jalveza.rschip.fragments;

import android.bluetooth.BluetoothAdapter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;
import ru.jalveza.rschip.server.BluetoothConfigLoader;
import ru.jalveza.rschip.server.gcmUtils;
import ru.jalveza.rschip.utils.DeviceStatus;
import ru.jalveza.rschip.utils.Utils;

public class TumblerFragment extends Fragment {
    /**
     * Set in onCreateView, so it refers to the fragment whose view was built last and stays null
     * until the first build.
     */
    private static TumblerFragment instance;
    MediaPlayer clickSound;
    /**
     * Switch position 0..3 last requested or restored; handlers compare against it so tapping the
     * current position sends nothing.
     */
    public int modeToSet;
    private ProgressBar pbLoadingModeSet;
    RelativeLayout tumbler;
    ImageView tumblerBack;
    /**
     * Rotation in degrees for each switch position, indexed like buttons; filled in onCreateView
     * and read by animateTo and the touch handler.
     */
    ArrayList<Float> angles = new ArrayList<>();
    private TextView tvCarName;
    Button[] buttons = new Button[4];
    Button updateButton;
    /**
     * Rotation the switch was last animated to; animateTo starts each new animation from here so
     * the switch turns from where it visibly stands.
     */
    private float currAngle = 0f;

    /**
     * Shared by every mode-set command sent from the buttons and the touch handler.
     */
    BluetoothConnection.IBluetoothCallback setModeCallback = new BluetoothConnection.IBluetoothCallback() {
        @Override
        public void commandSuccess(String command) {
            Log.d("test", command);
            changeIndicator();
        }

        @Override
        public void commandFailed() {
            // On failure the pending choice is dropped: modeToSet and the drawn switch go back to
            // the mode DeviceStatus holds, loading ends, and the activity is told the link is
            // lost.
            modeToSet= DeviceStatus.getModeNumber();
            MainActivity.stopLoading();
            animateTo(modeToSet);
            MainActivity.connectionLost();
            changeIndicator();
        }
    };
    /**
     * True after a check found an update; the update button then starts configuration instead of
     * checking again.
     */
    private boolean updatesAvail=false;
    /**
     * Guards checkForUpdates so a second call while a check is running does nothing; cleared at
     * the end of the callback.
     */
    private boolean isUpdateChecking=false;

    /**
     * Set only by a tap on the update button, so the "no updates" toast appears for user-started
     * checks and not for the one from onViewCreated.
     */
    private boolean updateCheckClicked=false;

    public static TumblerFragment getInstance() {
        return instance;
    }

    @SuppressWarnings("unused")
    private float nextAngle() {
        if (!(angles.indexOf(currAngle) == angles.size() - 1)) {
            currAngle = angles.get(angles.indexOf(currAngle) + 1);
        } else {
            currAngle = angles.get(0);
        }
        return currAngle;
    }

    public void animateTo(final int mode,final long animDuration) {

        // Mode 4 shares position 0, so 4 draws as the first button and angle -45. After this
        // mapping only 0..3 have an entry in angles and buttons.
        final int modeIndex = (mode==4) ? 0:mode;

        // Calibration can report before the tumbler that startTumbler made is attached.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The click plays only when the switch actually changes angle; a playing click is
                // rewound so quick moves each start it from the beginning.
                if (currAngle != angles.get(modeIndex)) {
                    if (clickSound.isPlaying()) {
                        clickSound.pause();
                        clickSound.seekTo(0);
                    }
                    clickSound.start();
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tumbler.getLayoutParams();
                // The pivot is a fixed fraction of the switch's size offset by its margins, so it
                // scales with the layout. For example, 707x767 with margins 10 and 20 gives x = 10
                // + 273 = 283 and y = 20 + 384 = 404.
                int x = params.leftMargin + tumbler.getWidth() * 273 / 707;
                int y = params.topMargin + tumbler.getHeight() * 384 / 767;
                RotateAnimation anim = new RotateAnimation(currAngle, angles.get(modeIndex), x, y);
                anim.setDuration(animDuration);
                anim.setRepeatCount(0);
                anim.setFillAfter(true); //Чтобы не возвращалось в начальную позу
                tumbler.startAnimation(anim);

                // Stored after the animation starts so the next call animates from this target.
                currAngle = angles.get(modeIndex);
                // All labels are reset to the dark colour first, and only the selected one is made
                // white at the end.
                for(Button but:buttons)
                    but.setTextColor(getResources().getColor(R.color.color353535));
                // Every button except the selected one gets its inactive background and icon; slot
                // 3 uses the custom icon on turbo devices and the eco icon otherwise.
                if (modeIndex!=0) {
                    buttons[0].setBackgroundResource(R.drawable.button_up_inactive_background);
                    buttons[0].setCompoundDrawablesWithIntrinsicBounds(R.drawable.sport_plus_inactiv, 0, 0, 0);
                }
                if (modeIndex!=1) {
                    buttons[1].setBackgroundResource(R.drawable.button_up_inactive_background);
                    buttons[1].setCompoundDrawablesWithIntrinsicBounds(R.drawable.sport_inactive, 0, 0, 0);
                }
                if (modeIndex!=2) {
                    buttons[2].setBackgroundResource(R.drawable.button_down_inactive_background);
                    buttons[2].setCompoundDrawablesWithIntrinsicBounds(R.drawable.stock_inactive, 0, 0, 0);
                }
                if (modeIndex!=3) {
                    if(DeviceStatus.isTurbo()) {
                        buttons[3].setBackgroundResource(R.drawable.button_down_inactive_background);
                        buttons[3].setCompoundDrawablesWithIntrinsicBounds(R.drawable.custom_inactive, 0, 0, 0);
                    } else {
                        buttons[3].setBackgroundResource(R.drawable.button_down_inactive_background);
                        buttons[3].setCompoundDrawablesWithIntrinsicBounds(R.drawable.eco_inactiv, 0, 0, 0);
                    }

                }

                // Then the selected slot alone gets its active background and icon, with the same
                // turbo split for slot 3.
                switch (modeIndex) {
                    case 0:
                        buttons[0].setBackgroundResource(R.drawable.button_up_active_background);
                        buttons[0].setCompoundDrawablesWithIntrinsicBounds(R.drawable.sport_plus, 0, 0, 0);
                        break;
                    case 1:
                        buttons[1].setBackgroundResource(R.drawable.button_up_active_background);
                        buttons[1].setCompoundDrawablesWithIntrinsicBounds(R.drawable.sport, 0, 0, 0);
                        break;
                    case 2:
                        buttons[2].setBackgroundResource(R.drawable.button_down_active_background);
                        buttons[2].setCompoundDrawablesWithIntrinsicBounds(R.drawable.stock, 0, 0, 0);
                        break;
                    case 3:
                        if (DeviceStatus.isTurbo()) {
                            buttons[3].setBackgroundResource(R.drawable.button_down_active_background);
                            buttons[3].setCompoundDrawablesWithIntrinsicBounds(R.drawable.custom, 0, 0, 0);
                        } else {
                            buttons[3].setBackgroundResource(R.drawable.button_down_active_background);
                            buttons[3].setCompoundDrawablesWithIntrinsicBounds(R.drawable.eco, 0, 0, 0);
                        }
                        break;
                }
                buttons[modeIndex].setTextColor(getResources().getColor(R.color.textColorWhite));
            }
        });

    }

    public void changeIndicator() {
        // The try covers only getting the activity and posting the runnable; the runnable itself
        // runs later on the UI thread, outside it.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the last two characters of the device name are shown after "...", so a
                    // name such as "ABC12" shows "...12". An empty name leaves the action bar
                    // unchanged.
                    String device_name = BluetoothConnection.getInstance().getDeviceName();
                    if (!device_name.isEmpty() && getActivity() != null && getActivity().findViewById(R.id.ab_tv_device_name) != null) {
                        ((TextView) getActivity().findViewById(R.id.ab_tv_device_name)).setText("..." + device_name.substring(device_name.length()-2, device_name.length()));
                        // Disconnected, connected and connecting pick the not-found, active and
                        // searching indicator. Any other value leaves the indicator as it is.
                        switch (BluetoothConnection.getCurrStatus()) {
                            case BluetoothConnection.STATUS_DISCONNECTED:
                                ((ImageView) getActivity().getActionBar().getCustomView().findViewById(R.id.ab_indicator)).setImageResource(R.drawable.indicator_notfound);
                                break;
                            case BluetoothConnection.STATUS_CONNECTED:
                                ((ImageView) getActivity().getActionBar().getCustomView().findViewById(R.id.ab_indicator)).setImageResource(R.drawable.indicator_active);
                                break;
                            case BluetoothConnection.STATUS_CONNECTING:
                                ((ImageView) getActivity().getActionBar().getCustomView().findViewById(R.id.ab_indicator)).setImageResource(R.drawable.indicator_search);
                                break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default 100 ms animation, used for taps, drags and rollbacks; the restore after connecting
     * uses 300 ms.
     */
    public void animateTo(int mode) {
        animateTo(mode,100);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The prefs and help buttons live in the action bar's custom view, so they are found
        // through the activity rather than this fragment's view.
        getActivity().findViewById(R.id.button_ab_prefs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().startPrefs();
            }
        });
        getActivity().findViewById(R.id.button_ab_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().startHelp();
            }
        });
        changeIndicator();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A view made again (back from another screen) gets a new player; the old one is released.
        if (clickSound != null) clickSound.release();
        // The switch sound is created per view and is used by animateTo, which needs it to be
        // non-null.
        clickSound = MediaPlayer.create(getActivity(), R.raw.switch_sound);
        clickSound.setLooping(false);

        // Runs without updateCheckClicked set, so a result of "no updates" stays silent here.
        checkForUpdates();
        // Posted so the first animateTo runs after the switch is attached, and modeToSet starts
        // equal to the device's mode.
        tumbler.post(new Runnable() {
            @Override
            public void run() {
                modeToSet=DeviceStatus.getModeNumber();
                animateTo(modeToSet);

            }
        });
    }

    @Override
    public void onResume() {
        viewShowed();
        // Hides the progress bar that setLoading may have shown during an earlier mode change.
        if(pbLoadingModeSet!=null)
            pbLoadingModeSet.setVisibility(View.GONE);
        super.onResume();
    }

    public void viewHided() {

    }

    public void viewShowed() {
        changeIndicator();
    }

    @Override
    public void onPause() {
        viewHided();
        super.onPause();
    }

    private void checkForUpdates() {
        if (!isUpdateChecking) {
            isUpdateChecking = true;

            // The callback may arrive off the UI thread, so view changes are posted through the
            // activity. If the fragment is detached by then, the button and flag are left as they
            // were.
            BluetoothConfigLoader.checkForUpdates(new BluetoothConfigLoader.UpdateInterface() {

                @Override
                public void updateAvailable(boolean areUpdatesAvailable) {
                    if (areUpdatesAvailable) {
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateButton.setBackgroundResource(R.drawable.button_up_active_background_rotated);
                                updateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.update_active, 0);
                                updateButton.setText(getString(R.string.update_available));
                                // Set inside the posted runnable, so updatesAvail changes only
                                // when the button change is also made.
                                updatesAvail=true;
                            }
                        });
                    } else {

                        // Cleared at once, so the update button goes back to checking.
                        updatesAvail=false;
                        if(getActivity()!=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (MainActivity.getInstance() != null && updateCheckClicked) {
                                        Toast.makeText(getActivity(), R.string.updates_not_available, Toast.LENGTH_SHORT).show();
                                        updateCheckClicked = false;
                                    }
                                }
                            });
                        }

                    }
                    // Cleared after both outcomes so a later tap can start a new check.
                    isUpdateChecking = false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the framework call onCreateOptionsMenu, which wires the action bar buttons and
        // refreshes the indicator.
        setHasOptionsMenu(true);
        instance = this;
        getActivity().getActionBar().setCustomView(R.layout.action_bar_tumbler);
        // The loading view gets an empty listener so taps on it go no further.
        getActivity().getActionBar().getCustomView().findViewById(R.id.ab_view_loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {} //Чтобы не кликалось
        });

        // Connecting is the same searching state that changeIndicator shows with the search
        // indicator.
        if(BluetoothConnection.getCurrStatus()== BluetoothConnection.STATUS_CONNECTING)
            MainActivity.startLoading();

        View root;
        // Turbo and non-turbo devices get different layouts; both must contain the ids looked up
        // below.
        if(DeviceStatus.isTurbo()) {
            root = inflater.inflate(R.layout.fragment_switcher, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_switcher_atmo, container, false);
        }

        pbLoadingModeSet = (ProgressBar) root.findViewById(R.id.pb_loading_bar_on_top);

        updateButton = (Button) root.findViewById(R.id.button_tumbler_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button checks for updates while the last check found none. After a check
                // that found one it starts the configuration instead.
                if (!updatesAvail) {
                    updateCheckClicked=true;
                    checkForUpdates();
                } else {
                    MainActivity.startLoading();
                    BluetoothConfigLoader.startConfiguration(DeviceStatus.getModification());
                }
            }
        });

        tvCarName = (TextView) root.findViewById(R.id.tv_car_name_tumbler_fragment);
        String model = BluetoothConnection.getModelFromStorage(MainActivity.getInstance());
        // Text is model, name, then power and torque, for example "X Y 150hp 250nm". Everything
        // from the end of the model onward, including the space before the name, is coloured red.
        SpannableString s = new SpannableString(model + " " + BluetoothConnection.getCarNameFromStorage(MainActivity.getInstance())+" "+BluetoothConnection.getCarHpFromStorage(getActivity())+"hp "+BluetoothConnection.getCarNmFromStorage(getActivity())+"nm");
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ourRed)), model.length(), s.length(), 0);
        tvCarName.setText(s);

        final View tempView = root;
        // Runs once, on the first layout pass, when the switch has real sizes for animateTo's
        // pivot; the listener removes itself so later layouts do not reanimate. The removal method
        // was renamed in API 16, hence the version check.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    tempView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    tempView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                animateTo(DeviceStatus.getModeNumber());
            }
        });

        // Button order matches angles and modeToSet: index 0 is the first position and the -45
        // degree angle.
        buttons[0] = (Button) root.findViewById(R.id.button_mode1);
        buttons[1] = (Button) root.findViewById(R.id.button_mode2);
        buttons[2] = (Button) root.findViewById(R.id.button_mode3);
        buttons[3] = (Button) root.findViewById(R.id.button_mode4);

        buttons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(modeToSet!=0) {
                    MainActivity.startLoading();
                    modeToSet=0;
                    // The button handlers pass getModes() index 0..3 directly, except that slot 3
                    // sends entry 4 on turbo devices, as the touch handler below does.
                    BluetoothConnection.getInstance().commandSetMode(setModeCallback, DeviceStatus.getModes().get(0), DeviceStatus.getCustom1(), DeviceStatus.getCustom2(), DeviceStatus.getCustom3());
                }
            }
        }
        );

        buttons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modeToSet != 1) {
                    MainActivity.startLoading();
                    modeToSet = 1;
                    BluetoothConnection.getInstance().commandSetMode(setModeCallback, DeviceStatus.getModes().get(1), DeviceStatus.getCustom1(), DeviceStatus.getCustom2(), DeviceStatus.getCustom3());
                }
            }
        });

        buttons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modeToSet != 2) {
                    MainActivity.startLoading();
                    modeToSet = 2;
                    BluetoothConnection.getInstance().commandSetMode(setModeCallback, DeviceStatus.getModes().get(2), DeviceStatus.getCustom1(), DeviceStatus.getCustom2(), DeviceStatus.getCustom3());
                }
            }
        });

        buttons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modeToSet != 3) {
                    MainActivity.startLoading();
                    modeToSet = 3;
                    // Turbo devices skip getModes() entry 3 for this slot and send entry 4.
                    BluetoothConnection.getInstance().commandSetMode(setModeCallback, DeviceStatus.getModes().get(DeviceStatus.isTurbo() ? 4 : 3), DeviceStatus.getCustom1(), DeviceStatus.getCustom2(), DeviceStatus.getCustom3());
                }
            }
        });

        tumbler = (RelativeLayout) root.findViewById(R.id.rl_tumbler);
        tumblerBack = (ImageView) root.findViewById(R.id.imageView_tumbler_back);

        //Добавляем углы

        angles.clear();
        angles.add(-45f);
        angles.add(-15f);
        angles.add(15f);
        angles.add(45f);

        tumblerBack.setImageResource(R.drawable.tumbler_back_turbo);

        tumbler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The switch's height is split into one band per position; integer division rounds
                // the band down. For example, height 400 gives bands of 100, and a touch at y =
                // 250 maps to position 2.
                float tumblerClickHeight = view.getHeight()/ angles.size();
                int position = (int) (motionEvent.getY()/ tumblerClickHeight);
                // Touches dragged above or below the view are clamped to the first or last
                // position.
                if(position<0) position=0;
                if(position>=angles.size())
                    position=angles.size()-1;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger sends the mode only when it differs from modeToSet;
                        // slot 3 adds 1 on turbo devices so it sends getModes() entry 4, as
                        // buttons[3] does.
                        if (modeToSet != position) {
                            modeToSet = position;
                            MainActivity.startLoading();
                            int turboOffset = 0;
                            if(position==3 && DeviceStatus.isTurbo())turboOffset=1;
                            BluetoothConnection.getInstance().commandSetMode(setModeCallback, DeviceStatus.getModes().get(position+turboOffset), DeviceStatus.getCustom1(), DeviceStatus.getCustom2(), DeviceStatus.getCustom3());
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging only previews: it turns the switch and clicks, but sends
                        // nothing until ACTION_UP.
                        animateTo(position);
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        break;
                }
                // Returning true keeps the move and up events of the gesture coming to this
                // listener.
                return true;
            }
        });
        // Any state other than connected opens a new connection to the MAC saved in storage, with
        // loading shown until a callback ends it.
        if(BluetoothConnection.getCurrStatus()!= BluetoothConnection.STATUS_CONNECTED) {
            MainActivity.startLoading();

             new BluetoothConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothConnection.getMacFromStorage(getActivity())), "", new BluetoothConnection.IBluetoothCallback() {
                @Override
                public void commandSuccess(String command) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After connecting, the switch is set to the device's reported mode
                            // with a slower 300 ms turn, then commandReset is sent.
                            modeToSet = DeviceStatus.getModeNumber();
                            animateTo(modeToSet, 300);
                            MainActivity.stopLoading();
                            changeIndicator();
                            BluetoothConnection.getInstance().commandReset();
                        }
                    });
                    // The notification setting is sent through gcmUtils only while it has not yet
                    // been marked as sent; an IOException there is printed and ignored.
                    if (!gcmUtils.isGcmSended(getActivity())) {

                        try {

                            gcmUtils.disableNotif(getActivity(), Utils.isPushEnabled(getActivity()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void commandFailed() {
                    MainActivity.stopLoading();
                    Log.d("test", "failed");
                }
            });
        }

        return root;
    }

    /**
     * Shows the mode-set progress bar at the given value; it stays visible until onResume hides
     * it. Nothing happens once the fragment is detached.
     */
    public void setLoading(final int load) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbLoadingModeSet.setProgress(load);
                pbLoadingModeSet.setVisibility(View.VISIBLE);
            }
        });
    }
}
