/*
 * Collects an account number, user name and password, checks that none is empty, sends them to the
 * server for verification and stores them once the server accepts them. onCreate reads the
 * LOAD_DEF_SET flag into loadDefSettings. That flag decides both where the form is filled from and
 * where accepted details go: the shared default settings or the current job. The OK button runs
 * validateAndFinish, which sends a Credentials request whose reply arrives in onTaskComplete, and
 * any failure opens an alert dialog whose answer comes back through onAlertDialogDone. The
 * activity ends with RESULT_FIRST_USER on success and RESULT_CANCELED otherwise.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.seldalio.common.AccountUser;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.CustomTextWatcher;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Verb;

public class SeldalioSharedPaymentAccount extends FragmentActivity implements View.OnClickListener, AsyncTaskCompleteListener,
								   SeldalioSharedAlertDialogFragment.AlertDialogListener {

	/**
	 * Request codes handed to each alert dialog and returned as req in onAlertDialogDone, so the
	 * callback knows which dialog was answered.
	 */
	final int REQ_ERROR = 0;
	final int REQ_TRY_AGAIN = 1;
	Button okButton;
	EditText editAccNumber, editAccUserName, editAccPwd;
	SeldalioSharedSaveCancelView viewSaveCancelPaymentAcc ;
	/**
	 * Set from the LOAD_DEF_SET intent extra; true means the form edits the default settings,
	 * false means it edits the current job.
	 */
	boolean loadDefSettings;
	
	@Override
    public void onAlertDialogDone(int req, int buttons, int res){
		if( (req == REQ_TRY_AGAIN && res == SeldalioSharedAlertDialogFragment.ALERT_NO) ||
			 (req == REQ_ERROR && res == SeldalioSharedAlertDialogFragment.ALERT_OK)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
	} 
	
	@Override
	public void onBackPressed(){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// The back image button belongs to the save/cancel header view, which got this activity as
		// its click listener in onCreate.
		if(v.getId() == R.id.okButton) 
			validateAndFinish();
		else if(v.getId()==R.id.imageButtonBack) {
			setResult(RESULT_CANCELED);
			finish(); 
		}
	}
	@Override
	public void onTaskComplete(String response) {
		LOG.i("Booker", "Credentials :" + response);
		
		Credentials cred = new Credentials();
		Object obj = cred.response(response);
		if(obj == null || cred.isErrorObj(obj)) {
			SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_ERROR,  getString(R.string.error_in_connection), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			dlg.setClickListener(this);
			dlg.show(getSupportFragmentManager(), null);
			return;
		}
		if(cred.isOfflineObj(obj)) {
			SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_ERROR, ((Verb.Offline)obj).getOfflineMessage(getString(R.string.system_offline)), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			dlg.setClickListener(this);
			dlg.show(getSupportFragmentManager(), null);
			return;
		}
		cred.resp = (Credentials.CredentialsResponse)obj;
		
		// On acceptance, the references returned by the server travel with the details: into the
		// application and the default settings in default mode, or onto the job otherwise. With no
		// current job in job mode nothing is stored, yet the result is still success.
		if(cred.resp.valid) {
			//save n finish
			Job job = SeldalioSharedApplication.getInstance().currentJob();
			AccountUser user = accDetails();
			
			if(loadDefSettings)
			{
				SeldalioSharedApplication.getInstance().setAccRefs(cred.resp.references);
				saveAccountDetails(user);
			}

			else if(job!= null) {
					job.user = user;
					job.references = cred.resp.references;
			}
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		} 
		// Credentials the server rejected lead to a Yes/No prompt, answered in onAlertDialogDone.
		LOG.i("Booker", "Credentials are not valid" );
		SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_TRY_AGAIN, getString(R.string.invalid_acc_details_try_again), getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
		dlg.setClickListener(this);
		dlg.show(getSupportFragmentManager(), null);
	}
	private AccountUser accDetails() {
		AccountUser user = new AccountUser();
		user.account = editAccNumber.getText().toString().trim();
		user.username =  editAccUserName.getText().toString().trim();
		user.password = editAccPwd.getText().toString().trim();
		return user;
	}
	
	/**
	 * True when at least one field has non-whitespace text, so three blank or space-only fields
	 * count as untouched.
	 */
	private boolean isDirty() {
		String account = editAccNumber.getText().toString().trim();
		String username =  editAccUserName.getText().toString().trim();
		String pwd =  editAccPwd.getText().toString().trim();

		if(account.length() <= 0 && username.length() <= 0 && pwd.length()<= 0)
			return false;
		
		return true;
	}
	
	/**
	 * With no current job in job mode, all three fields are set to empty strings.
	 */
	private void populateAccountDetails() {

		// Load from Previous Entries 
		String acc ="",  accUserName = "" , accPasswd = "" ;
		if(loadDefSettings){ 
			Settings s = DefaultSettings.getInstance().getSettings();
 			acc = s.acc_name; accUserName = s.acc_user_name; accPasswd = s.acc_user_pwd;  
		}
		else{	
			//  LOAD FROM FIELDS OF JOB
			Job job = SeldalioSharedApplication.getInstance().currentJob();
			if (job != null) 
			{
				acc =  job.user.account;
				accUserName = job.user.username;
				accPasswd = job.user.password;			
			} 
		}
		editAccNumber.setText(acc);
		editAccUserName.setText(accUserName);
		editAccPwd.setText(accPasswd);
	}
	
	/**
	 * Saving also makes account the default payment type, replacing whatever type was stored
	 * before, and update() persists the changed settings.
	 */
	private void saveAccountDetails(AccountUser user) {
		
		Settings s = DefaultSettings.getInstance().getSettings();
		s.def_payment_type = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
		s.acc_name = user.account; 
		s.acc_user_name = user.username ;
		s.acc_user_pwd = user.password ; 
		DefaultSettings.getInstance().update();
		
	}
	
	/**
	 * Checks every field rather than stopping at the first failure, so each empty one shows its
	 * error, while focus goes to the first empty field in form order. Example: an empty user name
	 * and password give two errors, focus on the user name field, and false.
	 */
	private boolean  validateAccountDetails() {
		boolean valid = true;
		int errCount = 0;
		boolean focusSet = false;
				
		String account = editAccNumber.getText().toString().trim();
		String username =  editAccUserName.getText().toString().trim();
		String pwd =  editAccPwd.getText().toString().trim();
		
		if(account.length() == 0) {
			editAccNumber.setError(getString(R.string.invalid_acc_number));
			if(!focusSet) { editAccNumber.requestFocus(); focusSet = true; }
			errCount++;	
		}
		if(username.length() == 0) {
			editAccUserName.setError(getString(R.string.invalid_acc_user_name));
			if(!focusSet) { editAccUserName.requestFocus(); focusSet = true; }
			errCount++;	
		}
		if(pwd.length() == 0) {
			editAccPwd.setError(getString(R.string.invalid_acc_pwd));
			if(!focusSet) { editAccPwd.requestFocus(); focusSet = true; }
			errCount++;	
		}
		if (errCount > 0)			  
			valid =	false;
		
		return valid;		
	}
	
	/**
	 * An all-blank form cancels without contacting the server. A partly filled form that fails
	 * validation stays open with its field errors shown.
	 */
	private void validateAndFinish() {
		
		if(isDirty()){
			if(validateAccountDetails()) {
				verifyAccountDetails();
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private void verifyAccountDetails() {
		Credentials cred = new Credentials();
		cred.req.account = editAccNumber.getText().toString().trim();
		cred.req.username = editAccUserName.getText().toString().trim();
		cred.req.password = editAccPwd.getText().toString().trim();
		
		// This activity is passed as the completion listener, so the reply is delivered to
		// onTaskComplete.
		JsonReqRespHandler jrr = new JsonReqRespHandler(this);
		jrr.sendJSON(this, cred, getString(R.string.verifying_credentials));
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		
		viewSaveCancelPaymentAcc = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelPaymentAccount);
		viewSaveCancelPaymentAcc.SetSubTitle(getString(R.string.acc_details));
		viewSaveCancelPaymentAcc.SetClickListener(this);
		
		boolean invokeValidation = false;

		if (getIntent().getExtras() != null) {
			loadDefSettings = getIntent().getExtras().getBoolean("LOAD_DEF_SET", false);
			invokeValidation = getIntent().getExtras().getBoolean("INVOKE_VALIDATION", false);
		}
		editAccNumber = (EditText)findViewById(R.id.editTextAccNumber);
		editAccNumber.addTextChangedListener(new CustomTextWatcher(editAccNumber));
		editAccNumber.requestFocus();
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		editAccUserName = (EditText)findViewById(R.id.editTextAccUserName);
		editAccUserName.addTextChangedListener(new CustomTextWatcher(editAccUserName));

		editAccPwd = (EditText)findViewById(R.id.editTextAccPassword);
		editAccPwd.addTextChangedListener(new CustomTextWatcher(editAccPwd));

		okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(this);
				
		// Fields are filled before the optional validation so that loaded values are what gets
		// checked, letting a caller pass INVOKE_VALIDATION to open the form with errors already
		// marked.
		populateAccountDetails();
		
		if(invokeValidation){
			validateAccountDetails();
		}
		
	}

	

	
}
