/*
 * Lets the user pick a payment type (cash, account, card or voucher) either for the saved default
 * settings or for the current job, as chosen by the launching intent's extras. onCreate lays out
 * the screen and InitControls reads the extras, wires the buttons, hides options the application
 * does not support and ticks the incoming choice. Taps go through onClick, which either returns
 * the choice at once through setResultAndReturn and finishMe, or first opens a dialog, a card
 * list, a setup screen or a network credential check whose reply lands in onTaskComplete.
 * selectedPayType and loadDefSettings are shared by all these paths, and
 * saveAndFinishAfterActivityResult carries a decision from onActivityResult to onPostResume.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.seldalio.common.AccountUser;
import com.seldalio.common.CreditCard;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Verb;

import java.util.List;

/**
 * Acts as its own listener for button clicks, for alert dialogs given this as listener, and for
 * the credential check's asynchronous reply.
 */
public class SeldalioSharedPayTypeActivity  extends FragmentActivity
		implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, AsyncTaskCompleteListener
{
	// Controls
	SeldalioSharedSaveCancelView viewSaveCancel;
	Button buttonCash, buttonAccount, buttonCardDummy, buttonVoucher;
	Button buttonCard;
	ImageButton buttonAccClear, buttonCardClear;
	ImageButton buttonAccSetup, buttonCardSetup;
	/**
	 * Stays -1 until InitControls reads PAY_TYPE; a value matching none of the three payment
	 * constants leaves every button unticked.
	 */
	int selectedPayType = -1;
	/**
	 * When true, InitControls acts on the incoming pay type at once, and a cancelled setup screen
	 * makes the activity return its choice.
	 */
	boolean quick_set = false;
	/**
	 * Chooses between DefaultSettings and the current job as the source and target of account and
	 * card details.
	 */
	boolean loadDefSettings;
	/**
	 * Forwarded unchanged to the account and card setup screens.
	 */
	boolean invokeValidation;
	int padding;
	
	/**
	 * Codes 0, 1, 5 and 6 tag dialogs that report back to onAlertDialogDone; 2, 4 and 7 are
	 * request codes for startActivityForResult.
	 */
	final int REQ_ACC_CLR = 0;
	final int REQ_CARD_CLR = 1;
	final int REQ_ACC_DEF_PT = 2;
	final int REQ_CASH_DEF_PT =3;
	final int REQ_CARD_DEF_PT =4;
	final int REQ_SHOW_ACC = 5;
	final int REQ_SHOW_CC_CHARGES = 6;
	final int REQ_VOUCHER = 7;
	final int REQ_CODE_CARD_LIST = 101;
	/**
	 * Set in onActivityResult and consumed in onPostResume, so finishing waits until the activity
	 * has resumed after the sub-screen returns.
	 */
	boolean saveAndFinishAfterActivityResult = false;
	
	/**
	 * True only in card 3D mode with no saved cards; a card tap then shows help instead of the
	 * card list.
	 */
	boolean showCardHelp = false;
	
    /**
     * Clearing account details empties all three fields; clearing the card replaces it with a new
     * CreditCard; both persist only on a yes answer.
     */
    public void onAlertDialogDone(int request, int buttons, int result)
    {
   		// The settings object is changed in place and written out by update().
   		Settings setting = DefaultSettings.getInstance().getSettings();
   		if(request == REQ_ACC_CLR)
    	{
    		if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)
    		{
    			setting.acc_name ="";
    			setting.acc_user_pwd="";
    			setting.acc_user_name="";
    			DefaultSettings.getInstance().update();
    		}   		
    	}
    	else if(request == REQ_CARD_CLR)
    	{
    		if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)
    		{    	    
    			setting.card = new CreditCard();
    			
    			DefaultSettings.getInstance().update();
    		}
    	}
    	else if(request == REQ_SHOW_ACC)
    	{
    		showAccView();
    	}
    	else if(request == REQ_SHOW_CC_CHARGES)
    	{
    		finishMe();
    	}
    }
    
    /**
     * Back does not cancel: it returns the current selection like a normal choice and, in default
     * mode, saves it.
     */
    @Override
	public void onBackPressed() {
		setResultAndReturn();
	}
    
	public void onClick(View view)
	{	
		// Stays true only for cash, for a card tap outside 3D mode when the card is valid, and for
		// any unmatched view id; these return the selection immediately.
		boolean finishMe = true;
		// Returning is deferred: handleAccClick either starts a credential check, whose success
		// returns in onTaskComplete, or opens the account screen.
		if(view.getId() == R.id.buttonPayTypeAccount) // If account button was clicked
		{
			// Clear current selection and check account
    		uncheckAll();    		
    		selectedPayType = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
    		setPaymentType();
       		handleAccClick();
       		finishMe = false;
		}		
		else if(view.getId() == R.id.buttonPayTypeCard)
		{
			// In 3D mode the card is chosen from a list dialog, and the tick is set only after a
			// card is picked.
			if(SeldalioSharedApplication.getInstance().isCard3dSupported())
			{
				if(showCardHelp)
				{
					showCardUseHelp();
				}
				else
				{
					showCardList();
				}
				finishMe = false;
			}
			else
			{
				// Clear current selection and check Card
	    		uncheckAll();
	    		selectedPayType = SeldalioDefs.PAYMENT_TYPE_CARD;
	    		setPaymentType();
	    		
	    		// The empty card is kept when not in default mode and there is no current job.
	    		CreditCard card = new CreditCard();
	    		// Card information for default settings and the current job are different,
	    		// so validate accordingly
	    		Job _job = SeldalioSharedApplication.getInstance().currentJob();
	    		if (loadDefSettings){
	    			card = DefaultSettings.getInstance().getSettings().card;	    					    			 		    			 		    		    	
	    		}else if (_job != null){
	    			card = _job.card;
	    		}
	    		// An invalid card opens the card setup screen; a valid one leaves finishMe true so
	    		// the choice returns straight away.
	    		if (! card.isValid() ){
	       			showCardView();
	       			finishMe = false;
	       		}
			}
		}
		else if(view.getId() == R.id.buttonPayTypeCash) // If cash button was clicked
		{
			// Clear current selection and check cash
    		uncheckAll();    		
    		selectedPayType = SeldalioDefs.PAYMENT_TYPE_CASH;
    		setPaymentType();
		}	
		
		else if(view.getId() == R.id.buttonPaytypeAccClear)
		{
        	// Only asks; the actual clearing runs in onAlertDialogDone when the answer is yes.
        	SeldalioSharedAlertDialogFragment frag2 = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_CLR,
    				getString(R.string.r_u_sure_clear_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        	frag2.setClickListener(this);
        	frag2.show(getSupportFragmentManager(),null);
        	finishMe = false;
		}
		else if(view.getId() == R.id.buttonPaytypeCardClear)
		{
        	SeldalioSharedAlertDialogFragment frag2 = SeldalioSharedAlertDialogFragment.instance(REQ_CARD_CLR,
    				getString(R.string.r_u_sure_clear_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        	frag2.setClickListener(this);
        	frag2.show(getSupportFragmentManager(),null);
        	finishMe = false;
		}
		else if(view.getId() == R.id.buttonPaytypeAccSetup)	
		{	
			showAccView();
			finishMe = false;
		}
		else if(view.getId() == R.id.buttonPaytypeCardSetup)	
		{
			showCardView();
			finishMe = false;
		}	
		else if(view.getId() == R.id.voucher_button)	
		{
			showVoucherView();
			finishMe = false;
		}
		if(finishMe)
		{
			setResultAndReturn();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Handles the reply to the credential check started in handleAccClick. A null or error object
	 * shows a connection error, an offline object shows its message, and a valid response stores
	 * references and returns the choice. An invalid response shows an alert tagged REQ_SHOW_ACC,
	 * whose OK reopens the account screen.
	 */
	public void onTaskComplete(String resp){
		LOG.i("Booker", "Credentials :"+resp);
		Credentials credentials = new Credentials();
			
		Object obj = credentials.response(resp);
		if((obj!=null)&& (!credentials.isErrorObj(obj)))
		{
			if(credentials.isOfflineObj(obj))
			{
				
				String  strAlert = ((Verb.Offline) obj).getOfflineMessage(getString(R.string.system_offline));						        	        
	        	SeldalioSharedAlertDialogFragment frag2 = SeldalioSharedAlertDialogFragment.instance(0,
	        			strAlert, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
	        	frag2.show(getSupportFragmentManager(),null);
			}
			else{
				credentials.resp = (Credentials.CredentialsResponse)obj;
				if(credentials.resp.valid ==true)
			    {
					
					Job _job = SeldalioSharedApplication.getInstance().currentJob();
					// Job mode stores references on the job, default mode on the application; with
					// no current job they are dropped, but the choice still returns.
					if ( ! loadDefSettings ) {
						if (_job != null){
							_job.references = credentials.resp.references;
						}
					} else {
						SeldalioSharedApplication.getInstance().setAccRefs(credentials.resp.references);
						
					}
					setResultAndReturn();

		    	}	
				else
				{
					// Account details not valid. Display a message
					SeldalioSharedAlertDialogFragment frag2 = SeldalioSharedAlertDialogFragment.instance(REQ_SHOW_ACC,
							getString(R.string.invalid_acc_info), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
					frag2.setClickListener(this);
					frag2.show(getSupportFragmentManager(),null);
				}
		     
			}
			
		}
		else
		{
			String  strAlert = getString(R.string.error_in_connection);
		 	        		    	        
        	SeldalioSharedAlertDialogFragment frag2 = SeldalioSharedAlertDialogFragment.instance(0, strAlert, null, 
        			SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        	frag2.show(getSupportFragmentManager(),null);
		}
	 
	} 
		

	
	private int getPaymentType()
	{
		return selectedPayType;
	}
	
   	/**
   	 * Builds the account login from default settings in default mode and from the current job
   	 * otherwise; with no job the empty AccountUser is checked.
   	 */
   	private void handleAccClick()
   	{   				    		
		// Account information for default settings and the current job are different,
		// so validate accordingly
		AccountUser user =new AccountUser();
		if (loadDefSettings){
			Settings set = DefaultSettings.getInstance().getSettings();
			user.account = set.acc_name;
			user.username = set.acc_user_name;
			user.password = set.acc_user_pwd;
		}
		else
		{
			Job _job = SeldalioSharedApplication.getInstance().currentJob();
			if (_job != null){
				user = _job.user;	    			  
			}	    		
		}
		
		if(user.isValid())
		{
    	    Credentials credentials = new Credentials();
    		credentials.req.account = user.account;
    		credentials.req.username = user.username;
    		credentials.req.password = user.password;
    		// The reply arrives asynchronously in onTaskComplete, so nothing after this line waits
    		// for it.
    		new JsonReqRespHandler(this).sendJSON(this, credentials, getString(R.string.verifying_credentials));
		}
		else
		{
			showAccView();
		}
	} 
       
	/**
	 * The launching intent must carry extras, since the bundle is used without a null check; a
	 * missing PAY_TYPE reads as 0 and a missing QUICK_SET as false.
	 */
	private void InitControls(Bundle savedInstanceState)
	{
		Bundle bundle = getIntent().getExtras();
		LOG.i("BOOKER", "PaytypeActivity init controls");
		selectedPayType = bundle.getInt("PAY_TYPE");
		// Flag indicating whether this paytype view is called for
		// default setting or job's paytype
		loadDefSettings = bundle.containsKey("LOAD_DEF_SET");
		invokeValidation = false;
		
		quick_set = bundle.getBoolean("QUICK_SET");
		
		if(bundle.containsKey("INVOKE_VALIDATION"))
		{
			invokeValidation = bundle.getBoolean("INVOKE_VALIDATION");
		}
		
		// Now get pointer to cash, Account , Card and Set As Default button
		viewSaveCancel = (SeldalioSharedSaveCancelView) this.findViewById(R.id.viewSaveCancelPayType);
		viewSaveCancel.SetSubTitle(getString(R.string.default_pay_type));
		viewSaveCancel.SetClickListener(this);
		
		
		buttonAccount = (Button) findViewById(R.id.buttonPayTypeAccount);
		buttonAccount.setOnClickListener(this);
		
		buttonAccClear = (ImageButton)findViewById(R.id.buttonPaytypeAccClear);
		buttonAccClear.setOnClickListener(this);
		
		buttonAccSetup = (ImageButton)findViewById(R.id.buttonPaytypeAccSetup);
		buttonAccSetup.setOnClickListener(this);
		
		buttonCard = (Button) findViewById(R.id.buttonPayTypeCard);
		buttonCard.setOnClickListener(this);
		
		buttonCardSetup = (ImageButton)findViewById(R.id.buttonPaytypeCardSetup);
		buttonCardSetup.setOnClickListener(this);
		
		buttonCardClear = (ImageButton)findViewById(R.id.buttonPaytypeCardClear);
		buttonCardClear.setOnClickListener(this);
		
		// In 3D mode cards come from the list dialog, so the per-card setup and clear buttons are
		// removed from the layout.
		boolean isCard3dSupported = SeldalioSharedApplication.getInstance().isCard3dSupported();
		buttonCardSetup.setVisibility(isCard3dSupported?View.GONE:View.VISIBLE);
		buttonCardClear.setVisibility(isCard3dSupported?View.GONE:View.VISIBLE);
		
		
		buttonCardDummy = (Button) findViewById(R.id.buttonPayTypeCardDummy);
		
		buttonVoucher = (Button) findViewById(R.id.voucher_button);
		buttonVoucher.setOnClickListener(this);
		
		// No clear button if this is not Default Setting screen
		if(!loadDefSettings)
		{
			buttonAccClear.setVisibility(View.INVISIBLE);
			buttonAccClear.setEnabled(false);
			
			buttonCardClear.setVisibility(View.INVISIBLE);
			buttonCardClear.setEnabled(false);
		}
		
		// Set an listener for the cash button
		 				        		
		buttonCash = (Button) findViewById(R.id.buttonPayTypeCash);
		buttonCash.setOnClickListener(this);
		
		
		
		if(!SeldalioSharedApplication.getInstance().isAccountSupported())
			findViewById(R.id.relLayoutPayTypeAccount).setVisibility(View.GONE);
		if(!SeldalioSharedApplication.getInstance().isCardSupported())
		{
			findViewById(R.id.relLayoutPayTypeCard).setVisibility(View.GONE);
		}
		else if(SeldalioSharedApplication.getInstance().isCard3dSupported())
		{
			// Card 3d option
			showCardHelp = false;
			// A null or empty saved card list shows the help icon; any saved card shows the
			// navigation chevron.
			if((DefaultSettings.getInstance().getSettings().cards==null)||(DefaultSettings.getInstance().getSettings().cards.size() == 0))
			{
				showCardHelp = true;
				buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.info_small,0);
			}
			else
			{
				buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_right,0);
			}
			
		}
			if(!SeldalioSharedApplication.getInstance().isCashSupported())
			findViewById(R.id.relLayoutPayTypeCash).setVisibility(View.GONE);
			
			if(!SeldalioSharedApplication.getInstance().voucherAccepted())
			findViewById(R.id.relativeLayoutVoucher).setVisibility(View.GONE);
		
		
		// Now set the appropriate pay type image as per current pay type and clear previous image
		uncheckAll();
		setPaymentType();
				
		// Account runs the credential check right away; card opens the setup screen only when
		// invalid, otherwise the screen simply stays open.
		if(quick_set )
		{
			if(selectedPayType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT)
				handleAccClick();
			else if(selectedPayType == SeldalioDefs.PAYMENT_TYPE_CARD)
			{
				// If the card is not valid, open the card view
				
				CreditCard card = new CreditCard();
		   		 
	   		// Card information for default settings and the current job are different,
	   		// so validate accordingly
	   		Job _job = SeldalioSharedApplication.getInstance().currentJob();
	   		if (loadDefSettings){
	   			card = DefaultSettings.getInstance().getSettings().card;
	   					    			 		    			 		    		    	
	   		} else if (_job != null){
	   				card = _job.card;
	   			}

	   		if (! card.isValid() )
	   			showCardView();
	       	}  				
		}
		
	}
	private void showCardUseHelp()
	{
		SeldalioSharedAlertDialogFragment frag2 = SeldalioSharedAlertDialogFragment.instance(0,
				getString(R.string.setup_card_at_next_booking), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        frag2.show(getSupportFragmentManager(),null);
	}
	
	/**
	 * Ticks and presses only the button for selectedPayType; callers run uncheckAll first to clear
	 * any earlier tick.
	 */
	private void setPaymentType()
	{
		// Now set the appropriate pay type image as per current pay type and clear previous image
		if(selectedPayType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT)
		{
			buttonAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked,0);
			buttonAccount.setPressed(true);
		}
		else if(selectedPayType == SeldalioDefs.PAYMENT_TYPE_CARD)
		{
			buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked,0);									
			buttonCard.setPressed(true);
		}
		else if(selectedPayType == SeldalioDefs.PAYMENT_TYPE_CASH)
		{
			buttonCash.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked,0);
			buttonCash.setPressed(true);
		}
	}
	
	/**
	 * In default mode the choice is saved first, and choosing account or cash also clears every
	 * card's default flag. For card, non-blank info text is shown with REQ_SHOW_CC_CHARGES and
	 * finishing waits for its OK; for example text "  " trims to length 0, so finishMe runs at
	 * once.
	 */
	private void setResultAndReturn()
	{
		int payType = getPaymentType();
		if(loadDefSettings)
		{
			DefaultSettings.getInstance().getSettings().def_payment_type = payType;
			if (payType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT || payType == SeldalioDefs.PAYMENT_TYPE_CASH)
				removeCardDefaultType();
			
			DefaultSettings.getInstance().update();
  		}
		boolean canFinishNow = true;
		if ( payType == SeldalioDefs.PAYMENT_TYPE_CARD )
		{
			String text = SeldalioSharedApplication.getInstance().cardInfoText();
			if (text !=null && text.trim().length() > 0) {
				SeldalioSharedAlertDialogFragment frag = SeldalioSharedAlertDialogFragment.instance(REQ_SHOW_CC_CHARGES,
						text, 
						null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
		        frag.setClickListener(this);
		        frag.show(getSupportFragmentManager(),null);
		        canFinishNow = false;
			}
		}
		if(canFinishNow)
			finishMe();
	}
	
	/**
	 * Clears the default flag on the single card and on every listed card, then saves; any
	 * exception is caught so the caller still proceeds.
	 */
	private void removeCardDefaultType()
	{
		try
		{
			CreditCard defaultCard = DefaultSettings.getInstance().getSettings().card;
			if(defaultCard!=null) defaultCard.isDefault = false;
		
			List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
			if(cards!=null && cards.size()>0)
			{
				for (CreditCard listItem : cards) {
					listItem.isDefault = false;
				}
			}
    		DefaultSettings.getInstance().update();
    	}
		catch(Exception e){
		}
	}
	
	private void finishMe()
	{
		Intent mIntent = new Intent();
		// The caller reads the choice from this extra.
		mIntent.putExtra("PAY_TYPE", getPaymentType());
		// RESULT_FIRST_USER with the PAY_TYPE extra tells the caller a pay type was chosen.
		setResult(RESULT_FIRST_USER, mIntent);
		finish();
	}
	
	
	 /**
	  * Opens the card list with the current default preselected and no new-card entry; a pick goes
	  * to promptMakeDefaultAndFinish.
	  */
	 private void showCardList()
	 {
	    	 final SeldalioSharedPayTypeActivity activity = this;
	    	 final CreditCard cardDef = DefaultSettings.getInstance().getSettings().getDefaultCard();
				SeldalioSharedCardListDialog dlg = new SeldalioSharedCardListDialog(new SeldalioSharedCardListDialog.CardListSelectListener() {
					@Override
					public void OnCardSelected(CreditCard card) {
						activity.promptMakeDefaultAndFinish(card);
					}
					
					}, true, cardDef);
				dlg.hideNewCardOption();
				dlg.setDlgTitle(getString(R.string.card_list));
				dlg.show(getSupportFragmentManager(), null);	
	 }
	 
	 /**
	  * Updates the selection only and does not finish. A null card does nothing; with no default
	  * card, or a default whose pan differs, it asks before making the pick the default. Example:
	  * default pan A, chosen pan B gives compareTo nonzero, so the dialog shows; yes makes B
	  * default and ticks card, and no changes nothing.
	  */
	 private void promptMakeDefaultAndFinish(final CreditCard card)
	 {
		 boolean answer = false;
		 final CreditCard cardDef = DefaultSettings.getInstance().getSettings().getDefaultCard();
		 
	    	// If the card pan and default pan are different then ask user to set it as default payment type
			if(card != null) answer = true;
			if(answer && cardDef!=null)
			{
				if(cardDef.pan.compareTo(card.pan)!=0) answer = true;
				else answer = false;
			}
			
			if(answer)
			{
	        	SeldalioSharedAlertDialogFragment frag2 = SeldalioSharedAlertDialogFragment.instance(0,
	    				getString(R.string.set_as_def_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
	        	frag2.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {			
						@Override
						public void onAlertDialogDone(int request, int buttons, int result) {
							if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)
				    		{
								
				    			setDefaultCard(card);
				    			selectedPayType = SeldalioDefs.PAYMENT_TYPE_CARD;
					    		uncheckAll();
					    		setPaymentType();
				    		}
						}
					});
	        	frag2.show(getSupportFragmentManager(),null);
			}
			else if(card != null) // the default card again: card is chosen without asking
			{
				selectedPayType = SeldalioDefs.PAYMENT_TYPE_CARD;
				uncheckAll();
				setPaymentType();
			}
	 }
	 
	 /**
	  * Marks exactly the listed cards whose pan matches, ignoring case, as default and clears the
	  * rest; the settings' single card field is left as is.
	  */
	 private void setDefaultCard(CreditCard card)
	 {
		 List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
		if(cards!=null)
		{
			for (CreditCard listItem : cards) {
				listItem.isDefault = listItem.pan.equalsIgnoreCase(card.pan);
			}
		}
		DefaultSettings.getInstance().update();
	 }
	
	/**
	 * The account screen receives the same mode and validation flag, and its result comes back
	 * with REQ_ACC_DEF_PT.
	 */
	private void showAccView()
    {
	    // Create an intent to jump to Account information view and start the view for a result	    
	    Intent actv = new Intent(this, SeldalioSharedPaymentAccount.class);
	    
	    actv.putExtra("LOAD_DEF_SET", loadDefSettings);
	    actv.putExtra("INVOKE_VALIDATION", invokeValidation);
	    startActivityForResult(actv, REQ_ACC_DEF_PT);
    }
	
	private void showCardView()
    {
	    // Create an intent to jump to Card information view and start the view for a result	    
	    Intent actv = new Intent(this, SeldalioSharedPaymentCard.class);
	    actv.putExtra("LOAD_DEF_SET", loadDefSettings);
	    actv.putExtra("INVOKE_VALIDATION", invokeValidation);
	    startActivityForResult(actv,REQ_CARD_DEF_PT);
    }	
	
	/**
	 * The voucher screen gets no extras; when it returns, onActivityResult only re-ticks the
	 * current choice.
	 */
	private void showVoucherView()
    {
	    Intent actv = new Intent(this, SeldalioSharedVoucher.class);
	    startActivityForResult(actv,REQ_VOUCHER);
    }
	
	/**
	 * In 3D mode the card button shows a navigation or help icon instead of an empty checkbox;
	 * setPaymentType later replaces it with a tick if card is selected.
	 */
	private void uncheckAll()
	{
		buttonCash.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox,0);		
		buttonAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox,0);
		if(SeldalioSharedApplication.getInstance().isCard3dSupported()) 
		{
			if(showCardHelp)
			{
				buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.info_small,0);
			}
			else
			{
				buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_right,0);
			}
		}
		else
		{
			buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox,0);
		}
		
		buttonAccount.setPressed(false);
		buttonCard.setPressed(false);
		buttonCash.setPressed(false);
	}
    
	/**
	 * The tick is restored before the early return so that every result redraws it.
	 * RESULT_FIRST_USER from the account screen, with account not selected, offers to make account
	 * the default. A cancel in quick-set mode arms the flag so onPostResume returns the choice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setPaymentType();
		if(requestCode == REQ_CODE_CARD_LIST)
			return;
		// Acc or Card Info saved
		if(resultCode == RESULT_FIRST_USER)
		{
			saveAndFinishAfterActivityResult = false;
			// RESULT_FIRST_USER is what finishMe here sends, and is read as "details saved".
			if(requestCode == REQ_ACC_DEF_PT)
			{
				// Acc info save and Acc pay type not selected
				if(selectedPayType != SeldalioDefs.PAYMENT_TYPE_ACCOUNT) promptAccPayTypeDefault();
			}
		}
		if(resultCode ==RESULT_CANCELED && quick_set)
			saveAndFinishAfterActivityResult = true;
	}

	/**
	 * A yes selects account; either answer then calls onPostResume directly, which returns the
	 * choice only while the flag is set.
	 */
	private void promptAccPayTypeDefault()
	{
		SeldalioSharedAlertDialogFragment frag2 = SeldalioSharedAlertDialogFragment.instance(0,
				getString(R.string.set_as_def_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
    	frag2.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {			
				@Override
				public void onAlertDialogDone(int request, int buttons, int result) {
					if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)
		    		{
		    			saveAndFinishAfterActivityResult = false;
		    			selectedPayType = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
			    		uncheckAll();
				    	setPaymentType();
				    	onPostResume();
		    		}
					else
						onPostResume();
				}
			});
    	frag2.show(getSupportFragmentManager(),null);
	}
	
	/**
	 * Runs after onActivityResult, so a result that armed the flag finishes here; the flag is
	 * cleared first so the return happens once.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
    	if(saveAndFinishAfterActivityResult)
    	{
    		saveAndFinishAfterActivityResult = false;
    		setResultAndReturn();
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paytype); 
		// 16 density-independent pixels converted to device pixels for this screen.
		padding =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		InitControls(savedInstanceState);
	}
	
	/**
	 * Writes nothing into outState; on recreation onCreate rebuilds everything from the intent
	 * extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
    	
	}
}
