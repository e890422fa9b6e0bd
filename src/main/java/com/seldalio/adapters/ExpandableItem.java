package com.seldalio.adapters;

import com.seldalio.common.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the address search list: a header and its addresses. A shortcut group is numbered
 * (its addresses need no premise) and may carry a description or premise that the premise entry
 * asks for.
 */
public class ExpandableItem {
	public String headerText;
	public List<Address> addressList = new ArrayList<Address>();
	public boolean numbered = false;
	public String description;
	public String premise;
	public boolean isAnAddressShortcutList = false;

	public ExpandableItem(String header) {
		headerText = header;
	}

	public List<Address> getChildItems() {
		return addressList;
	}
}
