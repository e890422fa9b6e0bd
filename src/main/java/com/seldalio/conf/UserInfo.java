/*
 * Single instance holding the current User, backed by the UserInfo table. getInstance creates it
 * with an empty User, and callers must call load to read the stored record into it. update
 * serializes the user and inserts a row when the table is empty, or otherwise updates the stored
 * column.
 */
package com.seldalio.conf;

import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.Serializer;

import java.util.Iterator;
import java.util.Map;

public class UserInfo 
{
	private static UserInfo instance;
	
	private final DatabaseHelper dbHelper;
	private User user = null;
	
	public static UserInfo getInstance()
	{
		if (instance == null)
		{
			// Unlike FavAddress, nothing is loaded here, so getUser returns an empty User until
			// load runs.
			instance = new UserInfo();			
		}
		
		return instance;
	}
	
	private UserInfo()
	{
		dbHelper = DatabaseHelper.getInstance();
		user = new User();
	}
	
	public User getUser()
	{
		return user;
	}
	
	public void load()
	{
		Map<Integer, String> strs = dbHelper.getValues(SeldalioDefs.TABLE_USER_INFO);
		
		Iterator<Integer> it = strs.keySet().iterator();
		// Only the first key the iterator yields is read, and any other rows are ignored; if
		// deserialization fails, user keeps its previous value.
		if (it.hasNext())
		{
			String str = strs.get(it.next());
			
			try 
			{
				user = (User) Serializer.deserialize(str);			
			} 
			catch (Exception e) 
			{				
				e.printStackTrace();
			}
		}		
	}
	
	public void update()
	{
		String serStr = Serializer.serialize(user);
		
		if (serStr != null)
		{
			Map<Integer, String> strs = dbHelper.getValues(SeldalioDefs.TABLE_USER_INFO);
			// The table is read on every call to choose between insert and update, so the first
			// save creates the row.
			if (strs.isEmpty())
			{
				dbHelper.insert(SeldalioDefs.TABLE_USER_INFO, SeldalioDefs.COLUMN_USER_INFO, serStr);
			}
			else
			{
				dbHelper.update(SeldalioDefs.TABLE_USER_INFO, SeldalioDefs.COLUMN_USER_INFO, serStr);
			}
		}		
	}
}
