/*
 * Builds a non-cancelable alert from the arguments that instance stores. SetHideNeedHelpMsg and
 * ShowHtmlText add flags to those same arguments, so they must run after instance and before the
 * dialog is created. onCreateDialog picks the buttons from the buttons code. Each button's
 * listener comes from done and reports the request, the buttons code and an ALERT_ result to the
 * listener given to setClickListener.
 */
package com.seldalio.seldalioShared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

/**
 * A message with OK, Yes/No or OK/Call buttons. The listener hears the request, the buttons and
 * the one pressed; OK/Call also tells the user that Call reaches the company, unless hidden.
 */
public class SeldalioSharedAlertDialogFragment extends DialogFragment
{
	/**
	 * The BUTTON_ codes choose which buttons appear, and the ALERT_ codes are the results reported
	 * back. ALERT_OK and BUTTON_OK share the value 1 but belong to different sets.
	 */
	public static final int BUTTON_OK = 1;
	public static final int BUTTON_YESNO = 2;
	public static final int BUTTON_OKCALL = 3;

	public static final int ALERT_OK = 1;
	public static final int ALERT_YES = 2;
	public static final int ALERT_NO = 3;
	public static final int ALERT_CALL = 4;

	public interface AlertDialogListener
	{
		void onAlertDialogDone(int request, int buttons, int result);
	}

	private AlertDialogListener listener = null;

	public static SeldalioSharedAlertDialogFragment instance(int request, String message, String title, int buttons, int icon)
	{
		SeldalioSharedAlertDialogFragment df = new SeldalioSharedAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("request", request);
		args.putString("message", message);
		args.putString("title", title);
		args.putInt("buttons", buttons);
		args.putInt("icon", icon);
		df.setArguments(args);
		return df;
	}

	public void setClickListener(AlertDialogListener l)
	{
		listener = l;
	}

	public void SetHideNeedHelpMsg()
	{
		// getArguments is null unless the fragment came from instance, so this needs instance
		// first.
		getArguments().putBoolean("hideNeedHelp", true);
	}

	/**
	 * The message is HTML, its links tappable.
	 */
	public void ShowHtmlText()
	{
		getArguments().putBoolean("html", true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		final int buttons = args.getInt("buttons");
		String message = args.getString("message");
		// A blank line and the need-help text are appended only for OK/Call when that text is not
		// hidden.
		if (buttons == BUTTON_OKCALL && !args.getBoolean("hideNeedHelp"))
			message = message + "\n\n" + getString(R.string.need_help_call);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SeldalioAppCompat_AlertDialog));
		if (args.getString("title") != null)
			builder.setTitle(args.getString("title"));
		if (args.getInt("icon") != 0)
			builder.setIcon(args.getInt("icon"));
		builder.setMessage(args.getBoolean("html") ? Html.fromHtml(message) : message);
		// Any code other than BUTTON_YESNO, unknown values included, gets an OK button; only
		// BUTTON_OKCALL also gets Call as the negative button.
		if (buttons == BUTTON_YESNO)
		{
			builder.setPositiveButton(R.string.yes, done(ALERT_YES));
			builder.setNegativeButton(R.string.no, done(ALERT_NO));
		}
		else
		{
			builder.setPositiveButton(R.string.ok, done(ALERT_OK));
			if (buttons == BUTTON_OKCALL)
				builder.setNegativeButton(R.string.call, done(ALERT_CALL));
		}
		// Back and outside taps do not close the dialog, so it closes through a button and the
		// press is reported.
		setCancelable(false);
		AlertDialog dialog = builder.create();
		if (args.getBoolean("html"))
		{
			// The message view is looked up in onShow, once the dialog is shown, and made to
			// follow the links that Html.fromHtml produced.
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface d)
				{
					((TextView) ((AlertDialog) d).findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
		}
		return dialog;
	}

	/**
	 * Each button gets its own ALERT_ result, and request and buttons are read from the arguments
	 * when pressed. With no listener set, a press only closes the dialog.
	 */
	private DialogInterface.OnClickListener done(final int result)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (listener != null)
					listener.onAlertDialogDone(getArguments().getInt("request"), getArguments().getInt("buttons"), result);
			}
		};
	}
}
