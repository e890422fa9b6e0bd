package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A small entry dialog: a label, one entry field (the premise on the address search, the driver
 * notes on the booking), optionally a notes field and a "set as home" choice. OK hands the entry,
 * the notes and the two ids given to the constructor to the listener; Cancel, when shown, only
 * closes.
 */
public class SeldalioSharedEditDialog extends Dialog implements View.OnClickListener
{
	public interface EditDialogDoneListener
	{
		void OnEditDialogDone(int button, String text, String notes, int id1, int id2);
	}

	/**
	 * A listener that also takes the set-home choice; the dialog calls this six-argument method.
	 */
	public interface EditDialogDoneListener2 extends EditDialogDoneListener
	{
		void OnEditDialogDone(int button, String text, String notes, int id1, int id2, boolean selectHome);
	}

	/**
	 * OK refuses an empty entry.
	 */
	public boolean isMandatory = false;

	private final int id1, id2;
	private final EditText editText, editNotes;
	private final View notesLabel;
	private final CheckBox setHome;
	private final Button cancelButton;
	private EditDialogDoneListener listener;
	private boolean warnPremise = false;

	/**
	 * The booking's form: text is the entry, and tag the notes, which come back in the third
	 * argument when the notes field is hidden.
	 */
	public SeldalioSharedEditDialog(Context context, String label, String heading, int id, String text, String tag)
	{
		this(context, label, heading, id, 0);
		editText.setText(text);
		setNotes(tag);
	}

	/**
	 * The address search's form: child and group of the address picked come back as id1 and id2.
	 */
	public SeldalioSharedEditDialog(Context context, String label, String heading, int child, int group)
	{
		super(context);
		if (heading == null)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			setTitle(heading);
		setContentView(R.layout.edit_dialog);
		id1 = child;
		id2 = group;
		((TextView) findViewById(R.id.editDialogLabel)).setText(label);
		editText = (EditText) findViewById(R.id.editDialogText);
		editNotes = (EditText) findViewById(R.id.editDialogNotes);
		notesLabel = findViewById(R.id.editDialogNotesLabel);
		setHome = (CheckBox) findViewById(R.id.editDialogSetHome);
		cancelButton = (Button) findViewById(R.id.editDialogCancel);
		cancelButton.setOnClickListener(this);
		findViewById(R.id.editDialogOk).setOnClickListener(this);
	}

	public void setClickListener(EditDialogDoneListener listener)
	{
		this.listener = listener;
	}

	public void setHintText(String hint)
	{
		editText.setHint(hint);
	}

	public void showNotesFields(boolean show)
	{
		notesLabel.setVisibility(show ? View.VISIBLE : View.GONE);
		editNotes.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showSetHome(boolean show)
	{
		setHome.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setNegativeButton(boolean show)
	{
		cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setNotes(String notes)
	{
		editNotes.setText(notes);
	}

	/**
	 * OK refuses an entry without a letter or digit.
	 */
	public void warnIfPremiseWrong()
	{
		warnPremise = true;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.editDialogCancel)
		{
			dismiss();
			return;
		}
		String text = editText.getText().toString();
		if (isMandatory && text.trim().length() == 0)
		{
			editText.setError(getContext().getString(R.string.mandatory));
			return;
		}
		if (warnPremise && text.trim().length() > 0 && !text.matches("(?s).*[a-zA-Z0-9].*"))
		{
			editText.setError(getContext().getString(R.string.invalid_address));
			return;
		}
		dismiss();
		String notes = editNotes.getText().toString();
		if (listener instanceof EditDialogDoneListener2)
			((EditDialogDoneListener2) listener).OnEditDialogDone(DialogInterface.BUTTON_POSITIVE, text, notes, id1, id2, setHome.isChecked());
		else if (listener != null)
			listener.OnEditDialogDone(DialogInterface.BUTTON_POSITIVE, text, notes, id1, id2);
	}
}
