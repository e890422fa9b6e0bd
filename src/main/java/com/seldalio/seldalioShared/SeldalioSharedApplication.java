package com.seldalio.seldalioShared;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.seldalio.common.References;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Hello;

import java.util.List;
import java.util.UUID;

/**
 * The app's Application: creates the singletons, loads the user and the default settings, and
 * keeps the server's hello reply that the capability getters read.
 */
public class SeldalioSharedApplication extends Application
{
	public enum HOST_VERIFIER { BROWSER_COMPAT, STRICT }

	private static final String DEVICE_ID = "device_id";

	private static SeldalioSharedApplication instance;

	private Hello.HelloResponse helloResp;
	private Job currentJob = null;
	private List<References> accRefs = null;

	public static SeldalioSharedApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		helloResp = new Hello().resp;
		UserInfo.getInstance().load();
		DefaultSettings.getInstance();
		FavAddress.getInstance();
		Recents.getInstance();
		JobBookings.getInstance();
	}

	public String packageName()
	{
		return getPackageName();
	}

	public String versionName()
	{
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * A random id made on first use and kept in the global preferences.
	 */
	public String getDeviceId_2()
	{
		SharedPreferences prefs = getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(DEVICE_ID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_ID, id).commit();
			LOG.i("BOOKER", "new device id " + id);
		}
		return id;
	}

	public HOST_VERIFIER getSSLHostVerifier()
	{
		return HOST_VERIFIER.BROWSER_COMPAT;
	}

	public Job currentJob()
	{
		return currentJob;
	}

	public void setCurrentJob(Job job)
	{
		currentJob = job;
	}

	/**
	 * Keeps the account's references for new jobs and puts them on the current one.
	 */
	public void setAccRefs(List<References> refs)
	{
		accRefs = refs;
		if (currentJob != null && refs != null)
			currentJob.references = refs;
	}

	public List<References> getAccRefs()
	{
		return accRefs;
	}

	public boolean isCard3dSupported()
	{
		return helloResp.card3d;
	}

	public int activeJobLimit()
	{
		return helloResp.activeJobLimit;
	}
}
