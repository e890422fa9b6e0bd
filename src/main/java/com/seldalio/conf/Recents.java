/*
 * Keeps a most-recent-first list of addresses in a static list and persists it with Gson as one
 * JSON string in a private shared-preferences file. getInstance creates the object and calls load
 * once; load falls back to an empty list when the stored value is missing, empty or unreadable.
 * add and clear change the list and then write it back through save. New addresses go to index 0,
 * duplicates found by isEqualTo are ignored, and the last entry is dropped once the list reaches
 * maxRecents.
 */
package com.seldalio.conf;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.LOG;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Recents implements Serializable
{
	private static final long serialVersionUID = -5091913534713375511L;
	/**
	 * Static, so every instance shares one list, and each load call replaces it.
	 */
	static ArrayList<Address>recentList;
	/**
	 * setMax changes only the bound that add checks; entries already in the list are not trimmed.
	 */
	int maxRecents = 20;
	static final String RECENT_FILE = "sb3_rec";
	static final String RECENTS = "recents";
	
	private static Recents instance;
	
	public static Recents getInstance()
	{
		if (instance == null)
		{
			instance = new Recents();
			load();
		}
		return instance;		
	}	
	
	public static void load()
	{
		try 
		{
	        SharedPreferences preferences = SeldalioSharedApplication.getInstance().getSharedPreferences(RECENT_FILE, Context.MODE_PRIVATE);
	        String json = preferences.getString(RECENTS, "");
	        
	        Gson gson = new Gson();
	        Type type = new TypeToken<ArrayList<Address>>(){}.getType();
	        // Gson returns null for the empty default string, and that case is handled just below.
	        recentList =  gson.fromJson(json, type);
	    } catch (Exception ex) {
	    
	    }
	    if (recentList == null) {
	    	recentList =  new ArrayList<Address>();
	    }
	}
	
	public void clear() {
		recentList =  new ArrayList<Address>();
		save();
	}
	
	public List<Address> getRecents() {
		return recentList;
	}
	
	public void setMax(int max) {
		maxRecents = max;
	}

	private void save() {
		String recsString;
	        Gson gson = new Gson();
	        recsString = gson.toJson(recentList);
	        SharedPreferences preferences = SeldalioSharedApplication.getInstance().getSharedPreferences(RECENT_FILE, Context.MODE_PRIVATE);
	        // commit writes synchronously before it returns.
	        preferences.edit().putString(RECENTS, recsString).commit();
	}
	
	/**
	 * An address already present keeps its current position and is not moved to the front; an
	 * exception is logged, and the address is then not saved.
	 */
	public void add(Address add) {
		try
		{
			boolean addressExists = false;
			
			if (recentList != null) {
				for(Address address : recentList)
				{
	 				if(address.isEqualTo(add))
					{
						addressExists = true;
						break;
					}
				}
			}
			
			if (!addressExists) {
				// With maxRecents 20 and 20 entries, the last one is removed before the new one is
				// inserted, so the size stays at 20; only one entry is removed per add.
				if (recentList.size() >= maxRecents) {
					// drop the oldest entry to make room for the newest
					recentList.remove(recentList.size() - 1);
					recentList.add(0, add);
				} else {
					recentList.add(0, add);
				}
				save();
			}
		}
		catch(Exception e)
		{
			LOG.i("BOOKER", "Error in add recent address");
		}
		
	}
}
