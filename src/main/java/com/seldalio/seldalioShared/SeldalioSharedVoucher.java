/*
 * Keeps the vouchers as a Gson JSON list in private SharedPreferences. onCreate loads them into
 * the vouchers field, and every add or removal rewrites the whole list through saveVouchers, which
 * also redraws the rows. A row's position is its index in vouchers. onItemClick either returns
 * that voucher in payment mode or asks for confirmation to remove it. In the latter case
 * removeIndex carries the position to onAlertDialogDone.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seldalio.utils.CustomTextWatcher;
import com.seldalio.utils.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's vouchers, kept on the device, each its number and value as printed on it. Without
 * PAYMENT_MODE the screen adds and removes them; with PAYMENT_MODE it adds them too, and picking
 * one ends with RESULT_FIRST_USER and the extras voucherID and voucherVal (the value as a number string),
 * "no voucher" with voucherID 0.
 */
public class SeldalioSharedVoucher extends FragmentActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener
{
	/**
	 * id is the voucher number; value is kept as the trimmed text typed, for example "12.50", and
	 * is returned as that text.
	 */
	public static class Voucher
	{
		public int id;
		public String value;
	}

	/**
	 * The preferences file name; VOUCHERS is the key inside it.
	 */
	static final String VOUCHER_FILE = "vouchers";
	static final String VOUCHERS = "vouchers";
	/**
	 * Request code of the remove confirmation, matched in onAlertDialogDone.
	 */
	final int REQ_REMOVE = 0;

	SeldalioSharedSaveCancelView viewSaveCancelVoucher;
	EditText editVoucherNumber, editVoucherValue;
	ListView listVouchers;
	List<Voucher> vouchers;
	boolean paymentMode;
	/**
	 * The position awaiting a remove confirmation; -1 when none is pending.
	 */
	int removeIndex = -1;

	/**
	 * The vouchers kept on the device; an empty list when there are none.
	 */
	public static List<Voucher> loadVouchers(Context context)
	{
		// When nothing is stored, the default text parses to no list, and the next line returns a
		// new empty one.
		String json = context.getSharedPreferences(VOUCHER_FILE, Context.MODE_PRIVATE).getString(VOUCHERS, "");
		List<Voucher> list = new Gson().fromJson(json, new TypeToken<ArrayList<Voucher>>(){}.getType());
		return list == null ? new ArrayList<Voucher>() : list;
	}

	private void saveVouchers()
	{
		// commit writes synchronously, and the full list is written every time.
		getSharedPreferences(VOUCHER_FILE, Context.MODE_PRIVATE).edit().putString(VOUCHERS, new Gson().toJson(vouchers)).commit();
		showVouchers();
	}

	private void showVouchers()
	{
		List<String> rows = new ArrayList<String>();
		for (Voucher v : vouchers)
			rows.add(getString(R.string.voucher_row, getString(R.string.currency_sym), v.value, v.id));
		// A new adapter is built on each redraw, in list order, so row positions stay equal to
		// indexes in vouchers.
		listVouchers.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher);
		paymentMode = getIntent().getBooleanExtra("PAYMENT_MODE", false);

		viewSaveCancelVoucher = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelVoucher);
		viewSaveCancelVoucher.SetSubTitle(getString(paymentMode ? R.string.choose_voucher : R.string.vouchers));
		viewSaveCancelVoucher.SetClickListener(this);

		editVoucherNumber = (EditText) findViewById(R.id.editTextVoucherNumber);
		// These watchers clear the errors that addVoucher sets, as soon as the user types.
		editVoucherNumber.addTextChangedListener(new CustomTextWatcher(editVoucherNumber));
		editVoucherValue = (EditText) findViewById(R.id.editTextVoucherValue);
		editVoucherValue.addTextChangedListener(new CustomTextWatcher(editVoucherValue));
		findViewById(R.id.buttonVoucherAdd).setOnClickListener(this);

		Button buttonNone = (Button) findViewById(R.id.buttonVoucherNone);
		buttonNone.setOnClickListener(this);
		// The no-voucher choice exists only in payment mode.
		buttonNone.setVisibility(paymentMode ? View.VISIBLE : View.GONE);

		listVouchers = (ListView) findViewById(R.id.listViewVouchers);
		listVouchers.setOnItemClickListener(this);
		vouchers = loadVouchers(this);
		showVouchers();
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.imageButtonBack)
		{
			onBackPressed();
		}
		else if (view.getId() == R.id.buttonVoucherNone)
		{
			// An id of 0 can only mean none, because addVoucher refuses ids of 0 or below.
			finishWith(0, "0");
		}
		else if (view.getId() == R.id.buttonVoucherAdd)
		{
			addVoucher();
		}
	}

	/**
	 * Both fields are checked before returning, so both errors show at once: number "abc" leaves
	 * id 0, and value "-5" gives -5, so each field is flagged.
	 */
	private void addVoucher()
	{
		String number = editVoucherNumber.getText().toString().trim();
		String value = editVoucherValue.getText().toString().trim();
		int id = 0;
		double val = 0;
		try
		{
			id = Integer.parseInt(number);
		}
		catch (NumberFormatException e)
		{
		}
		try
		{
			val = Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
		}
		if (id <= 0)
			editVoucherNumber.setError(getString(R.string.invalid_voucher_number));
		// !(val > 0) also catches "NaN", which parses to NaN and fails val > 0.
		if (!(val > 0))
			editVoucherValue.setError(getString(R.string.invalid_voucher_value));
		if (id <= 0 || !(val > 0))
			return;

		// A number already kept takes the new value.
		Voucher voucher = null;
		// An existing number is updated in place, so this method never adds the same id twice.
		for (Voucher v : vouchers)
			if (v.id == id)
				voucher = v;
		if (voucher == null)
		{
			voucher = new Voucher();
			voucher.id = id;
			vouchers.add(voucher);
		}
		// The trimmed text is stored, not the parsed number; "05.0" is kept as "05.0".
		voucher.value = value;
		LOG.i("BOOKER", "voucher added " + id);
		// Clearing the fields also fires the watchers, which clear any error shown.
		editVoucherNumber.setText("");
		editVoucherValue.setText("");
		saveVouchers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (paymentMode)
		{
			// The position indexes vouchers directly, as laid out by showVias.
			finishWith(vouchers.get(position).id, vouchers.get(position).value);
		}
		else
		{
			removeIndex = position;
			SeldalioSharedAlertDialogFragment frag = SeldalioSharedAlertDialogFragment.instance(REQ_REMOVE,
					getString(R.string.remove_voucher), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
			// The answer comes back to onAlertDialogDone on this activity.
			frag.setClickListener(this);
			frag.show(getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onAlertDialogDone(int request, int buttons, int result)
	{
		// The index test skips removal when no row is pending.
		if (request == REQ_REMOVE && result == SeldalioSharedAlertDialogFragment.ALERT_YES && removeIndex >= 0)
		{
			vouchers.remove(removeIndex);
			saveVouchers();
		}
		// Reset after any answer, including No, so a later dialog cannot remove a stale row.
		removeIndex = -1;
	}

	private void finishWith(int voucherID, String voucherVal)
	{
		Intent data = new Intent();
		data.putExtra("voucherID", voucherID);
		data.putExtra("voucherVal", voucherVal);
		// RESULT_FIRST_USER marks a choice, including none; back gives RESULT_CANCELED.
		setResult(RESULT_FIRST_USER, data);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// No data is attached on back, and super is not called.
		setResult(RESULT_CANCELED);
		finish();
	}
}
