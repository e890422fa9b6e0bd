/*
 * Builds a login request from the typed email and password, sends it through JsonReqRespHandler
 * and acts on the reply in the async callback. onCreate wires the two buttons and login does the
 * sending; showMessage reports each outcome except success. A login is accepted only when the
 * reply's registerError is OK and its userStatus is active. In that case the shared UserInfo user
 * takes the typed email and password, updatewithCurrent runs on the reply, and only then is the
 * listener told and the dialog closed.
 */
package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;

/**
 * Login with the user's email and password (register phase 4). A good login stores the user's
 * new session, tells the listener and closes; a failed one shows its message and the dialog
 * stays. Messages go through the support FragmentManager given, else the activity's.
 */
public class SeldalioSharedLoginDialog extends Dialog
{
	/**
	 * Called only after an accepted login, and before the dialog is dismissed.
	 */
	public interface LoginDialogResponseListener
	{
		void OnLoginOk();
	}

	Context context;
	LoginDialogResponseListener listener;
	/**
	 * Stays null unless setSupportFragmentManager is called; showMessage then tries the context as
	 * a FragmentActivity.
	 */
	FragmentManager supportFragmentManager = null;
	EditText editTextEmail, editTextPassword;

	public SeldalioSharedLoginDialog(Context context, int style, LoginDialogResponseListener listener)
	{
		super(context, style);
		this.context = context;
		this.listener = listener;
	}

	public void setSupportFragmentManager(FragmentManager fragmentManager)
	{
		supportFragmentManager = fragmentManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before any content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_dialog);
		// Only touches outside the dialog are ignored; Cancel still dismisses it, and no request
		// is sent.
		setCanceledOnTouchOutside(false);

		editTextEmail = (EditText)findViewById(R.id.editTextLoginEmail);
		editTextPassword = (EditText)findViewById(R.id.editTextLoginPassword);
		// Prefills the email from the shared user, so a returning user usually types only the
		// password.
		editTextEmail.setText(UserInfo.getInstance().getUser().email);

		Button buttonLogin = (Button)findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The email is trimmed and the password is not, so spaces in a password are sent
				// as typed.
				login(editTextEmail.getText().toString().trim(), editTextPassword.getText().toString());
			}
		});

		Button buttonCancel = (Button)findViewById(R.id.buttonLoginCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	/**
	 * The request is sent asynchronously and the method returns at once; the result is handled
	 * only in onTaskComplete.
	 */
	private void login(final String email, final String password)
	{
		Register register = new Register();
		register.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
		register.req.email = email;
		register.req.password = password;

		new JsonReqRespHandler(new AsyncTaskCompleteListener()
		{
			@Override
			public void onTaskComplete(String result)
			{
				LOG.i("BOOKER", "Login result: " + result);
				// A fresh Register parses the reply; the outer one only carried the request.
				Register register = new Register();
				Object obj = register.response(result);

				// A null result or an error object both end with the connection message, and the
				// dialog stays open for another try.
				if(obj == null || register.isErrorObj(obj))
				{
					showMessage(context.getString(R.string.error_in_connection));
					return;
				}
				if(register.isOfflineObj(obj))
				{
					showMessage(context.getString(R.string.system_offline));
					return;
				}

				register.resp = (Register.RegisterResponse)obj;
				// Both tests must pass: a reply with an OK code but a user status other than
				// active falls through to the generic failure message.
				if(register.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK
						&& register.resp.userStatus == SeldalioDefs.REG_USER_STATUS_ACTIVE)
				{
					// Only the email and password are written to the shared user; the other fields
					// keep what they held.
					User user = UserInfo.getInstance().getUser();
					user.email = email;
					user.password = password;
					register.resp.updatewithCurrent();
					// The listener runs before dismiss, so it sees the user already updated.
					listener.OnLoginOk();
					dismiss();
				}
				else if(register.resp.registerError == SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED)
				{
					String message = context.getString(R.string.too_many_login_attempts);
					// The lock time is appended only when it is positive; for example, lockedMins
					// 15 adds the user_locked text formatted with 15, while 0 leaves only the
					// attempts message.
					if(register.resp.lockedMins > 0)
						message += " " + context.getString(R.string.user_locked, register.resp.lockedMins);
					showMessage(message);
				}
				else if(register.resp.registerError == SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED && register.resp.lockedMins > 0)
					showMessage(context.getString(R.string.user_locked, register.resp.lockedMins));
				else
					showMessage(context.getString(R.string.user_login_session_failed));
			}
		}).sendJSON(context, register, context.getString(R.string.please_wait_message));
	}

	/**
	 * When no manager was given and the context is not a FragmentActivity, the message is not
	 * shown at all.
	 */
	private void showMessage(String message)
	{
		FragmentManager fm = supportFragmentManager;
		if(fm == null && context instanceof FragmentActivity)
			fm = ((FragmentActivity)context).getSupportFragmentManager();
		if(fm != null)
			SeldalioSharedAlertDialogFragment.instance(0, message, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(fm, null);
	}
}
