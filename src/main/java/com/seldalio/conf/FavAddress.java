/*
 * Keeps an ordered in-memory copy of the favourite addresses stored in the FavAddress database
 * table, keyed by the row id the database returns. getInstance builds the single instance and
 * fills the map once from the stored serialized strings. insert and update write to the database
 * first and change the map only when that write succeeds; delete removes the entry from both the
 * map and the table. homeAddId tracks which entry is flagged as home, with -1 meaning none.
 */
package com.seldalio.conf;

import com.seldalio.common.Address;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.LinkedHashMap;
import java.util.Map;

public class FavAddress 
{
	private static FavAddress instance;
	
	private final DatabaseHelper dbHelper;
	private Map<Integer, Address> faveAddress = null;
	private Map<Integer, String> faStrings = null;
	/**
	 * -1 means no favourite is marked as home; if several loaded entries carry the flag, the last
	 * one iterated wins.
	 */
	private int homeAddId = -1;
		
	public static FavAddress getInstance()
	{
		if (instance == null)
		{
			instance = new FavAddress();
			// load runs only when the instance is first created, so later table changes made
			// outside this class are not picked up.
			instance.load();
		}
		
		return instance;
	}
		
	private FavAddress()
	{
		dbHelper = DatabaseHelper.getInstance();
		faveAddress = new LinkedHashMap<Integer, Address>();
	}
	
	/**
	 * Removes the entry from the map and the table without checking that it exists; deleting the
	 * home entry resets homeAddId so getHomeAddressId never returns a removed id.
	 */
	public void delete(int id)
	{
		faveAddress.remove(id);
		dbHelper.delete(SeldalioDefs.TABLE_FAV_ADDRESS, id);
		if(id == homeAddId)
			homeAddId = -1;
	}
	
	/**
	 * Returns the live map rather than a copy; insert swaps in a new map object, so a reference
	 * held from an earlier call does not see later inserts.
	 */
	public Map<Integer, Address> getFavAddress()
	{
		return faveAddress;
	}
	
	public int getFavAddressCount()
	{
		return faveAddress.size();
	}
	
	public int getHomeAddressId()
	{
		return homeAddId;
	}	
	
	/**
	 * A null serialization or a -1 id from the database leaves the map and homeAddId unchanged.
	 */
	public void insert(Address add)
	{
		String raw = Serializer.serialize(add);

		if (raw != null)
		{			
			int id = dbHelper.insert(SeldalioDefs.TABLE_FAV_ADDRESS,
					SeldalioDefs.COLUMN_FAV_ADDRESS, raw);

			if (id != -1) 
			{
				// new entry goes first, ahead of the existing ones
				LinkedHashMap<Integer, Address> temp = new LinkedHashMap<Integer, Address>();
	            temp.put(id, add);
	            temp.putAll(faveAddress);

	            faveAddress = temp;
	            
	            if(add.isHome)
	            	homeAddId = id;
			}
		}	
	}
	
	public boolean isMaxLimitReached()
	{
		// With the limit of 50, this turns true once the 50th entry exists; insert does not
		// consult it.
		return (faveAddress.size() >= SeldalioDefs.FAV_ADDRESS_MAX_LIMIT);		
	}
	
	public void update(Address add, int addId)
	{
		String raw = Serializer.serialize(add);
		if (raw != null)
		{			
			int rowsAffected = dbHelper.updateRow(SeldalioDefs.TABLE_FAV_ADDRESS, addId, SeldalioDefs.COLUMN_FAV_ADDRESS, raw);

			// put on an existing key keeps that key's position, so an edited favourite stays where
			// it was; clearing the flag on the current home entry resets homeAddId to -1.
			if(rowsAffected > 0)
			{
				
				faveAddress.put(addId, add);
				if(add.isHome)
					homeAddId = addId;
				else if(homeAddId == addId)
					homeAddId = -1;
			}
		}
	}
	
	private void load()
	{
		 faStrings = dbHelper.getValues(SeldalioDefs.TABLE_FAV_ADDRESS);
		
		 faveAddress.clear();
		 for(Map.Entry<Integer, String> entry : faStrings.entrySet())
		 {
			 Integer id = entry.getKey();
			 String raw = entry.getValue();
			 
			// Null strings are skipped, and entries that fail to deserialize are logged and
			// dropped, so the map can hold fewer entries than the table.
			if (raw != null)
			{
				try {
					Address add = (Address) Serializer.deserialize(raw);
					faveAddress.put(id, add);
					if(add.isHome)
		            	homeAddId = id;
					
				} catch (Exception e)
				{
					LOG.e("Booker","Error in FavAdd load: " + e.getMessage());
				}
				
			}			 
		 }	
	}
}
