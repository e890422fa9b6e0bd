package com.seldalio.seldalioShared;

import android.content.Context;
import android.os.Handler;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.ShowFree;

/**
 * The free-vehicle feed of the address search: sends showfree for a centre and radius at once and
 * then every TICK_MILLISECS with the latest ones (the listener is told of each tick first, so it can
 * update them), and hands each reply to the listener while the feed runs.
 */
public class SeldalioSharedFreeVehicles implements AsyncTaskCompleteListener
{
	public interface IFreeVehiclesListener
	{
		void OnFreeVehicleList(ShowFree.FreeVehicleResponse r);
		void OnFreeVehicleTick(boolean tick);
	}

	static final int TICK_MILLISECS = 10000;

	private final Context context;
	private final IFreeVehiclesListener listener;
	private final Handler handler = new Handler();
	private double latitude, longitude;
	private int radius;
	private boolean running = false;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			listener.OnFreeVehicleTick(true);
			send();
			handler.postDelayed(this, TICK_MILLISECS);
		}
	};

	public SeldalioSharedFreeVehicles(Context context, IFreeVehiclesListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	public void start(double lat, double lng, int radius)
	{
		updateParams(lat, lng, radius);
		running = true;
		send();
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, TICK_MILLISECS);
	}

	public void updateParams(double lat, double lng, int radius)
	{
		latitude = lat;
		longitude = lng;
		this.radius = radius;
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}

	public boolean isRunning()
	{
		return running;
	}

	private void send()
	{
		ShowFree showFree = new ShowFree();
		showFree.req.latitude = latitude;
		showFree.req.longitude = longitude;
		showFree.req.radius = radius;
		new JsonReqRespHandler(this).sendJSON(context, showFree, false, null);
	}

	/**
	 * A reply that comes after stop, or is not a vehicle list, is dropped.
	 */
	@Override
	public void onTaskComplete(String result)
	{
		Object resp = new ShowFree().response(result);
		LOG.i("BOOKER", "free vehicles running " + running + " reply " + result);
		if (running && resp instanceof ShowFree.FreeVehicleResponse)
			listener.OnFreeVehicleList((ShowFree.FreeVehicleResponse) resp);
	}
}
