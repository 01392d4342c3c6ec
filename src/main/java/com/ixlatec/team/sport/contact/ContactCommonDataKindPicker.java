/*
 * Queries the contacts provider once, on the UI thread in onCreate, for phone or e-mail rows
 * sorted by display name. The cursor walk builds groups and their child lists in step, one group
 * per first letter. ContactPickerAdapter shows them with every group expanded and later supplies
 * the checked children's ids. OK or Cancel sets the result and finishes.
 */
package com.ixlatec.team.sport.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ExpandableListView;

import com.ixlatec.team.sport.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The device contacts' e-mail addresses or phone numbers (EXTRA_COMMONDATAKIND), grouped under the
 * first letter of the contact's name. OK returns the ids of the checked data rows in
 * EXTRA_SELECTED_IDS with RESULT_OK.
 */
public class ContactCommonDataKindPicker extends Activity implements View.OnClickListener {
	public static final String EXTRA_COMMONDATAKIND = "COMMONDATAKIND";
	public static final String COMMONDATAKIND_EMAIL = Email.CONTENT_ITEM_TYPE;
	public static final String COMMONDATAKIND_PHONE = Phone.CONTENT_ITEM_TYPE;
	public static final String EXTRA_SELECTED_IDS = "SELECTED_IDS";

	private ContactPickerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberpicker);
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.memberlist);
		listView.setEmptyView(findViewById(R.id.memberlistempty));
		findViewById(R.id.okayButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);

		// Any kind other than the phone type, including a missing extra, gives e-mail rows.
		Uri uri = COMMONDATAKIND_PHONE.equals(getIntent().getStringExtra(EXTRA_COMMONDATAKIND)) ? Phone.CONTENT_URI : Email.CONTENT_URI;
		// Column 0 is the data row's id, 1 the contact's name and 2 the number or address.
		Cursor c = getContentResolver().query(uri, new String[] { BaseColumns._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Data.DATA1 }, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<ArrayList<HashMap<String, String>>>();
		// A group opens only when a row's letter differs from the previous row's. lastLetter
		// starts null, so the first row always opens one, even with the letter "". Rows "Anna",
		// "Bob", "Ben" give groups A with one child and B with two.
		String lastLetter = null;
		while (c.moveToNext()) {
			String name = (c.getString(1) == null) ? "" : c.getString(1);
			// A null or empty name falls under the letter "".
			String letter = (name.length() > 0) ? name.substring(0, 1).toUpperCase() : "";
			if (!letter.equals(lastLetter)) {
				HashMap<String, String> group = new HashMap<String, String>();
				group.put(ContactPickerAdapter.ITEM_LETTER, letter);
				// A group's _ID is its index in groups: 0, 1, 2 and so on.
				group.put(BaseColumns._ID, Integer.toString(groups.size()));
				groups.add(group);
				children.add(new ArrayList<HashMap<String, String>>());
				lastLetter = letter;
			}
			HashMap<String, String> child = new HashMap<String, String>();
			// The child keeps the data row's _ID, not the contact's, so OK returns ids of e-mail
			// or phone rows.
			child.put(BaseColumns._ID, c.getString(0));
			// The label is the name followed by the value in angle brackets.
			child.put(ContactsContract.Contacts.DISPLAY_NAME, name + " <" + c.getString(2) + ">");
			// Adds the child to the newest group, which always exists because the first row opened
			// one.
			children.get(children.size() - 1).add(child);
		}
		c.close();
		mAdapter = new ContactPickerAdapter(this, listView, groups, children);
		listView.setAdapter(mAdapter);
		for (int g = 0; g < groups.size(); g++) {
			listView.expandGroup(g);
		}
		// Loading runs inside onCreate, so the progress view is hidden and the list shown as soon
		// as it returns.
		findViewById(R.id.progressContainer).setVisibility(View.GONE);
		findViewById(R.id.contactList).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okayButton) {
			// OK returns the adapter's checked ids. Any other click cancels. Both paths finish.
			setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED_IDS, mAdapter.getSelectedChildIds()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
