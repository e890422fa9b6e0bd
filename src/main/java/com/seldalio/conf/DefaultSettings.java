/*
 * Keeps one Settings object for the app, read lazily from the DefSettings table on the first
 * getInstance and written back by update. Callers change the object from getSettings in place and
 * then call update. load takes the first stored row; a row that fails to deserialize is logged and
 * leaves a fresh Settings in place.
 */
package com.seldalio.conf;

import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.Map;

/**
 * Singleton holding the user's default Settings, kept as the single row of the DefSettings table.
 */
public class DefaultSettings {
	private static DefaultSettings instance;

	private final DatabaseHelper dbHelper;
	private Settings settings;

	public static DefaultSettings getInstance() {
		if (instance == null) {
			instance = new DefaultSettings();
			instance.load();
		}
		return instance;
	}

	private DefaultSettings() {
		dbHelper = DatabaseHelper.getInstance();
		settings = new Settings();
	}

	public Settings getSettings() {
		return settings;
	}

	private void load() {
		Map<Integer, String> strs = dbHelper.getValues(SeldalioDefs.TABLE_DEF_SETTINGS);
		if (!strs.isEmpty()) {
			try {
				settings = (Settings) Serializer.deserialize(strs.values().iterator().next());
			} catch (Exception e) {
				LOG.e("Booker", "Error in DefaultSettings load: " + e.getMessage());
			}
		}
	}

	public void update() {
		String serStr = Serializer.serialize(settings);
		if (serStr != null) {
			// An empty table gets its first row inserted; otherwise the existing row is updated
			// rather than a second one being inserted.
			if (dbHelper.getValues(SeldalioDefs.TABLE_DEF_SETTINGS).isEmpty())
				dbHelper.insert(SeldalioDefs.TABLE_DEF_SETTINGS, SeldalioDefs.COLUMN_DEF_SETTINGS, serStr);
			else
				dbHelper.update(SeldalioDefs.TABLE_DEF_SETTINGS, SeldalioDefs.COLUMN_DEF_SETTINGS, serStr);
		}
	}
}
