/*
 * Shows a non-cancelable progress dialog while a card payment for a booked job is resolved. Once
 * resumed, it polls the server with ResolveStatus requests until the first returned status is no
 * longer unknown, merges the result into the unresolved booking through updateResolveStatus, and
 * reports a DISMISS_STATUS to the listener given to the constructor. The cancel button leads
 * through a confirmation alert to a Cancel request. An invalid session triggers a Register login
 * and a retry, while other access failures show a message and a login dialog. Polling state lives
 * in handlerPoll, runnablePoll, isPolling and canContinuePolling, and is stopped on pause. The
 * static askCardDefault flag makes the dialog ask about a default card before closing.
 */
package com.seldalio.seldalioShared;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.Status;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Cancel;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.ResolveStatus;

import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class SeldalioSharedCardPayProgressDialog extends DialogFragment {

    /**
     * registerError value that loginAndTryCancel treats as a successful login before retrying the
     * cancel.
     */
    public static final int REG_ERROR_REGISTRATION_OK = 0x01;
    /**
     * Phase value put into the Register request so the server performs a login.
     */
    public static final int REG_PHASE_LOGIN = 0x04;
	
	/**
	 * cancelReason in the first returned status that turns the reported outcome into
	 * JOB_STATUS_CARD_DECLINED instead of JOB_STATUS_UPDATED.
	 */
	public static final int PUSH_NOTIF_CANCEL_REASON_CARD_DECLINED = 4;

	/**
	 * Outcome passed to the listener. The two status values come from polling, the two cancel
	 * values from the cancel flow or from a job already final on resume, and PROGRESS_ERROR from
	 * repeated request failures.
	 */
	public enum DISMISS_STATUS
	{
		JOB_STATUS_UPDATED,
		JOB_STATUS_CARD_DECLINED,
		JOB_CANCELLED_OK,
		JOB_CANCELLED_ERROR,
		PROGRESS_ERROR
	}
	
	/**
	 * Supplies jobuuid and jobid to requests and is replaced by the job that updateResolveStatus
	 * returns once the status resolves.
	 */
	Job job;
	Handler handlerPoll = null;
	Runnable runnablePoll = null;
	/**
	 * True while a ResolveStatus request is outstanding, so ticks of the poll loop skip sending
	 * another one.
	 */
	boolean isPolling = false;
	/**
	 * Cleared by a final status or an offline response and never set back to true here, so polling
	 * restarted by a later onResume stops at its first run.
	 */
	boolean canContinuePolling = true;
	/**
	 * The first request goes out 500 ms after polling starts, then ticks follow every 5000 ms.
	 */
	int REFRESH_UNRES_JOB_INTERVAL_MILLI = 5000; 
	int REFRESH_UNRES_JOB_FIRST_INT_MILLI = 500;
	/**
	 * Counts exceptions thrown while building or sending a status request. Because the check runs
	 * before the increment, the error is reported on the fourth exception (count already 3).
	 */
	int exceptionCount = 0;
	final int MAX_EXCEPTION = 3;
	ICardProgressDismissListener iCardProgressDismissListener;
	/**
	 * Dialogs kept so onDismiss can close them; the cancel warning is also closed when the status
	 * resolves.
	 */
	SeldalioSharedAlertDialogFragment cancelWarnAlert = null; 
	SeldalioSharedLoginDialog seldalioSharedLoginDialog = null;
	SeldalioSharedAlertDialogFragment displayAlert = null;
	/**
	 * Static, so it is shared by every instance. updateResolveStatus sets it when no card was
	 * stored, and promptCardDefault reads it. It is cleared when the view is created, before
	 * prompting, and by resetPromotCardFlag.
	 */
	static boolean askCardDefault = false;
	
	interface ICardProgressDismissListener
	{
		void OnProgressDismissed(DISMISS_STATUS status);
	}
	
	/**
	 * Only stores the job and listener; onResume later requires job.jobStatus to be non-null.
	 */
	@SuppressLint("ValidFragment")
	public  SeldalioSharedCardPayProgressDialog(Job job,ICardProgressDismissListener iCardProgressDismissListener) 
	{
		this.job = job;
		this.iCardProgressDismissListener = iCardProgressDismissListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SeldalioAppCompat_AlertDialog);
	}
	
	@NonNull @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
	    // The back key does nothing because onBackPressed is overridden with an empty body.
	    // Together with setCancelable(false) in onResume, only the cancel button or a resolved
	    // status closes the dialog.
	    return new Dialog(getActivity(), getTheme()){
	        @Override
	        public void onBackPressed() 
	        {
	        	// back press is ignored while the payment is in progress
	        }
	    };
	}
	
	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,	@Nullable Bundle savedInstanceState) 
	{
        View v = inflater.inflate(R.layout.card_progress, container, false);
        Button buttonCardCancel = (Button)v.findViewById(R.id.buttonCardProgressCancel);
        
        buttonCardCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				warnAndCancelJob();	
			}
		});
        
        // Clears a prompt request left from an earlier payment. Polling starts later, so
        // updateResolveStatus can still set the flag for this payment.
        askCardDefault = false;
        
        return v;		
	}

	@Override
    public void onResume() 
    {
		LOG.i("BOOKER","CardPayProgress dialog onResume");
        // Applied on every resume, so the dialog stays centred and cannot be cancelled by touch
        // after recreation.
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        
        super.onResume();
        
        // Cancelled and complete are the statuses cancelJob accepts as a successful cancel. Such a
        // job is reported as cancelled at once and no polling starts.
        if((job.jobStatus.status != SeldalioDefs.STATUS_CANCELLED)&&(job.jobStatus.status != SeldalioDefs.STATUS_COMPLETE))
        	startPolling();
        else
        {
        	// The listener is told before the dialog is dismissed.
        	iCardProgressDismissListener.OnProgressDismissed(DISMISS_STATUS.JOB_CANCELLED_OK);
    		getDialog().dismiss();
        }
        	
    }

	@Override
    public void onPause() 
    {
	     // Removes the pending tick so no request is sent while paused; onResume builds a fresh
	     // handler and runnable.
	     stopPolling();
	     super.onPause();
	}
	
	private void startPolling()
	{
		LOG.i("BOOKER","CardPayProgressDialog startPolling");
		// The handler is bound to the thread calling startPolling (the main thread from onResume),
		// so the runnable and its UI calls run there.
		handlerPoll = new Handler();
		
		runnablePoll = new Runnable() 
		{
			@Override
    		public void run()
    		{
				try
				{
		        	// The runnable reposts itself every interval, and sends a request only once the
		        	// previous one is answered. Once a final status or an offline result clears
		        	// canContinuePolling, the next run removes it.
		        	if(canContinuePolling)
		        	{	            
		        		if(!isPolling)
		        			refreshUnresolvedJobStatus();
		        		// The repost happens even while a request is outstanding, so a slow
		        		// response just makes later ticks skip until it arrives.
		        		handlerPoll.postDelayed(runnablePoll, REFRESH_UNRES_JOB_INTERVAL_MILLI);
		        	}
		        	else
		        		handlerPoll.removeCallbacks(runnablePoll);
				}
				catch(Exception e)
				{
					// An exception here skips the repost, which ends the poll loop.
					LOG.i("BOOKER","Error in card prog dlg startPolling removeCallbacks ~"+e.getMessage());
				}
				
    		}
		};
		
		handlerPoll.postDelayed(runnablePoll, REFRESH_UNRES_JOB_FIRST_INT_MILLI);
	}

	private void refreshUnresolvedJobStatus()
    {
    	try
        {
	    	// Set before building the request so a tick that fires meanwhile does not send a
	    	// second one.
	    	isPolling = true;
	    	
	    	ResolveStatus resolveStatus = new ResolveStatus();
	    	
	    	resolveStatus.req.uuid = job.jobuuid;
	    	
	    	//if job id is available send it along
	    	if(job.jobid > 0)
	    		resolveStatus.req.job = job.jobid;
	    	
	    	JsonReqRespHandler jsonReqRespHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener()
	    	{
	        @Override
	        public void onTaskComplete(String result) 
	        {
	        	LOG.i("BOOKER","card prog dlg refreshUnresolvedJobStatus result ="+result);
	            
	        	// Cleared for every response. A null or error response leaves canContinuePolling
	        	// true, so the next tick simply retries.
	        	isPolling = false;
	        	
	            ResolveStatus resolveStatus = new ResolveStatus();

	            Object respObj = resolveStatus.response(result);
	            if( (respObj != null) && !resolveStatus.isErrorObj(respObj))
	            {
	            	// An offline result stops polling without notifying the listener; the dialog
	            	// stays open with only its cancel button.
	            	if(resolveStatus.isOfflineObj(respObj))//failed to connect to server
	            		canContinuePolling = false;
	            	else
	                {
	            		resolveStatus.resp = ((ResolveStatus.ResolveStatusResponse)respObj);
	            		// The response must carry at least one status entry.
	            		Status status = resolveStatus.resp.status.get(0);
	                	
	            		// STATUS_UNKNOWN means the job is still unresolved and polling continues. Only
	            		// the first status entry is examined.
	            		if(status.status != SeldalioDefs.STATUS_UNKNOWN)
	            		{
	            			canContinuePolling = false;
	                		
	               		 	// A confirmation still open is pointless once the job is resolved.
	               		 	// Failure to close it is ignored.
	               		 	if(cancelWarnAlert != null)
	               		 	{
		               		 	try
		               		 	{
		               		 		cancelWarnAlert.dismiss();
		               		 	}
		               		 	catch(Exception e){}
	               		 	}
	               		 	
	                		// updateResolveStatus saves into the booking store and may set
	                		// askCardDefault, which the check below reads.
	                		job = updateResolveStatus(resolveStatus.resp);//will update job info
	                		
	                		DISMISS_STATUS s = DISMISS_STATUS.JOB_STATUS_UPDATED;
	                		// For example, cancelReason 4 with any final status gives
	                		// JOB_STATUS_CARD_DECLINED, and any other reason gives
	                		// JOB_STATUS_UPDATED.
	                		if(status.cancelReason == PUSH_NOTIF_CANCEL_REASON_CARD_DECLINED)
	                			s = DISMISS_STATUS.JOB_STATUS_CARD_DECLINED;
	                			                		
	                		// The default-card prompt is only shown for a normal update, never for
	                		// a declined card. The flag is cleared first so the prompt is asked
	                		// once. On this path the listener is told, and this dialog dismissed,
	                		// only after the prompt is answered.
	                		if(askCardDefault && (s == DISMISS_STATUS.JOB_STATUS_UPDATED))
	                		{
	                			askCardDefault = false;
	                			askCardDefaultAndDismiss(s);
	                		}
	                		else
	                		{
		                		iCardProgressDismissListener.OnProgressDismissed(s);
		                		getDialog().dismiss();
	                		}
	            		}
	                }
	            }

	        }
	    	});
	    	
	    	jsonReqRespHandler.sendJSON(getActivity(),resolveStatus,false,null);
        }
        catch(Exception e)
        {
        	isPolling = false;
        	// Trace: exceptions one to three only increment the count (0 to 3); the fourth sees 3
        	// >= 3, stops polling, dismisses and reports PROGRESS_ERROR.
        	if(exceptionCount >= MAX_EXCEPTION )
        	{
        		LOG.i("BOOKER","Error in card prog dlg refreshUnresolvedJobStatus "+e.getMessage());
        		stopPolling();
        		getDialog().dismiss();
        		iCardProgressDismissListener.OnProgressDismissed(DISMISS_STATUS.PROGRESS_ERROR);
        	}
        	exceptionCount++;
        }

    }
	
	/**
	 * Asks yes or no. Yes marks the card at index 0 as default, sets the default payment type to
	 * card and saves the settings. Either answer then reports s and dismisses this dialog.
	 */
	private void askCardDefaultAndDismiss(final DISMISS_STATUS s)
	{
		SeldalioSharedAlertDialogFragment alert = SeldalioSharedAlertDialogFragment.instance(
				0, getString(R.string.set_as_def_payment_type), 
				null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
		
			alert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() 
			{
				@Override
				public void onAlertDialogDone(int request, int buttons, int result) 
				{
					if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)//set as default
					{
						List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
						if(cards != null)
						{
							CreditCard defCard = cards.get(0);
							defCard.isDefault = true;
							DefaultSettings.getInstance().getSettings().def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
							DefaultSettings.getInstance().update();
						}
					}
					
					iCardProgressDismissListener.OnProgressDismissed(s);
					getDialog().dismiss();
				}
			});
			alert.show(getFragmentManager(), null);
	}
	
	/**
	 * Lets other code read the static flag without touching it.
	 */
	public static boolean promptCardDefault()
	{
		return askCardDefault;
	}
	
	/**
	 * Lets other code clear the static flag so no default-card prompt is asked.
	 */
	public static void resetPromotCardFlag()
	{
		askCardDefault = false;
	}
	

	/**
	 * Takes the unresolved booking from JobBookings and copies the first status and its job id
	 * into it. When a resolve entry exists, it also copies authorisation, price, review, valid
	 * addresses, vias and the card, then saves the booking under its original id. It returns the
	 * stored job, not this dialog's job, and logs exceptions inside the try after partial changes.
	 */
	public static Job updateResolveStatus(ResolveStatus.ResolveStatusResponse response) 
	{
		boolean cardFound = false;
		
		JobBookings bookings = JobBookings.getInstance();
		// Must return an entry; this call and the get(0) below are outside the try, so failures
		// reach the caller.
		Map.Entry<Integer, Job> entry = bookings.getUnresolvedJob();
		Status status = response.status.get(0);
		Job job = entry.getValue();

	 	Integer bookingId = entry.getKey();

	 	// Assigned before the try, so the status and id stay on the job even if a later step
	 	// fails.
	 	job.jobStatus = status;
	 	job.jobid = status.job;

		LOG.i("BOOKER","updateResolveStatus status = "+job.jobStatus.status+" job id ="+status.job);
		
	 	try
	 	{
	 		if(response.resolve != null)
	 		{  			
	 			ResolveStatus.Resolve resolve = response.resolve.get(0);
				if (resolve != null)
				{
					job.authorised = resolve.authorised;
					job.priceAvailable = resolve.priceAvailable;
					job.price = resolve.price;
					job.review = resolve.review;

					// A returned address replaces the existing one only when isValid accepts it.
					if(resolve.pickup != null && resolve.pickup.isValid())
						job.pickup = resolve.pickup;
					if(resolve.dropoff != null && resolve.dropoff.isValid())
						job.dropoff = resolve.dropoff;

					if(resolve.via != null && resolve.via.size() > 0 )
					{
						// Each via keeps its index, so for [A, null, C] only slots 0 and 2 are set
						// and slot 1 keeps its old value.
						for(int j=0; j<resolve.via.size(); j++)
						{
							Address addr = resolve.via.get(j);
							if(addr != null)
								job.vias.setVia(j,addr);
						}
					}

					// An unauthorised result forces the job status to cancelled before the booking
					// is saved.
					if(resolve.authorised)
					{
						if((resolve.card != null) && (resolve.card.length() > 0) )
						{
							List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
							if(cards != null)
							{
								for(CreditCard card :cards)
								{
									// A stored card with the same PAN has its expiry refreshed and
									// saved if it differs; the search stops at the first match.
									if(card.isPanEquals(resolve.card))
									{
										cardFound = true;
										if(!card.expiry.equalsIgnoreCase(resolve.expiry))
										{
											card.expiry = resolve.expiry;
											DefaultSettings.getInstance().update();
										}
										break;
									}
								}
							}

							// The job always gets a new card object holding the returned PAN and
							// expiry, whether or not a stored card matched.
							CreditCard paycard = new CreditCard();
							paycard.pan = resolve.card;
							paycard.expiry = resolve.expiry;
							job.card = paycard;
							if(!cardFound)
							{
								// The default prompt is requested only when initCards reports no
								// stored card before the new one is added.
								if(DefaultSettings.getInstance().getSettings().initCards().size() <= 0)//no card exists
									askCardDefault = true;
								
								DefaultSettings.getInstance().getSettings().cards.add(paycard);
								DefaultSettings.getInstance().update();
							}

						}
					}
					else
						job.jobStatus.status = SeldalioDefs.STATUS_CANCELLED;
					
					// Saved under the booking id taken at the start, so the entry is updated in
					// place.
					bookings.update(job, bookingId);									
				}
	 		}
	 	}
	 	catch(Exception e)
	 	{
	 		LOG.i("BOOKER","CardProgressDialog updateResolveStatus error "+e.getMessage());
	 	}

		return job;
	}
	
	/**
	 * Removes any pending tick and drops both references. A second call does nothing more, since
	 * handlerPoll is then null.
	 */
	private void stopPolling()
	{
		if(handlerPoll != null)
			handlerPoll.removeCallbacks(runnablePoll);
		
		runnablePoll = null;
		handlerPoll = null;
	}	

	 /**
	  * Polling keeps running while this alert is open. Only yes sends the cancel, and a resolved
	  * status closes the alert first.
	  */
	 protected void warnAndCancelJob() 
	 {
		 // Ask the user to confirm the cancellation
		 cancelWarnAlert = SeldalioSharedAlertDialogFragment.instance(
		 0, getString(R.string.r_u_sure_cancel_job), 
		 getString(R.string.cancel_job), SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
		 
		 cancelWarnAlert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() 
		 {
		 @Override
		 public void onAlertDialogDone(int request, int buttons, int result) 
		 {
		 
		 if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)
		 cancelJob();

		 }
		 });
		 
		cancelWarnAlert.show(getFragmentManager(), null);
	 		 
	 }

	/**
	 * Sends the job id with a fixed reason and the current session and user ID from UserInfo. The
	 * session is read on every call, so a retry after login uses the renewed values.
	 */
	private void cancelJob() 
	{
		Cancel cancel = new Cancel();
		cancel.req.job = job.jobid;
		cancel.req.reason = getString(R.string.card_progress_job_cancel_reason);
		cancel.req.session = UserInfo.getInstance().getUser().session;
		cancel.req.userID = UserInfo.getInstance().getUser().userID;
		
		JsonReqRespHandler jsonReqRespHandler =new JsonReqRespHandler(new AsyncTaskCompleteListener() 
		 {
			 @Override
			 public void onTaskComplete(String result) 
			 {
				 LOG.i("BOOKER","Cancel req (from card pay progress dialog) result : "+result); 
				 String cancelFailedMsg;
				 
				 Cancel cancel = new Cancel();
				 Object respObj = cancel.response(result);
				 // Polling stops for every response, so no status request is sent while the
				 // outcome message is shown.
				 stopPolling();
			 
			 // network error occurred or Json format error occurred
			 if( (respObj == null) || cancel.isErrorObj(respObj) || cancel.isOfflineObj(respObj))
			 {
				 cancelFailedMsg =  getString(R.string.cancel_booking_failed) + "\n" + "(" +getString(R.string.conn_server_failed) + ")";
				 displayMessageAndDismiss(cancelFailedMsg,false);
			 }
			 //successful response received from server
			 else
			 { 
				 cancel.resp = ((Cancel.CancelResponse)respObj);
				 // An access value other than the four handled leaves the dialog open with polling
				 // already stopped and no message.
				 if (cancel.resp.access == SeldalioDefs.ACCESS_OK)
				 {
					 // A complete job also counts as cancelled. The refund note is added only for
					 // card payments the server flags with needsRefund.
					 if(cancel.resp.status == SeldalioDefs.STATUS_CANCELLED || cancel.resp.status == SeldalioDefs.STATUS_COMPLETE)
					 {
						String cancelOkMsg = getString(R.string.cancel_booking_success);
						
						if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
						{
							if(cancel.resp.needsRefund)
							{
								cancelOkMsg += "\n"+getString(R.string.please_contact_for_cc_refund, getString(R.string.company_name));
							}
						}
						
						displayMessageAndDismiss(cancelOkMsg,true);
					 }
					 else
					 {
						 cancelFailedMsg =  getString(R.string.cancel_booking_failed);
						 displayMessageAndDismiss(cancelFailedMsg,false);
					 }

	 			}
	 			else if(cancel.resp.access == SeldalioDefs.ACCESS_BLACKLISTED)
	 			{
	 				String message = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
	 				displayMessageAndLogin(message);
	 			}
	 			else if(cancel.resp.access == SeldalioDefs.ACCESS_USER_NOT_ACTIVATED)
	 			{
	 				String message = getString(R.string.user_not_activated);
	 				displayMessageAndLogin(message);
	 			}
	 			else if(cancel.resp.access == SeldalioDefs.ACCESS_SESSION_INVALID)
	 			{
	 				loginAndTryCancel();
	 			}
				
			}
			
		}});
		
		jsonReqRespHandler.sendJSON(getActivity(),cancel,getString(R.string.requesting_job_cancel));
 }
	 

    /**
     * Logs in again with the login phase. On success it refreshes the user data through
     * updatewithCurrent and calls cancelJob again; any failure shows a message and opens the login
     * dialog.
     */
    private void loginAndTryCancel()
    {
        Register register = new Register();

        //
        // Login to the server and determine if this is a known user 
        //

        register.req.phase = REG_PHASE_LOGIN;
        JsonReqRespHandler jsonReqRespHandler =new JsonReqRespHandler(new AsyncTaskCompleteListener() 
	    { 
			@Override
			public void onTaskComplete(String result) 
			{ 
				String message = "";
				Register register = new Register();
	             Object respObj = register.response(result);
	            
	             //IF failed server authentication
	             if( (respObj == null) || (register.isOfflineObj(respObj) ||  register.isErrorObj(respObj)))
				 {
					 message = getString(R.string.user_login_session_failed);
					 displayMessageAndLogin(message);
				 }
				 else
				 {
					register.resp = ((Register.RegisterResponse)respObj);
	             
					if (register.resp.registerError == REG_ERROR_REGISTRATION_OK)
					{
						register.resp.updatewithCurrent();
	                	cancelJob(); //retry the cancel with the renewed session
					}
			
					else
					{
						message = getString(R.string.user_login_session_failed);
						 displayMessageAndLogin(message);
					}
				 }					
				
			}});
		
		jsonReqRespHandler.sendJSON(getActivity(),register, getString(R.string.please_wait_message));
    }
 
	 /**
	  * The alert has no click listener, so closing it does not dismiss this dialog. The login
	  * dialog opens at the same time, and a successful login retries the cancel.
	  */
	 private void displayMessageAndLogin(String message) 
    {
    	//Show the message, attempt re-login, then retry the cancel
    	displayAlert = SeldalioSharedAlertDialogFragment.instance(0, message, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
    	displayAlert.show(getFragmentManager(), null);
    	try 
    	{
    		seldalioSharedLoginDialog = new SeldalioSharedLoginDialog(getActivity(), R.style.SeldalioAppCompat_AlertDialog,
			new SeldalioSharedLoginDialog.LoginDialogResponseListener ()
			{
				@Override
				public void OnLoginOk() 
				{
					cancelJob();
				}
			});
		} 
    	catch (Exception e1) 
		{
			LOG.i("BOOKER","Error in displayMessageAndLogin "+e1.getMessage());
		}
    	seldalioSharedLoginDialog.setSupportFragmentManager(getFragmentManager());
		seldalioSharedLoginDialog.show();
    } 
	 
	 /**
	  * The cancelled flag is captured for the alert's callback and decides which cancel outcome is
	  * reported.
	  */
	 private void displayMessageAndDismiss(String message,final boolean cancelled)
	 {
		 displayAlert = SeldalioSharedAlertDialogFragment.instance( 
				 0, message, null, SeldalioSharedAlertDialogFragment.BUTTON_OK,0);
		 
		 displayAlert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener()
		 {
			 @Override
			 public void onAlertDialogDone(int request, int buttons, int result) 
			 {
				 // Closing the message dismisses this dialog through handleCancelJobMessage, which
				 // reports whether the job was cancelled.
				 handleCancelJobMessage(cancelled);
			 }
		 }); 

		 displayAlert.show(getFragmentManager(), null);
	 }
	 
	 /**
	  * Maps true to JOB_CANCELLED_OK and false to JOB_CANCELLED_ERROR, telling the listener before
	  * dismissing.
	  */
	 private void handleCancelJobMessage(boolean cancelled)
	 {
		iCardProgressDismissListener.OnProgressDismissed(cancelled?
				DISMISS_STATUS.JOB_CANCELLED_OK:DISMISS_STATUS.JOB_CANCELLED_ERROR);
 		getDialog().dismiss();
	 }

	 /**
	  * Closes any child alert or login dialog still open and clears its reference. An exception
	  * from one dismiss skips the rest and is ignored.
	  */
	 @Override
	 public void onDismiss(DialogInterface dialog) 
	 {
		super.onDismiss(dialog);
		
		try
		{
			if(cancelWarnAlert != null)
			{
				cancelWarnAlert.dismiss();
				cancelWarnAlert = null;
			}
			
			if(displayAlert != null)
			{
				displayAlert.dismiss();
				displayAlert = null;
			}
			
			if(seldalioSharedLoginDialog != null)
			{
				seldalioSharedLoginDialog.dismiss();
				seldalioSharedLoginDialog = null;
			}
		}
		catch(Exception e){}
	 }

}
