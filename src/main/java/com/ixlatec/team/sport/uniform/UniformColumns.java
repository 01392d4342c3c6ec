package com.ixlatec.team.sport.uniform;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.team.sport.provider.TeamCoachContentProvider;

/**
 * Column names and content URI of the team uniforms served by the team content provider.
 */
public class UniformColumns implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + TeamCoachContentProvider.getAuthority() + "/team/uniform");
	public static final String ID_TEAM = "idteam";
	public static final String NAME = "name";
	public static final String COLOR = "color";

	/**
	 * Order must match the *_INDEX constants below.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, ID_TEAM, NAME, COLOR };

	public static final int UNIFORM_ID_INDEX = 0;
	public static final int UNIFORM_ID_TEAM_INDEX = 1;
	public static final int UNIFORM_NAME_INDEX = 2;
	public static final int UNIFORM_COLOR_INDEX = 3;
}
