/*
 * Builds and shows AlertDialogs at once. Every createDialog overload fills its missing arguments
 * with null, and the icon with -1, then hands off to the eight-argument version, which is the only
 * one that talks to AlertDialog.Builder. The warning and info helpers reuse that version with a
 * system icon. createListDialog is separate: it runs the Runnable at the same index as the tapped
 * row.
 */
package com.tellalix.mvolveappcore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MMDialogBuilder {

	public static void createDialog(Context context, String title, String message) {
		createDialog(context, title, message, null, null, null, null);
	}

	public static void createDialog(Context context, String title, String message, final Runnable posCommand) {
		createDialog(context, title, message, null, posCommand, null, null);
	}

	public static void createDialog(Context context, String title, String message, final Runnable posCommand, final Runnable negCommand) {
		createDialog(context, title, message, null, posCommand, null, negCommand);
	}

	public static void createDialog(Context context, String title, String message, String posText, final Runnable posCommand) {
		createDialog(context, title, message, posText, posCommand, null, null);
	}

	public static void createDialog(Context context, String title, String message, String posText, final Runnable posCommand, final String negText) {
		createDialog(context, title, message, posText, posCommand, negText, null);
	}

	public static void createDialog(Context context, String title, String message, String posText, final Runnable posCommand, final String negText, final Runnable negCommand) {
		createDialog(context, title, -1, message, posText, posCommand, negText, negCommand);

	}

	/**
	 * The positive button is always added. A null or empty posText falls back to the platform's OK
	 * label, and a null posCommand just closes the dialog with no action. The negative button is
	 * added only when posCommand is non-null, so the three-argument form shows OK alone. Passing a
	 * posCommand with a null negCommand still shows a Cancel button that does nothing.
	 */
	public static void createDialog(Context context, String title, int icon, String message, String posText, final Runnable posCommand, final String negText, final Runnable negCommand) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// -1 means no icon, and every overload without an icon parameter passes it.
		if (icon != -1)
			builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(MMString.isEmpty(posText) ? context.getString(android.R.string.ok) : posText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (posCommand != null)
					posCommand.run();

			}
		});
		if (posCommand != null)
			builder.setNegativeButton(MMString.isEmpty(negText) ? context.getString(android.R.string.cancel) : negText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (negCommand != null)
						negCommand.run();

				}
			});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	public static void createWarningDialog(Context context, String title, String message) {
		createDialog(context, title, android.R.drawable.ic_dialog_alert, message, null, null, null, null);
	}

	public static void createInfoDialog(Context context, String title, String message) {
		createDialog(context, title, android.R.drawable.ic_dialog_info, message, null, null, null, null);
	}

	/**
	 * items and commands are matched by position, so commands needs an entry for every index of
	 * items.
	 */
	public static void createListDialog(Context context, String title, final String[] items, final Runnable[] commands) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				commands[item].run();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
