package com.seldalio.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The company's address shortcut file: groups of addresses under a shared premise.
 */
public class AddressShortcut {
	public List<_group> group = new ArrayList<_group>();

	public class _group {
		public String name;
		public String description;
		public String premise;
		public List<Address> shortcut = new ArrayList<Address>();
	}
}
