package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import java.util.Map;

/**
 * The launcher and home: the drawer of the other screens and the section that SET_FRAG names
 * (SeldalioDefs.FRAG_POS_*): home, where a booking starts, and the bookings. SET_FRAG 6, sent
 * after "press back again to exit", closes the app.
 */
public class SeldalioSharedActivity extends FragmentActivity implements View.OnClickListener
{
	static final int REQ_BOOK = 1;
	static final int SET_FRAG_EXIT = 6;

	private DrawerLayout drawerLayout;
	private LinearLayout drawerContainer;
	private LinearLayout section;
	private SeldalioSharedSaveCancelView titleBar;
	private String[] titles;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().getIntExtra("SET_FRAG", 0) == SET_FRAG_EXIT)
		{
			finish();
			return;
		}
		setContentView(R.layout.home);
		titles = new String[] {getString(R.string.home), getString(R.string.bookings), getString(R.string.fav_address), getString(R.string.settings), getString(R.string.about)};
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerContainer = (LinearLayout) findViewById(R.id.drawer_container);
		section = (LinearLayout) findViewById(R.id.linLayoutHomeSection);
		titleBar = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelHome);
		titleBar.SetClickListener(this);
		titleBar.DisplayBackWithHomeIcon(true);
		String name = UserInfo.getInstance().getUser().name;
		((TextView) findViewById(R.id.drawer_title)).setText(name.length() == 0 ? getString(R.string.welcome) : name);

		ListView drawerList = (ListView) findViewById(R.id.listview_drawer);
		drawerList.setAdapter(new MenuListAdapter(this, titles));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				drawerLayout.closeDrawer(drawerContainer);
				showSection(position);
			}
		});
		showSection(getIntent().getIntExtra("SET_FRAG", SeldalioDefs.FRAG_POS_HOME));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		int frag = data == null ? -1 : data.getIntExtra("SET_FRAG", -1);
		if (frag == SET_FRAG_EXIT)
			finish();
		else if (frag >= 0)
			showSection(frag);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.imageButtonBack)
		{
			if (drawerLayout.isDrawerOpen(drawerContainer))
				drawerLayout.closeDrawer(drawerContainer);
			else
				drawerLayout.openDrawer(drawerContainer);
		}
		else if (v.getId() == R.id.buttonMakeBooking)
		{
			SeldalioSharedApplication.getInstance().setCurrentJob(new Job());
			Intent intent = new Intent(this, SeldalioSharedBookJobActivity.class);
			intent.putExtra("QUICK_BOOKING", true);
			intent.putExtra("SHOW_HOME_FOR_BACK", true);
			startActivityForResult(intent, REQ_BOOK);
		}
	}

	private void showSection(int position)
	{
		if (position < 0 || position >= titles.length)
			position = SeldalioDefs.FRAG_POS_HOME;
		titleBar.SetSubTitle(titles[position]);
		section.removeAllViews();
		if (position == SeldalioDefs.FRAG_POS_PREV_BOOKINGS)
			showBookings();
		else if (position == SeldalioDefs.FRAG_POS_HOME)
		{
			Button book = new Button(this);
			book.setId(R.id.buttonMakeBooking);
			book.setText(R.string.make_a_booking);
			book.setOnClickListener(this);
			section.addView(book);
		}
	}

	/**
	 * The kept bookings, newest first; the one that VIEW_JOB_DONE names is marked.
	 */
	private void showBookings()
	{
		int newJob = getIntent().getIntExtra("VIEW_JOB_DONE", -1);
		String[] states = getResources().getStringArray(R.array.job_status);
		for (Map.Entry<Integer, Job> entry : JobBookings.getInstance().getBookings().entrySet())
		{
			Job job = entry.getValue();
			TextView row = new TextView(this);
			row.setPadding(0, 16, 0, 16);
			String time = job.getFormattedPickupTime(this);
			int status = job.jobStatus.status;
			row.setText(job.pickup.toString() + "\n" + getString(R.string.to) + " " + job.dropoff.toString() + "\n"
					+ (time.length() == 0 ? job.bookedTime : time) + "   " + job.getFormattedPrice(this) + "   "
					+ (status >= 0 && status < states.length ? states[status] : ""));
			boolean marked = job.jobid == newJob;
			row.setTextColor(getResources().getColor(marked ? R.color.SeldalioPrimaryColor : R.color.SeldalioSecondaryColor));
			if (marked)
				row.setBackgroundColor(getResources().getColor(R.color.SeldalioSecondaryColor));
			section.addView(row);
		}
	}
}
