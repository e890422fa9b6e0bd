/*
 * Lists vehicle type names in veh_type_row rows and checks the row that matches the selection,
 * ignoring case; with nothing selected, the first type counts as the choice.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.seldalio.seldalioShared.R;

import java.util.List;

/**
 * The vehicle type list of the address search, the selected type checked (the first type while
 * none is selected).
 */
public class SeldalioSharedVehTypeExAdapter extends ArrayAdapter<String> {
	private String selected;

	public SeldalioSharedVehTypeExAdapter(Context context, List<String> vehicleTypes) {
		super(context, R.layout.veh_type_row, vehicleTypes);
	}

	public void setSelectedVehicleType(String vehicleType) {
		selected = vehicleType;
		notifyDataSetChanged();
	}

	public String getSelectedVehicleType() {
		// Null only when nothing is selected and the list is empty; otherwise an unset selection
		// falls back to the first item, so the list "Saloon", "Estate" reports "Saloon".
		return selected != null || getCount() == 0 ? selected : getItem(0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
		view.setChecked(getItem(position).equalsIgnoreCase(getSelectedVehicleType()));
		return view;
	}
}
