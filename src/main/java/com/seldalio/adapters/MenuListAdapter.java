package com.seldalio.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The drawer's items (home, bookings, favourites, settings, about); the position clicked is the
 * home screen's fragment.
 */
public class MenuListAdapter extends ArrayAdapter<String> {
	public MenuListAdapter(Context context, String[] titles) {
		super(context, android.R.layout.simple_list_item_1, titles);
	}
}
