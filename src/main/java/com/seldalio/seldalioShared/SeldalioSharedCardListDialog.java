/*
 * Lists the stored cards from DefaultSettings, read each time the dialog is created, as single
 * choices. Position i is cards.get(i), and the optional last item is the new card. Picking an item
 * closes the dialog and hands the card, or null for the new card, to the listener. The constructor
 * arguments live only in fields.
 */
package com.seldalio.seldalioShared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;

import java.util.List;

/**
 * The stored cards of the default settings to pick from, the given card checked, and unless
 * hidden a "new card" choice, which answers null. With showDefault the default card says so.
 */
public class SeldalioSharedCardListDialog extends DialogFragment
{
	public interface CardListSelectListener
	{
		void OnCardSelected(CreditCard card);
	}

	private final CardListSelectListener listener;
	private final boolean showDefault;
	private final CreditCard current;
	private boolean newCardOption = true;
	private String dlgTitle = null;

	public SeldalioSharedCardListDialog(CardListSelectListener listener, boolean showDefault, CreditCard current)
	{
		this.listener = listener;
		this.showDefault = showDefault;
		this.current = current;
	}

	public void hideNewCardOption()
	{
		newCardOption = false;
	}

	public void setDlgTitle(String title)
	{
		dlgTitle = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final List<CreditCard> cards = DefaultSettings.getInstance().getSettings().initCards();
		// There is one extra slot when the new-card choice is shown; two cards give three items,
		// with "new card" at index 2.
		String[] items = new String[cards.size() + (newCardOption ? 1 : 0)];
		int checked = -1;
		for (int i = 0; i < cards.size(); i++)
		{
			CreditCard card = cards.get(i);
			items[i] = card.getDisplayString(true);
			if (showDefault && card.isDefault)
				items[i] += "  " + getString(R.string.default_card);
			// A current card with an empty pan checks nothing. If several cards match, the last
			// one is checked.
			if (current != null && current.pan.length() > 0 && card.isPanEquals(current.pan))
				checked = i;
		}
		if (newCardOption)
		{
			items[cards.size()] = getString(R.string.new_card);
			// When no card matches, the new-card item is checked. Without that item checked stays
			// -1, so nothing is selected.
			if (checked < 0)
				checked = cards.size();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SeldalioAppCompat_AlertDialog));
		builder.setTitle(dlgTitle != null ? dlgTitle : getString(R.string.card_list));
		builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismiss();
				// An index past the cards is the new-card item and gives null.
				listener.OnCardSelected(which < cards.size() ? cards.get(which) : null);
			}
		});
		// Cancel only closes the dialog, and the listener is not called.
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
}
