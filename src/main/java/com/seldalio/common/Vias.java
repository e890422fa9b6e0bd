/*
 * Keeps an ordered list of Address stops where index 0 is the pickup and the last entry is the
 * drop-off, so a one-entry list uses the same address for both. The reordering methods swap two
 * stops and then remove whichever one now sits at the first index if it is not valid.
 */
package com.seldalio.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Vias implements Serializable {
	private static final long serialVersionUID = -7214898657406562010L;
	ArrayList<Address> _vias;
	
	public Vias() {
		super();
		_vias = new ArrayList<Address>();
	}

	/**
	 * Copies the list but shares the Address objects with other.
	 */
	public Vias(Vias other) {
		this();
		_vias.addAll(other._vias);
	}
	public int getCount() {
		return _vias.size();
	}

	public void reverse() {
		Collections.reverse(_vias);
	}

	public void setPickup(Address add) {
		// Throws on an empty list, as setDropOff does.
		_vias.set(0, add);
	}

	public void clearPickup() {
		setPickup(new Address());
	}

	public void setDropOff(Address add) {
		_vias.set(_vias.size() - 1, add);
	}

	public void clearDropOff() {
		setDropOff(new Address());
	}

	public void addVia(Address add) {
		// add to the end of the list
		int size = _vias.size();
		_vias.add(size, add);
	}
	
	public void setVia(int index, Address add) {
		_vias.set(index, add);
	}
	
	public void removeVia(int index) {
		_vias.remove(index);
	}

	public void swap(int index1, int index2) {
		Collections.swap(_vias, index1, index2);
		if (!_vias.get(index1).isValid())
			removeVia(index1);
	}

	public void up(int index) {
		if (index <= 0 || index > (_vias.size()-1)) return;
		// For up(2) on [A,B,C] the list becomes [A,C,B], and B is then removed if it is not valid.
		Collections.swap(_vias, index, index-1);
		if (!_vias.get(index).isValid())
			removeVia(index);
	}

	public void down(int index) {
		if (index < 0 || index >= (_vias.size()-1)) return;
	    Collections.swap(_vias, index, index+1);
		if (!_vias.get(index).isValid())
			removeVia(index);
	}
	
	public Address getAddress(int index) {		
		return (_vias.size() > 0 ? _vias.get(index) : null);
	}

	public Address getPickup() {
		return getAddress(0);
	}

	public Address getDropOff() {
		return getAddress(_vias.size() - 1);
	}
}
