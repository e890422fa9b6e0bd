/*
 * Shows a dialog that cannot be cancelled, holding a title and a WebView opened at the job's
 * payUrl, where the card issuer's check runs. Two flags record whether a URL was loaded and
 * whether any page finished loading. The Close button dismisses the dialog, and onDismiss passes
 * both flags and the booking's row id to the listener once. The caller builds the dialog through
 * the argument constructor, so job, listener and title are kept only in fields.
 */
package com.seldalio.seldalioShared;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.seldalio.job.Job;
import com.seldalio.utils.LOG;

/**
 * The card issuer's 3-D Secure page: the job's payUrl in a WebView under a title. When it closes
 * the listener hears whether a payment page was opened, whether it finished loading, and the
 * booking's row id.
 */
@SuppressLint("ValidFragment")
public class SeldalioShared3DSecureDialog extends DialogFragment
{
	public interface I3DPayment
	{
		void On3DDialogClosed(boolean createdUrl, boolean pageLoaded, long jobDatabaseId);
	}

	Job job;
	int dbRowId;
	I3DPayment listener;
	String title;
	boolean createdUrl = false;
	boolean pageLoaded = false;
	/**
	 * Set on the first dismiss so the listener hears of the close only once.
	 */
	boolean closed = false;

	@SuppressLint("ValidFragment")
	public SeldalioShared3DSecureDialog(Job job, int dbRowId, I3DPayment listener, String title)
	{
		this.job = job;
		this.dbRowId = dbRowId;
		this.listener = listener;
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SeldalioAppCompat_AlertDialog);
		// Back and touches outside do not close it; only the Close button's dismiss does.
		setCancelable(false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.card_3d_secure, container, false);
		((TextView)v.findViewById(R.id.textViewCard3dTitle)).setText(title);

		WebView webView = (WebView)v.findViewById(R.id.webViewCard3d);
		// Scripts are turned on for the issuer's pages. Setting a WebViewClient keeps navigation
		// inside this WebView instead of handing it to a browser.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				LOG.i("BOOKER", "3D page loaded " + url);
				// Set when any page finishes, including intermediate pages, so true means at least
				// one page loaded, not that the payment went through.
				pageLoaded = true;
			}
		});

		// With no payUrl nothing is loaded and createdUrl stays false, so the listener can tell
		// that no payment page was shown.
		if(job.payUrl != null && job.payUrl.length() > 0)
		{
			LOG.i("BOOKER", "3D payment url " + job.payUrl);
			webView.loadUrl(job.payUrl);
			createdUrl = true;
		}

		Button buttonClose = (Button)v.findViewById(R.id.buttonCard3dClose);
		buttonClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Told once, however the dialog closes.
		if(!closed)
		{
			closed = true;
			if(listener != null)
				listener.On3DDialogClosed(createdUrl, pageLoaded, dbRowId);
		}
	}
}
