/*
 * Builds one EditText for each reference of the application's current job, with the reference name
 * and a mandatory marker as its hint and the stored value as its text. The fields list is filled
 * in the same order as job.references, and onClick relies on that to write each trimmed value back
 * by index. OK sets RESULT_OK before finishing; any other click handled here, such as the title
 * bar's, closes without saving.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.View;

import com.seldalio.common.References;
import com.seldalio.job.Job;

import java.util.ArrayList;
import java.util.List;

/**
 * The current job's account references, one editable field each; OK writes the values back to the
 * job.
 */
public class SeldalioSharedAccRefActivity extends FragmentActivity implements View.OnClickListener
{
	private final List<EditText> fields = new ArrayList<EditText>();
	private Job job;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accref);
		SeldalioSharedSaveCancelView title = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelAccRef);
		title.SetSubTitle(getString(R.string.acc_refs));
		title.SetClickListener(this);
		findViewById(R.id.buttonAccRefOk).setOnClickListener(this);

		job = SeldalioSharedApplication.getInstance().currentJob();
		LinearLayout list = (LinearLayout) findViewById(R.id.linLayoutAccRefList);
		// An account without references shows none.
		if (job.references != null)
			for (References ref : job.references)
			{
				EditText field = new EditText(this);
				field.setHint(ref.reference + (ref.mandatory ? " (" + getString(R.string.mandatory) + ")" : ""));
				field.setText(ref.refValue);
				list.addView(field);
				fields.add(field);
			}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonAccRefOk)
		{
			for (int i = 0; i < fields.size(); i++)
				job.references.get(i).refValue = fields.get(i).getText().toString().trim();
			setResult(RESULT_OK);
		}
		finish();
	}
}
