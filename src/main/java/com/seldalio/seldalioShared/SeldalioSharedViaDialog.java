/*
 * Lists the job's vias, one inflated row each, and changes job.vias in place, so the owner sees
 * every move and removal. Each clickable view in a row carries its via index as a tag. onClick
 * routes by view id: moves and removals redraw the rows, while editing and adding go to search.
 * search starts the search activity from the owning activity, so its result arrives in the owner's
 * onActivityResult under requestCode, after this dialog has closed.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.job.Job;

/**
 * The job's vias: each can be moved up or down, removed, or tapped to edit; Add opens the search
 * screen for a new one. Editing and adding open the search screen for the owner's request code
 * (VIA_INDEX, -1 to add, VIA_ADDRESS, VIA_TOTAL_COUNT, QUICK_BOOKING) and close the dialog.
 */
public class SeldalioSharedViaDialog extends Dialog implements View.OnClickListener
{
	private final Activity owner;
	private final Job job;
	private final int requestCode;
	/**
	 * The container that showVias empties and refills.
	 */
	private LinearLayout rows;

	public SeldalioSharedViaDialog(Activity owner, int style, Job job, int requestCode)
	{
		super(owner, style);
		this.owner = owner;
		this.job = job;
		this.requestCode = requestCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.via_dialog);
		rows = (LinearLayout) findViewById(R.id.linLayoutVias);
		findViewById(R.id.buttonViaAdd).setOnClickListener(this);
		findViewById(R.id.buttonViaDone).setOnClickListener(this);
		showVias();
	}

	private void showVias()
	{
		// Clearing first leaves exactly one row per via, so the tags match the current order.
		rows.removeAllViews();
		for (int i = 0; i < job.vias.getCount(); i++)
		{
			// Inflating with the parent but attachToRoot false gives the row its layout params;
			// addView below then attaches it.
			View row = getLayoutInflater().inflate(R.layout.via_row, rows, false);
			((TextView) row.findViewById(R.id.textViewViaAddress)).setText(job.vias.getAddress(i).toString());
			for (int id : new int[] {R.id.textViewViaAddress, R.id.buttonViaUp, R.id.buttonViaDown, R.id.buttonViaRemove})
			{
				// The tag is the index at build time, which goes stale after any change; that is
				// why every change redraws the rows.
				row.findViewById(id).setTag(i);
				row.findViewById(id).setOnClickListener(this);
			}
			rows.addView(row);
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.buttonViaDone)
			dismiss();
		else if (id == R.id.buttonViaAdd)
			search(-1);
		else if (id == R.id.textViewViaAddress)
			search((Integer) v.getTag());
		else
		{
			// Only the Up, Down and Remove buttons reach here, and each carries an Integer tag.
			int index = (Integer) v.getTag();
			if (id == R.id.buttonViaUp)
				job.vias.up(index);
			else if (id == R.id.buttonViaDown)
				job.vias.down(index);
			else
				job.vias.removeVia(index);
			// Redrawing re-tags the rows; for example, after moving via 2 up, the row now at index
			// 1 carries tag 1.
			showVias();
		}
	}

	/**
	 * An index of -1 means add: no VIA_ADDRESS extra is sent.
	 */
	private void search(int index)
	{
		Intent search = new Intent(owner, SeldalioSharedQuickSearchActivity.class);
		search.putExtra("REQ_CODE", requestCode);
		search.putExtra("VIA_INDEX", index);
		if (index >= 0)
			search.putExtra("VIA_ADDRESS", job.vias.getAddress(index));
		// The count before the change, so with two vias an add is sent with VIA_INDEX -1 and
		// VIA_TOTAL_COUNT 2.
		search.putExtra("VIA_TOTAL_COUNT", job.vias.getCount());
		search.putExtra("SELECTED_VEH_TYPE", job.vehicleType);
		search.putExtra("QUICK_BOOKING", true);
		// Started from the owner rather than the dialog, so the result comes back to the owner
		// with requestCode.
		owner.startActivityForResult(search, requestCode);
		dismiss();
	}
}
