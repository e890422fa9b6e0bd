/*
 * Shows ExpandableItem groups in an expandable list, each header followed by its child count and
 * each child as its Address's toString text. The constructor passes the list to setData, which
 * puts an empty list in place of null, so the count and lookup methods never see a null list. The
 * list is kept as given, so callers that change it must call notifyDataSetChanged. Ids are
 * positions and not stable, so the list redraws fully on every change.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.seldalio.common.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The address search list: one group per ExpandableItem (Nearby, search results, favourites,
 * recents, shortcut groups), its addresses as children. The list given is used as it is, so
 * changes the screen makes to it show after notifyDataSetChanged.
 */
public class SeldalioSharedQuickSearchAddressAdapter extends BaseExpandableListAdapter {
	private final LayoutInflater inflater;
	private List<ExpandableItem> groups;

	public SeldalioSharedQuickSearchAddressAdapter(Context context, List<ExpandableItem> groups) {
		inflater = LayoutInflater.from(context);
		setData(groups);
	}

	/**
	 * New groups; null empties the list.
	 */
	public void setData(List<ExpandableItem> groups) {
		this.groups = groups == null ? new ArrayList<ExpandableItem>() : groups;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose addressList is null counts as having no children, so its header reads like
		// "Nearby (0)".
		List<Address> list = groups.get(groupPosition).getChildItems();
		return list == null ? 0 : list.size();
	}

	@Override
	public ExpandableItem getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Address getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so a child id repeats across groups; hasStableIds returning
		// false tells the list not to rely on them.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses the view the list hands back or inflates the platform's expandable-item row; both
		// are single TextViews, which the cast depends on.
		TextView tv = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
		// A group headed "Recent" with three addresses reads "Recent (3)".
		tv.setText(getGroup(groupPosition).headerText + " (" + getChildrenCount(groupPosition) + ")");
		return tv;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView tv = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		// toString puts the premise in front unless the text already starts with it, so premise
		// "12" and address "High St" show "12 High St".
		tv.setText(getChild(groupPosition, childPosition).toString());
		return tv;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
