package com.ixlatec.team.sport.uniform;

import android.database.Cursor;

/**
 * Uniform data for one row read with UniformColumns.QUERY_COLUMNS; color is ARGB.
 */
public class Uniform {
	public long id;
	public long idTeam;
	public String name;
	public int color;

	public Uniform(Cursor c) {
		id = c.getLong(UniformColumns.UNIFORM_ID_INDEX);
		idTeam = c.getLong(UniformColumns.UNIFORM_ID_TEAM_INDEX);
		name = c.getString(UniformColumns.UNIFORM_NAME_INDEX);
		color = c.getInt(UniformColumns.UNIFORM_COLOR_INDEX);
	}
}
