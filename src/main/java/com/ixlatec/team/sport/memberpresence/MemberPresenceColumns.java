package com.ixlatec.team.sport.memberpresence;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.ixlatec.team.sport.provider.TeamCoachContentProvider;
import com.ixlatec.team.sport.settings.SettingsActivity;

/**
 * Columns of the member presence cursor: one row for each event and each member of the event's
 * team active on its date, whether or not a presence was stored for them.
 */
public class MemberPresenceColumns implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/team/member/memberpresence");

	public static final int MEMBERPRESENCE_ID_MEMBER_INDEX = 1;
	public static final int MEMBERPRESENCE_ID_EVENT_INDEX = 2;
	public static final int MEMBERPRESENCE_PRESENT_INDEX = 3;
	public static final int MEMBERPRESENCE_NAME_INDEX = 4;
	public static final int MEMBERPRESENCE_SHIRT_INDEX = 5;
	public static final int MEMBERPRESENCE_DATE_INDEX = 7;
	public static final int MEMBERPRESENCE_HOUR_INDEX = 8;

	/**
	 * A member with no stored presence counts as the "presence_default" setting says (1 present,
	 * -1 absent, anything else unknown).
	 */
	public static String PRESENT(Context context) {
		String presence = PreferenceManager.getDefaultSharedPreferences(context).getString(SettingsActivity.PRESENCE_DEFAULT, "1");
		String defaultPresence = "1".equals(presence) ? "1" : ("-1".equals(presence) ? "-1" : "0");
		return "IFNULL(memberpresence.present, " + defaultPresence + ")";
	}

	/**
	 * Order must match the *_INDEX constants above. The names are table-qualified, as the query
	 * joins tables whose columns share names.
	 */
	public static String[] QUERY_COLUMNS(Context context) {
		return new String[] { "memberpresence._id AS _id", "member._id AS idmember", "event._id AS idevent",
				PRESENT(context) + " AS present", "member.name AS name", "member.shirt AS shirt",
				"member.type AS type", "event.date AS date", "event.hour AS hour" };
	}
}
