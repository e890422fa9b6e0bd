/*
 * Collects name, phone, email and password, sends them as a new-registration Register request
 * through JsonReqRespHandler, and handles the reply in the async callback. The title bar's back
 * button and the Register button share one onClick, which tells them apart by view id. The outcome
 * is decided only by the reply's registerError. On success, the shared UserInfo user takes the
 * values that were sent and updatewithCurrent runs on the reply, before the screen finishes.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.Verb;

/**
 * Registration of a new user (register phase 0) with name, phone, email and password. Success
 * stores the user and its session and closes the screen; a refusal shows its reason.
 */
public class SeldalioSharedRegistrationActivity extends FragmentActivity implements View.OnClickListener
{
	SeldalioSharedSaveCancelView viewSaveCancelRegistration;
	EditText editTextName, editTextPhone, editTextEmail, editTextPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		viewSaveCancelRegistration = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelRegistration);
		viewSaveCancelRegistration.SetSubTitle(getString(R.string.reg_title));
		viewSaveCancelRegistration.SetClickListener(this);

		// Starts from what is known of the user.
		User user = UserInfo.getInstance().getUser();
		editTextName = (EditText)findViewById(R.id.editTextRegName);
		editTextPhone = (EditText)findViewById(R.id.editTextRegPhone);
		editTextEmail = (EditText)findViewById(R.id.editTextRegEmail);
		editTextPassword = (EditText)findViewById(R.id.editTextRegPassword);
		// The password field is never prefilled, so it must be typed on every attempt.
		editTextName.setText(user.name);
		editTextPhone.setText(user.phone);
		editTextEmail.setText(user.email);

		// Both this button and the title bar's back button report to onClick.
		findViewById(R.id.buttonRegister).setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		// imageButtonBack is the back button inside SeldalioSharedSaveCancelView.
		if(id == R.id.imageButtonBack)
			finish();
		else if(id == R.id.buttonRegister)
			register();
	}

	private void register()
	{
		// The values are captured in a final object, so on success the callback stores exactly
		// what was sent, even if the fields were edited while waiting.
		final User entered = new User();
		entered.name = editTextName.getText().toString().trim();
		entered.phone = editTextPhone.getText().toString().trim();
		entered.email = editTextEmail.getText().toString().trim();
		// The password is not trimmed, unlike the other three fields.
		entered.password = editTextPassword.getText().toString();

		Register register = new Register();
		register.req.phase = SeldalioDefs.REG_PHASE_NEW_REGISTRATION;
		register.req.name = entered.name;
		register.req.phone = entered.phone;
		register.req.email = entered.email;
		register.req.password = entered.password;

		new JsonReqRespHandler(new AsyncTaskCompleteListener()
		{
			@Override
			public void onTaskComplete(String result)
			{
				LOG.i("BOOKER", "Registration result: " + result);
				// A fresh Register parses the reply; the outer one only carried the request.
				Register register = new Register();
				Object obj = register.response(result);

				if(obj == null || register.isErrorObj(obj))
				{
					showMessage(getString(R.string.error_in_connection));
					return;
				}
				if(register.isOfflineObj(obj))
				{
					// Unlike the login dialog, the offline text comes from the reply object's
					// getOfflineMessage, which is handed the local system_offline string.
					showMessage(((Verb.Offline)obj).getOfflineMessage(getString(R.string.system_offline)));
					return;
				}

				register.resp = (Register.RegisterResponse)obj;
				// Only registerError is checked; userStatus plays no part here, unlike in the
				// login dialog.
				switch(register.resp.registerError)
				{
					case SeldalioDefs.REG_ERROR_REGISTRATION_OK:
					{
						User user = UserInfo.getInstance().getUser();
						user.name = entered.name;
						user.phone = entered.phone;
						user.email = entered.email;
						user.password = entered.password;
						register.resp.updatewithCurrent();
						// No result is set, so the caller receives Android's default
						// RESULT_CANCELED, even though registration succeeded.
						finish();
						break;
					}
					case SeldalioDefs.REG_ERROR_FAILED_PHONE_EXISTS:
						showMessage(getString(R.string.reg_phone_exists));
						break;
					case SeldalioDefs.REG_ERROR_FAILED_EMAIL_EXISTS:
						showMessage(getString(R.string.reg_email_exists));
						break;
					// Any other code, including one this switch does not know, shows reg_failed
					// and leaves the screen open for another try.
					default:
						showMessage(getString(R.string.reg_failed));
						break;
				}
			}
		}).sendJSON(this, register, getString(R.string.please_wait_message));
	}

	private void showMessage(String message)
	{
		SeldalioSharedAlertDialogFragment.instance(0, message, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(getSupportFragmentManager(), null);
	}
}
