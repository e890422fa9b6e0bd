package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * The buddy to text about the journey: a name, a phone number (typed or picked from the contacts,
 * whose result the owner activity puts into buddyName and phoneNumberField) and the texts on
 * arrival and on completion that the server allows. OK sets confirmed.
 */
public class SeldalioSharedBuddyFragment extends Dialog implements View.OnClickListener
{
	/**
	 * The request code of the contact picker; the owner activity handles its result.
	 */
	public static final int REQ_CONTACT_PHONE = 33;

	public boolean buddyArriveText = false;
	public boolean buddyCompleteText = false;
	public String phoneNumberString;
	public String buddyNameString;
	public boolean confirmed = false;
	public EditText buddyName;
	public EditText phoneNumberField;

	private CheckBox checkArrive, checkComplete;
	private final Activity owner;

	public SeldalioSharedBuddyFragment(Context context, int style, FragmentManager fm)
	{
		super(context, style);
		owner = (Activity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddy_dialog);
		buddyName = (EditText) findViewById(R.id.editBuddyName);
		phoneNumberField = (EditText) findViewById(R.id.editBuddyPhone);
		checkArrive = (CheckBox) findViewById(R.id.checkBoxBuddyArrive);
		checkComplete = (CheckBox) findViewById(R.id.checkBoxBuddyComplete);
		buddyName.setText(buddyNameString);
		phoneNumberField.setText(phoneNumberString);
		checkArrive.setChecked(buddyArriveText);
		checkComplete.setChecked(buddyCompleteText);
		checkArrive.setVisibility(SeldalioSharedApplication.getInstance().buddyArriveText() ? View.VISIBLE : View.GONE);
		checkComplete.setVisibility(SeldalioSharedApplication.getInstance().buddyCompleteText() ? View.VISIBLE : View.GONE);
		findViewById(R.id.buttonBuddyContact).setOnClickListener(this);
		findViewById(R.id.buttonBuddyOk).setOnClickListener(this);
		findViewById(R.id.buttonBuddyCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonBuddyContact)
		{
			Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			owner.startActivityForResult(pick, REQ_CONTACT_PHONE);
			return;
		}
		if (v.getId() == R.id.buttonBuddyOk)
		{
			buddyArriveText = checkArrive.isChecked();
			buddyCompleteText = checkComplete.isChecked();
			confirmed = true;
		}
		dismiss();
	}
}
