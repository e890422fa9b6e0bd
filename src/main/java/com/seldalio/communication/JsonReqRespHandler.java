/*
 * Sends one Verb, wrapped in a Wrapper, as a JSON POST to the server address from resources,
 * optionally showing a progress dialog while it runs. sendJSON builds the URL and starts the
 * background task, and onPostExecute closes the dialog and passes the response string, which may
 * be null or empty on failure, to the listener.
 */
package com.seldalio.communication;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedProgressDialogFragment;
import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Verb;
import com.seldalio.verbs.Wrapper;

public class JsonReqRespHandler extends HttpCommunication {
	SeldalioSharedProgressDialogFragment progressDialog = null;
	private final AsyncTaskCompleteListener callback;
	private final boolean isSecure;
	Context _context = null;

	public JsonReqRespHandler(AsyncTaskCompleteListener cb) {
		super(false);
		this.callback = cb;
		isSecure = false;
	}
	
	public JsonReqRespHandler(AsyncTaskCompleteListener cb, boolean isCard, boolean isSecure) {
		// isCard selects the long read timeout in the parent constructor.
		super(isCard);
		this.callback = cb;
		this.isSecure = isSecure;
	}
	
	public void sendJSON(Context context, Verb verb, boolean showDialogBox, String msg) {
		if (context == null) LOG.i("BOOKER", "CONTEXT INVALID");
		_context = context;
		Verb wrapper = new Wrapper(verb);
		String url = context.getString(R.string.server_url);
		LOG.i("BOOKER", "url: " + url);
		if (isSecure)
			url = url.replaceFirst("http", "https");
		if (!url.endsWith("/"))
			url = url + "/";
		url = url + SeldalioDefs.SMART_SERVER_ISAPI_DLL + "?";
		String requestUrl = url + wrapper.verbName();
		
		setUrl(requestUrl);
		if (showDialogBox) {
			try {
				if (msg == null || msg.length() == 0) msg = context.getString(R.string.please_wait_message);
				progressDialog = SeldalioSharedProgressDialogFragment.instance(msg);
				// The context must be a FragmentActivity; otherwise the cast throws, and the
				// request is still sent without a dialog.
				progressDialog.show(((FragmentActivity) context).getFragmentManager(), null);
			} catch (Exception e) {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}

		String request = wrapper.request();
		LOG.i("Booker", "Wrapper request = " + request + "\n URL = " + requestUrl);
	
		// An AsyncTask runs only once, so a handler instance can send only one request.
		this.execute(request);
	}

	public void sendJSON(Context context, Verb verb, String msg) {
		sendJSON(context, verb, true, msg);
	}
	
	void cancelProgressDlg() {
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		}
		catch (Exception e) {
		}
	}
	
	@Override
	protected void onPostExecute(String httpResponse) {
		super.onPostExecute(httpResponse);
		cancelProgressDlg();
		callback.onTaskComplete(httpResponse);
	}
}
