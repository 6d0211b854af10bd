/*
 * Builds a configurable dialog with an optional title, description, password field and up to two
 * buttons, set up by chained setters before it is shown. The setters only store values.
 * onCreateView reads those values once and makes visible only the views whose value was set, so
 * setters called after the view exists do not change it. getEditText returns typed text only when
 * the password field was enabled.
 */
package ru.jalveza.rschip.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.jalveza.rschip.R;

public class TwoButtonsDialogFragment extends DialogFragment
{
    private TextView tvTitle;
    private TextView tvDescription;
    private EditText etPassword;

    private Button leftButton;
    private Button rightButton;

    /**
     * An empty string means the view is not shown, because the title and description views are
     * made visible only when these are non-empty.
     */
    private String title = "";
    private String description = "";

    /**
     * A button is shown only when its listener is non-null, and setting its text alone does not
     * make it appear.
     */
    View.OnClickListener leftButtonOnClickListener;
    View.OnClickListener rightButtonOnClickListener;

    private String leftButtonText = "";
    private String rightButtonText = "";

    private boolean isEditTextEnabled = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_two_buttons_dialog, container);
        // Removes the dialog's title bar; a window feature has to be requested before content is
        // added to the window, which is why this runs at the start of onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (!title.isEmpty())
        {
            tvTitle = (TextView) rootView.findViewById(R.id.tv_dialog_title);
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }

        if (!description.isEmpty())
        {
            tvDescription = (TextView) rootView.findViewById(R.id.tv_dialog_description);
            tvDescription.setText(description);
            tvDescription.setVisibility(View.VISIBLE);
        }

        if(isEditTextEnabled)
        {
            etPassword = (EditText) rootView.findViewById(R.id.et_bluetooth_password);
            etPassword.setVisibility(View.VISIBLE);
        }

        if (leftButtonOnClickListener != null)
        {
            leftButton = (Button) rootView.findViewById(R.id.button_dialog_left);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(leftButtonText);
            leftButton.setOnClickListener(leftButtonOnClickListener);
        }

        if (rightButtonOnClickListener != null)
        {
            rightButton = (Button) rootView.findViewById(R.id.button_dialog_right);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(rightButtonText);
            rightButton.setOnClickListener(rightButtonOnClickListener);
        }

        return rootView;
    }

    public String getEditText()
    {
        // Returns null when the password field was never enabled, so callers can tell "no field"
        // apart from an empty entry, which gives "".
        return etPassword != null ? String.valueOf(etPassword.getText()) : null;
    }

    /**
     * Must be called before the dialog is shown, since the field's visibility is decided only in
     * onCreateView.
     */
    public TwoButtonsDialogFragment setPasswordInputEnabled(boolean isEnabled)
    {
        isEditTextEnabled = isEnabled;
        return this;
    }

    public TwoButtonsDialogFragment setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public TwoButtonsDialogFragment setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public TwoButtonsDialogFragment setLeftButtonOnClickListener(View.OnClickListener l, String leftButtonText)
    {
        this.leftButtonOnClickListener = l;
        this.leftButtonText = leftButtonText;
        return this;
    }

    public TwoButtonsDialogFragment setRightButtonOnClickListener(View.OnClickListener l, String rightButtonText)
    {
        this.rightButtonOnClickListener = l;
        this.rightButtonText = rightButtonText;
        return this;
    }

    /**
     * Makes the right button just dismiss the dialog and replaces any listener set through
     * setRightButtonOnClickListener; whichever of the two is called last wins.
     */
    public TwoButtonsDialogFragment setRightButtonCancel(String rightButtonText)
    {
        this.rightButtonOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        };
        this.rightButtonText = rightButtonText;
        return this;
    }
}
