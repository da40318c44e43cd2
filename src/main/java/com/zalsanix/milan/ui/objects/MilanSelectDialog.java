/*
 * A list dialog that shows labels and passes each item click to the caller's OnItemClickListener.
 * The two data constructors only store their arguments, and the list is built in onCreate from
 * labels alone, so values and strValues are kept but never read here. Errors in the constructors
 * or in onCreate are shown as a long Toast of the exception message instead of being thrown.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.ui.R;

public
class MilanSelectDialog extends Dialog {

	private TextView						tv_dialog_title;
	private ListView						vgItems;
	private String[]						labels;
	private int[]							values;
	private String							title;
	private int								_selectedIndex;
	private AdapterView.OnItemClickListener	OICL;
	SharedPreferences						prefs;
	SharedPreferences.Editor				editor;
	private String[]						strValues;

	public
	MilanSelectDialog(Context context) {
		super(context);
	}

	/**
	 * Fills values; the String overload fills strValues instead, so whichever array was not given
	 * stays null.
	 */
	public
	MilanSelectDialog(Context context, int[] Values, String[] Labels, int currentValueIndex, AdapterView.OnItemClickListener OICL, String myTitle) {
		super(context, R.style.CustomDialogTheme);
		try {
			title = myTitle;
			labels = Labels;
			values = Values;
			_selectedIndex = currentValueIndex;
			this.OICL = OICL;

			// Also sets the window title, separate from the title text view filled in onCreate.
			this.getWindow().setTitle(myTitle);

		} catch (Exception ex) {
			Toast.makeText(this.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public
	MilanSelectDialog(Context context, String[] Values, String[] Labels, int currentValueIndex, AdapterView.OnItemClickListener OICL, String myTitle) {
		super(context, R.style.CustomDialogTheme);
		try {
			title = myTitle;
			labels = Labels;
			strValues = Values;
			_selectedIndex = currentValueIndex;
			this.OICL = OICL;

			this.getWindow().setTitle(myTitle);

		} catch (Exception ex) {
			Toast.makeText(this.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}



	@Override
	public
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectdialog);

		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
			editor = prefs.edit();
			tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
			vgItems = (ListView) findViewById(R.id.vgItems);
			tv_dialog_title.setText(title);

			// Each label is rendered with the platform's one-line list item layout, so the list
			// position equals the index into labels.
			ArrayAdapter<Object> labelsAdapter = new ArrayAdapter<Object>(getContext(), android.R.layout.simple_list_item_1, labels);
			vgItems.setAdapter(labelsAdapter);

			// An index of -1 or below means there is no current value, so no row is scrolled to.
			if (_selectedIndex > -1) {
				vgItems.setSelection(_selectedIndex);
			}
			vgItems.setOnItemClickListener(OICL);

		} catch (Exception ex) {
			Toast.makeText(this.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

}
