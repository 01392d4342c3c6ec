package com.ixlatec.team.sport.memberphone;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.ixlatec.team.sport.memberemail.MemberEmailPicker;
import com.ixlatec.team.sport.memberemail.MemberEmailPickerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The members of the team in EXTRA_ID_TEAM that have phone numbers, each with its numbers to
 * check. OK returns the ids of the checked number rows in EXTRA_SELECTED_IDS with RESULT_OK.
 */
public class MemberPhonePicker extends MemberEmailPicker {

	@Override
	protected String getDetailTable() {
		return "memberphone";
	}

	@Override
	protected Cursor getDetailCursor(long memberId) {
		return MemberPhones.getMemberPhoneCursorByMember(this, memberId);
	}

	@Override
	protected MemberEmailPickerAdapter createAdapter(ArrayList<HashMap<String, String>> groups,
			ArrayList<ArrayList<HashMap<String, String>>> children) {
		return new MemberEmailPickerAdapter(this, mListView, groups, children) {
			@Override
			protected CharSequence getTypeLabel(int type) {
				return ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "");
			}
		};
	}
}
