/*
 * Builds and shows custom-layout dialogs. Each method creates an AlertDialog, inflates a layout,
 * and fills in text and click handlers on views found by id. It then shows the dialog and replaces
 * its window content with the inflated layout. initUpdateDialog wires its own dismissal; the other
 * methods leave dismissal to the listener they are given. getDialog and showDialog also store
 * their dialog in a shared static field.
 */
package com.evbevex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.driver.R;

public class DialogUtil {
	/**
	 * Holds the dialog last created by getDialog or showDialog, and each of those calls overwrites
	 * it; initUpdateDialog and showOrderReminder use locals instead.
	 */
	private static Dialog dialog;

	/**
	 * The layout's root must be a LinearLayout and must contain iv_face_icon, tv_dialog_message
	 * and btn_ok; otherwise the cast fails or findViewById returns null and the setter below
	 * throws.
	 */
	public static Dialog getDialog(Context context, int layoutId,
			int DrawableId, String message, String btnText,
			View.OnClickListener listener) {
		dialog = new AlertDialog.Builder(context).create();
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(layoutId, null);
		ImageView iv_face_icon = (ImageView) layout
				.findViewById(R.id.iv_face_icon);
		// DrawableId becomes the icon's background, not its image source.
		iv_face_icon.setBackgroundResource(DrawableId);

		TextView message_txt = (TextView) layout
				.findViewById(R.id.tv_dialog_message);
		message_txt.setText(message);

		// dialog OK button
		Button btn_ok = (Button) layout.findViewById(R.id.btn_ok);
		btn_ok.setText(btnText);
		// The OK button is a plain Button, so the dialog stays open unless the listener dismisses
		// it.
		btn_ok.setOnClickListener(listener);
		dialog.show();
		// Content is set after show() because AlertDialog installs its default layout when first
		// shown, which would replace a view set earlier.
		dialog.getWindow().setContentView(layout);
		return dialog;
	}

	public static Dialog showDialog(Context context, int layoutId,
			String message, String textBtnNegative, String textBtnPositive,
			View.OnClickListener listener) {
		dialog = new AlertDialog.Builder(context).create();
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(layoutId, null);
		TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
		tv_title.setText(message);
		// negative btn
		Button btn_nagative = (Button) layout
				.findViewById(R.id.btn_cancel_dialog);
		// Both buttons share one listener, so it has to tell them apart by view id
		// (btn_cancel_dialog versus btn_yes).
		btn_nagative.setOnClickListener(listener);
		btn_nagative.setText(textBtnNegative);

		// positive btn
		Button btn_positive = (Button) layout.findViewById(R.id.btn_yes);
		btn_positive.setOnClickListener(listener);
		btn_positive.setText(textBtnPositive);

		dialog.show();
		dialog.getWindow().setContentView(layout);
		return dialog;
	}

	public static Dialog initUpdateDialog(Context context, String version,
			String description, final String fileName) {
		// A final local, not the static field, so the anonymous listeners below dismiss this exact
		// dialog even if another one is created in the meantime.
		final Dialog dialog = new AlertDialog.Builder(context).create();
		// Inflated with the application context; the context argument is used only to build the
		// dialog itself.
		LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(
				CarRentalDriverApplication.mContext).inflate(
				R.layout.dialog_newversion, null);
		TextView tv_title = (TextView) linearLayout.findViewById(R.id.tv_title);
		// The version is appended directly to the found-new-version string, with no separator
		// added here.
		tv_title.setText(CarRentalDriverApplication.mContext.getResources()
				.getString(R.string.text_found_new_version)
				+ version);
		TextView tv_content = (TextView) linearLayout
				.findViewById(R.id.tv_content);
		tv_content.setText(description);
		Button btn_not_yet = (Button) linearLayout
				.findViewById(R.id.btn_not_yet);
		btn_not_yet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		Button btn_ok = (Button) linearLayout.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(GlobalConsts.ACTION_UPDATE_APP);
				intent.putExtra("fileName", fileName);
				// Only receivers holding PERMISSION_ORDER_SERVICE get the broadcast, with the file
				// name under the "fileName" extra; the dialog closes after sending.
				CarRentalDriverApplication.mContext.sendBroadcast(intent,
						GlobalConsts.PERMISSION_ORDER_SERVICE);
				dialog.dismiss();
			}
		});
		dialog.show();
		dialog.getWindow().setContentView(linearLayout);
		return dialog;
	}

	// show order reminder
	public static Dialog showOrderReminder(Context context, String title,
			View.OnClickListener listener) {
		Dialog dialog = new AlertDialog.Builder(context).create();
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.dialog_order_reminder, null);
		TextView tv_title = (TextView) layout.findViewById(R.id.title);
		tv_title.setText(title);
		// negative btn
		Button btn_nagative = (Button) layout
				.findViewById(R.id.button_negative);
		btn_nagative.setOnClickListener(listener);

		// positive btn
		Button btn_positive = (Button) layout
				.findViewById(R.id.button_positive);
		// As in showDialog, one listener serves both buttons and must distinguish button_negative
		// from button_positive; the button labels come from the layout, not from arguments.
		btn_positive.setOnClickListener(listener);

		dialog.show();
		dialog.getWindow().setContentView(layout);
		return dialog;
	}
}
