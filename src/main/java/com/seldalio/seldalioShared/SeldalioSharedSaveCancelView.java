package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The screens' title bar: a back button (id imageButtonBack, which the screens' onClick tests)
 * and a subtitle.
 */
public class SeldalioSharedSaveCancelView extends LinearLayout
{
	private final ImageButton imageButtonBack;
	private final TextView textViewSubTitle;

	public SeldalioSharedSaveCancelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
		LayoutInflater.from(context).inflate(R.layout.save_cancel_view, this, true);
		imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
		textViewSubTitle = (TextView) findViewById(R.id.textViewSubTitle);
	}

	public void SetSubTitle(String title)
	{
		textViewSubTitle.setText(title);
	}

	public void SetClickListener(OnClickListener listener)
	{
		imageButtonBack.setOnClickListener(listener);
	}

	/**
	 * The home icon (the drawer opens from it) instead of the back arrow.
	 */
	public void DisplayBackWithHomeIcon(boolean home)
	{
		imageButtonBack.setImageResource(home ? R.drawable.title_home : R.drawable.title_back);
	}

	/**
	 * The icon that closes the open drawer.
	 */
	public void DisplayBackWithExitIcon()
	{
		imageButtonBack.setImageResource(R.drawable.title_exit);
	}
}
