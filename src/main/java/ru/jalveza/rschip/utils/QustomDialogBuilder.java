/*
 * Builds alert dialogs whose title and message are wrapped in a foreground colour span and whose
 * divider and buttons are recoloured after showing. The builder keeps the raw title and message,
 * so a colour set later is re-applied through setTitle or setMessage; text and colour setters may
 * come in either order. Divider and button colours need live views, so they are only stored here
 * and used in show().
 */
package ru.jalveza.rschip.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;

/**
 * AlertDialog.Builder с настраиваемыми цветами заголовка, текста, разделителя и кнопок ("#RRGGBB")
 */
public class QustomDialogBuilder extends AlertDialog.Builder {
	private CharSequence title;
	private CharSequence message;
	/**
	 * Null means no colour was chosen; colored() then passes the text through unchanged.
	 */
	private Integer titleColor;
	private Integer textColor;
	private Integer dividerColor;
	private Integer buttonTextColor;

	public QustomDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public QustomDialogBuilder setTitle(CharSequence title) {
		this.title = title;
		super.setTitle(colored(title, titleColor));
		return this;
	}

	@Override
	public QustomDialogBuilder setMessage(CharSequence message) {
		this.message = message;
		super.setMessage(colored(message, textColor));
		return this;
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse. If no title
	 * was set yet, setTitle(null) is passed on to the base builder.
	 */
	public QustomDialogBuilder setTitleColor(String colorString) {
		titleColor = Color.parseColor(colorString);
		return setTitle(title);
	}

	public QustomDialogBuilder setTextColor(String colorString) {
		textColor = Color.parseColor(colorString);
		return setMessage(message);
	}

	public QustomDialogBuilder setDividerColor(String colorString) {
		dividerColor = Color.parseColor(colorString);
		return this;
	}

	public QustomDialogBuilder setButtonTextColor(String colorString) {
		buttonTextColor = Color.parseColor(colorString);
		return this;
	}

	/**
	 * The divider and button views exist only after super.show(), so a dialog built with create()
	 * alone gets the coloured title and message but not these colours.
	 */
	@Override
	public AlertDialog show() {
		AlertDialog dialog = super.show();
		if (dividerColor != null) {
			// The divider is looked up by the platform id name "titleDivider". When the platform
			// has no such view, the null check skips the colour.
			View divider = dialog.findViewById(dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android"));
			if (divider != null) divider.setBackgroundColor(dividerColor);
		}
		if (buttonTextColor != null) {
			// Covers all three button slots, and any slot that returns null is skipped.
			for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				Button button = dialog.getButton(which);
				if (button != null) button.setTextColor(buttonTextColor);
			}
		}
		return dialog;
	}

	/**
	 * Spans the whole text: a 5-character title gets one span over 0..5 with flags 0. Null text or
	 * a missing colour returns the argument as is.
	 */
	private static CharSequence colored(CharSequence text, Integer color) {
		if (text == null || color == null) return text;
		SpannableString s = new SpannableString(text);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		return s;
	}
}
