/*
 * Shows the vehicle types passed in VEH_TYPES through SeldalioSharedVehTypeExAdapter, with the
 * SEL_VT value marked. A tapped row returns RESULT_OK with that type and its index. The title
 * bar's back button and the hardware back key both go through onBackPressed, which returns
 * RESULT_CANCELED with the type the screen was opened with. This lets the caller read SEL_VT in
 * either case.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;

import java.util.ArrayList;

/**
 * The vehicle types (VEH_TYPES) with the current one (SEL_VT) marked. A pick ends with SEL_VT and
 * VT_POSITION; back ends with SEL_VT unchanged.
 */
public class SeldalioSharedVehTypeActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * The SEL_VT extra as received; it is null when the extra is absent, and it is returned
	 * unchanged on back.
	 */
	private String selected;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehtype);
		selected = getIntent().getStringExtra("SEL_VT");
		// The same list backs the adapter and the lookup in onItemClick, so a row's position is
		// its index in types.
		final ArrayList<String> types = getIntent().getStringArrayListExtra("VEH_TYPES");
		SeldalioSharedSaveCancelView title = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelVehType);
		title.SetSubTitle(getString(R.string.vehicle_type));
		title.SetClickListener(this);

		SeldalioSharedVehTypeExAdapter adapter = new SeldalioSharedVehTypeExAdapter(this, types);
		adapter.setSelectedVehicleType(selected);
		ListView list = (ListView) findViewById(R.id.listViewVehTypes);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent data = new Intent();
				data.putExtra("SEL_VT", types.get(position));
				data.putExtra("VT_POSITION", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// The title bar's back button takes the same path as the back key.
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called; finish after setResult ends the screen with the
		// cancel result and the original type attached.
		Intent data = new Intent();
		data.putExtra("SEL_VT", selected);
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
