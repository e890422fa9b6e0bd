/*
 * Collects card details, checks them with CardValidator and stores them either on the current job
 * or in the default settings, chosen by the LOAD_DEF_SET flag read in onCreate. A stored card
 * number and CVV are shown masked. The real card is kept as the number field's tag so that
 * untouched masked text can be swapped back for the real values when reading and validating. The
 * OK button runs validateAndFinish; in job mode a saved card leads to a prompt offering to make it
 * the default, and dialog answers are handled in onAlertDialogDone. The activity ends with
 * RESULT_FIRST_USER when a card was accepted and RESULT_CANCELED otherwise.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.CardValidator;
import com.seldalio.utils.CustomTextWatcher;

public class SeldalioSharedPaymentCard extends FragmentActivity implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener{
	
	/**
	 * Request codes passed to each dialog and returned as req in onAlertDialogDone, so the
	 * callback knows which prompt was answered.
	 */
	final int REQ_SET_AS_DEF = 0;
	final int REQ_TRY_AGAIN = 1;
	Button okButton;
	EditText editCardNum, editCardExpDate, editCardCvv, editCardIssueNum, editCardIssueDate, editCardBillAdd, editCardBillPostCode;
	SeldalioSharedSaveCancelView viewSaveCancelPaymentCard;
	boolean loadDefSettings;
	/**
	 * Text watcher for the MM/YY date fields that adds the separator while the user types.
	 */
	private class CustomTextWatcherDate extends CustomTextWatcher {

		public CustomTextWatcherDate(EditText edittext) {
			super(edittext);
		}
		
		/**
		 * A character inserted at index 1 with nothing replaced there means the second digit was
		 * just typed, so typing 1 then 2 gives 12/. Deleting does not trigger the append, because
		 * before is then nonzero.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			super.onTextChanged(s, start, before, count);	
			// Insert the month/year separator after the second digit
			if(start == 1 && before == 0)
				editText.append("/");
		}

	}

	
	@Override
    public void onAlertDialogDone(int req, int buttons, int res){
		if(req == REQ_SET_AS_DEF) {
			if(res == SeldalioSharedAlertDialogFragment.ALERT_YES) {
				Settings s = DefaultSettings.getInstance().getSettings();
				s.def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
				// Add card details from Job to Defaults, all but the CVV, which is never stored
				Job job = SeldalioSharedApplication.getInstance().currentJob();
				if(job != null) {
					s.card = new CreditCard(job.card);
					s.card.cvv = "";
				}
				
				DefaultSettings.getInstance().update();
			}
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		}
		if(req == REQ_TRY_AGAIN && res == SeldalioSharedAlertDialogFragment.ALERT_NO) {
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
		if(v.getId()==R.id.imageButtonBack) {
			setResult(RESULT_CANCELED);
			finish();
		} else if(v.getId() == R.id.okButton) 
			validateAndFinish();
	}
	
	/**
	 * Builds the card from the fields. When the number or CVV field still shows exactly the masked
	 * text of the tagged card, the tag's real value is used instead, so an untouched masked number
	 * is never saved as the card number.
	 */
	private CreditCard cardDetails() {
		CreditCard card = new CreditCard();
		CreditCard cardTag = (CreditCard)editCardNum.getTag();
		String pan = editCardNum.getText().toString();
		if(cardTag != null && pan.equalsIgnoreCase(cardTag.getMaskedPan())) {
			card.pan = cardTag.pan;
		} else {
			card.pan = pan;
		}
		card.pan = card.pan.trim();
		
		card.expiry = editCardExpDate.getText().toString().trim();
		String cvv = editCardCvv.getText().toString();
		if(cardTag != null && cvv.equalsIgnoreCase(cardTag.getMaskedCVV())) {
			card.cvv = cardTag.cvv;
		} else {
			card.cvv = cvv;
		}
		card.cvv = card.cvv.trim();
			
		card.issueNumber = editCardIssueNum.getText().toString().trim();
		card.issueDate = editCardIssueDate.getText().toString().trim();
		card.address = editCardBillAdd.getText().toString().trim();
		card.postcode = editCardBillPostCode.getText().toString().trim();
		return card;
	}
	
	/**
	 * Only the number, expiry, CVV, address and post code count, so text only in the issue number
	 * or issue date leaves the form treated as untouched. Unlike validation, whitespace alone
	 * counts as content here.
	 */
	private boolean isDirty() {
		
		String pan = editCardNum.getText().toString();
		String expDate = editCardExpDate.getText().toString();
		String cvc = editCardCvv.getText().toString();
		String ba = editCardBillAdd.getText().toString();
		String pc = editCardBillPostCode.getText().toString();
				
		if(pan.length() > 0 || expDate.length() > 0 || cvc.length() > 0 || 
		   ba.length() > 0 || pc.length()> 0)
			return true;
		return false;
	}

	/**
	 * When no card is found, card stays null, the first call on it throws, and the empty catch
	 * leaves the fields as they were with no tag set.
	 */
	private void populateCardDetails() {
		CreditCard card = null;
		try {
			if(loadDefSettings) { // Load from default settings
				Settings s = DefaultSettings.getInstance().getSettings();
				card = s.card;
			} else {
				//  LOAD FROM FIELDS OF JOB
				Job job = SeldalioSharedApplication.getInstance().currentJob();
				if (job != null) {
					card = job.card;	
				} 
			}
			// The real card goes into the tag so cardDetails and validateCardDetails can restore
			// the values hidden behind the masked text.
			editCardNum.setText(card.getMaskedPan()); 
			editCardNum.setTag(card);
			editCardExpDate.setText(card.expiry);
			editCardCvv.setText(card.getMaskedCVV());
			editCardIssueNum.setText(card.issueNumber);
			editCardIssueDate.setText(card.issueDate);
			editCardBillAdd.setText(card.address);
			editCardBillPostCode.setText(card.postcode);
		}
		catch(Exception e) { }
	}
	
	/**
	 * Also switches the default payment type to card, and clears the CVV on the same object that
	 * was passed in.
	 */
	private void saveCardDetailsToDefault(CreditCard card) {
		Settings s = DefaultSettings.getInstance().getSettings();
		s.def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
		s.card = card;
		s.card.cvv = ""; // the CVV is never stored
		DefaultSettings.getInstance().update();
	}
	
	/**
	 * An untouched form cancels, and invalid details bring up the retry prompt. Valid details in
	 * default mode are saved and finish with success. In job mode they go onto the job, and the
	 * set-as-default prompt finishes the screen later. With no current job in job mode the card is
	 * not stored anywhere, yet the screen still finishes with success.
	 */
	private void validateAndFinish() {
		
		if(isDirty()){

			if(!validateCardDetails()) {
				SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_TRY_AGAIN, getString(R.string.invalid_card_details_try_again), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
				dlg.setClickListener(this);
				dlg.show(getSupportFragmentManager(), null);
				return;
			} else {
				CreditCard card = cardDetails();
				if(loadDefSettings)	saveCardDetailsToDefault(card); 
				else {
					Job job = SeldalioSharedApplication.getInstance().currentJob();
					if (job != null) {
						job.card = card;
						SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_SET_AS_DEF, getString(R.string.save_card_as_default), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
						dlg.setClickListener(this);
						dlg.show(getSupportFragmentManager(), null);
						return;
					}  
				}
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_FIRST_USER);
		finish();
		return;
	}
	
	/**
	 * Every field is checked so each failing one shows its error, and focus goes to the first
	 * failing field in form order. Masked number and CVV text is first swapped for the tag's real
	 * values, so an unchanged stored card is checked on its real digits. Issue number and issue
	 * date are optional and are only checked when non-empty.
	 */
	private boolean  validateCardDetails() {
		boolean valid = true;
		int errCount = 0;
		boolean focusSet = false;
		CreditCard cardTag = (CreditCard)editCardNum.getTag();
		
		String pan = editCardNum.getText().toString().trim();
		if(cardTag != null && pan.equalsIgnoreCase(cardTag.getMaskedPan())) {
			pan = cardTag.pan;
		} 
		String expDate = editCardExpDate.getText().toString().trim();
		
		String cvc = editCardCvv.getText().toString().trim();
		if(cardTag != null && cvc.equalsIgnoreCase(cardTag.getMaskedCVV())) {
			cvc = cardTag.cvv;
		} 
		String issueDate = editCardIssueDate.getText().toString().trim();
		String issueNum = editCardIssueNum.getText().toString().trim();
		String ba = editCardBillAdd.getText().toString().trim();
		String pc = editCardBillPostCode.getText().toString().trim();
		
		if(!CardValidator.validateCardNum(pan)) {			 
			editCardNum.setError(getString(R.string.invalid_card_num));
			if(!focusSet) { editCardNum.requestFocus(); focusSet = true; }
			errCount++;
		}
		
		// Format is checked before the date itself, so a badly formed expiry gets the format
		// message rather than the expiry message.
		if(!CardValidator.isValidMMYYFormat(expDate)){
			editCardExpDate.setError(getString(R.string.invalid_date_format));	
			errCount++;
			if(!focusSet) { editCardExpDate.requestFocus(); focusSet = true; }
		}else if(!CardValidator.validateCardExpDate(expDate)){ 
			editCardExpDate.setError(getString(R.string.invalid_exp_date));	
			errCount++;
			if(!focusSet) { editCardExpDate.requestFocus(); focusSet = true; }
		}
		
		if(!CardValidator.validateCardCVV(cvc)) {
			editCardCvv.setError(getString(R.string.invalid_card_cvv));			
			errCount++;
			if(!focusSet) { editCardCvv.requestFocus(); focusSet = true; }
		}
		if(issueNum.length ()>0)   //OPTIONAL Field , Check only if present.
		{
			if(!CardValidator.validateIssueNum(issueNum)) {
				editCardIssueNum.setError(getString(R.string.invalid_issue_num));			
				errCount++;
				if(!focusSet) { editCardIssueNum.requestFocus(); focusSet = true; }
		   }
		}

		if(issueDate.length() > 0){
			if(!CardValidator.isValidMMYYFormat(issueDate)){
				editCardIssueDate.setError(getString(R.string.invalid_date_format));			
				errCount++;
				if(!focusSet) { editCardIssueDate.requestFocus(); focusSet = true; }
			}else  if(!CardValidator.validateCardIssueDate(issueDate)) {
				editCardIssueDate.setError(getString(R.string.invalid_issue_date));			
				errCount++;
				if(!focusSet) { editCardIssueDate.requestFocus(); focusSet = true; }
		    }
		}
		if(!CardValidator.validateBillingAddress(ba)) {
			editCardBillAdd.setError(getString(R.string.invalid_card_bill_add));
			errCount++;
			if(!focusSet) { editCardBillAdd.requestFocus(); focusSet = true; }
		}		
		if(!CardValidator.validateBillingPostCode(pc)) {
			editCardBillPostCode.setError(getString(R.string.invalid_card_bill_pc));
			errCount++;
			if(!focusSet) { editCardBillPostCode.requestFocus(); focusSet = true; }
		}		
		
		if (errCount > 0)			  
			valid =	false;
		
		return valid;		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card);
		
		viewSaveCancelPaymentCard = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelPaymentCard);
		viewSaveCancelPaymentCard.SetSubTitle(getString(R.string.card_details));
		viewSaveCancelPaymentCard.SetClickListener(this);
		
		// Extras are read without a null check, so callers must start this activity with an extras
		// bundle; absent keys read as false.
		Bundle extras = getIntent().getExtras();
		loadDefSettings = extras.getBoolean("LOAD_DEF_SET");
		boolean invokeValidation = extras.getBoolean("INVOKE_VALIDATION");
				
		editCardNum = (EditText)findViewById(R.id.editTextCardNum);
		editCardNum.addTextChangedListener(new CustomTextWatcher(editCardNum));
		editCardNum.requestFocus();
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		editCardExpDate = (EditText)findViewById(R.id.editTextCardExpDate);	
		// Both date fields use the watcher that inserts the MM/YY separator.
		editCardExpDate.addTextChangedListener(new CustomTextWatcherDate(editCardExpDate));
		
		editCardCvv = (EditText)findViewById(R.id.editTextCardCvv);
		editCardCvv.addTextChangedListener(new CustomTextWatcher(editCardCvv));
		
		editCardIssueNum = (EditText)findViewById(R.id.editTextCardIssueNum);
		editCardIssueNum.addTextChangedListener(new CustomTextWatcher(editCardIssueNum));
		
		editCardIssueDate = (EditText)findViewById(R.id.editTextCardIssueDate);
		editCardIssueDate.addTextChangedListener(new CustomTextWatcherDate(editCardIssueDate));
			
		editCardBillAdd = (EditText)findViewById(R.id.editTextCardBillAdd);
		editCardBillAdd.addTextChangedListener(new CustomTextWatcher(editCardBillAdd));
		
		editCardBillPostCode = (EditText)findViewById(R.id.editTextCardBillPostCode);
		editCardBillPostCode.addTextChangedListener(new CustomTextWatcher(editCardBillPostCode));
		
		okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(this);
		
				
		// Fields are filled before the optional validation so that loaded values are checked,
		// letting a caller pass INVOKE_VALIDATION to open the form with problems already marked.
		populateCardDetails();
		
		if(invokeValidation){
			validateCardDetails();
		}
		
	}
}
