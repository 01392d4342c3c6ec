/*
 * Binds event rows from a cursor to list item views, each built once in newView with its child
 * views cached in a ViewHolder tag and refilled in bindView. bindView reads the fixed EventColumns
 * indices plus named columns the query must also supply (color, membersPresent, the team alarm and
 * critical levels and the calendar color), so it fills title, date, location, then either the
 * score or the uniform colour, and a presence icon. The adapter starts with no cursor: results
 * arrive through changeCursor, which also asks the activity to show the list, and filter text is
 * sent back to the activity's doQuery. While setLoading(true) is in force, isEmpty reports false.
 */
package com.ixlatec.team.sport.event;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixlatec.team.sport.ASyncCursorListener;
import com.ixlatec.team.sport.ASyncQueryActivity;
import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.team.TeamColumns;
import com.ixlatec.team.sport.uniform.Uniforms;
import com.ixlatec.team.sport.util.DateTimeLib;

import java.util.Date;

public class EventAdapter extends SimpleCursorAdapter implements ASyncCursorListener {
	/**
	 * Query kind passed to doQuery so the activity knows filter requests concern events.
	 */
	public static final int EVENT_DATA_TYPE = 1517;
	private static final String TAG = "EventAdapter";
	private Context mContext;
	private ASyncQueryActivity mActivity;
	private boolean mLoading = false;
	private boolean mShowDate = true;
	private boolean mShowTeamColor = true;
	private long mSelectedId = -1;
	/**
	 * Caches findViewById lookups so that binding a recycled row does not search the layout again.
	 */
	static class ViewHolder {
		View teamCalendar;
		View teamCalendarColor;
		TextView eventDate;
		TextView eventHour; 
		TextView eventTitle; 
		TextView eventLocation;
		View uniform;
		ImageView uniformColor;
		TextView eventResult;
		TextView presenceCount;
		ImageView presenceIcon;	        
	}
	public EventAdapter(Context context, ASyncQueryActivity activity, int layout,
			String[] from, int[] to, boolean showDate, boolean showTeamColor) {
		// Created without a cursor; rows appear only after changeCursor supplies one.
		super(context, layout, null, from, to);
		mContext = context;
		mActivity = activity;
		mShowDate = showDate;
		mShowTeamColor = showTeamColor;
	}
	public EventAdapter(Context context, ASyncQueryActivity activity, int layout, String[] from, int[] to) {
		this(context, activity, layout, from, to, true, false);
	}
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = super.newView(context, cursor, parent);
        ViewHolder vh = new ViewHolder();
        vh.teamCalendar = v.findViewById(R.id.team_calendar);
        vh.teamCalendarColor = v.findViewById(R.id.team_calendar_color);
        vh.eventDate = (TextView)v.findViewById(R.id.date);
        vh.eventHour = (TextView)v.findViewById(R.id.hour);
        vh.eventTitle = (TextView)v.findViewById(R.id.title);
        vh.eventLocation = (TextView)v.findViewById(R.id.location_address);
		// Checked once per created view, which is enough because mShowDate is fixed by the
		// constructor.
		if (!mShowDate) {
			vh.eventDate.setVisibility(View.GONE);
		} else {
			vh.eventDate.setVisibility(View.VISIBLE);
		}
        vh.uniform = v.findViewById(R.id.uniform);
        vh.uniformColor = (ImageView)v.findViewById(R.id.uniform_color);
        vh.eventResult = (TextView)v.findViewById(R.id.result);
        vh.presenceCount = (TextView)v.findViewById(R.id.membersPresent);
        vh.presenceIcon = (ImageView)v.findViewById(R.id.presenceIcon);

        // bindView reads this tag back, so every view it receives must come from this newView.
        v.setTag(vh);
        return v;
    }
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
	    ViewHolder vh = (ViewHolder)v.getTag();
	    try {
	    	Date date;
	    	String s;
	    	date = DateTimeLib.parseSQLiteDate(cursor.getString(EventColumns.EVENT_DATE_INDEX));
	    	vh.eventDate.setText(DateTimeLib.formatListDate(context, date));
	    	date = DateTimeLib.parseSQLiteTime(cursor.getString(EventColumns.EVENT_HOUR_INDEX));
	    	vh.eventHour.setText(DateTimeLib.formatListTime(context, date));
	    	// Title fallback follows the same order as Event.getLabelOrDefault: opponent, then
	    	// reference, then the type name, and "" if the type index is out of range.
	    	s = cursor.getString(EventColumns.EVENT_OPPONENT_INDEX);
	    	if (s == null || s.length() == 0) {
	    		s = cursor.getString(EventColumns.EVENT_REFERENCE_INDEX);
	    		if (s == null || s.length() == 0) {
	    			int eventType = cursor.getInt(EventColumns.EVENT_TYPE_INDEX);
	    			s = "";
	    			try {
				    	s = context.getResources().getStringArray(R.array.event_type_entries)[eventType];
	    			} catch (Exception e) {
	    			}
	    		}
	    	}
	    	vh.eventTitle.setText(s);
	    	String locationString = "";
	    	// Ids of 0 or less mean no location; otherwise a separate cursor is opened for this
	    	// one row and closed once the address is read.
	    	long locationId = cursor.getLong(EventColumns.EVENT_ID_LOCATION_INDEX);
	    	if (locationId > 0) {
	    		Cursor c = Locations.getLocationCursor(context, locationId);
	    		if (c != null) {
	    			if (c.moveToFirst())
	    				locationString = Locations.getAddressLine(c);
	    			c.close();
	    		}
	    	}
	    	// An empty address hides the line so that it takes no space in the row.
	    	if (locationString.length() == 0) {
	    		vh.eventLocation.setVisibility(View.GONE);
	    	} else {
	    		vh.eventLocation.setText(locationString);
	    		vh.eventLocation.setVisibility(View.VISIBLE);
	    	}

	    	// Date and hour are joined into one timestamp; past events show a score, upcoming ones
	    	// show the uniform colour.
	    	Date dateHour = DateTimeLib.parseSQLiteDateTime(cursor.getString(EventColumns.EVENT_DATE_INDEX) + " " + cursor.getString(EventColumns.EVENT_HOUR_INDEX));
	    	Date now = new Date(System.currentTimeMillis());
	    	if (now.after(dateHour)) {
	    		// Both are hidden first because rows are recycled and would otherwise keep the
	    		// previous event's state.
	    		vh.uniform.setVisibility(View.INVISIBLE);
	    		vh.eventResult.setVisibility(View.INVISIBLE);
		    	final String winString = cursor.getString(EventColumns.EVENT_WIN_INDEX);
		    	final String loseString = cursor.getString(EventColumns.EVENT_LOSE_INDEX);
		    	// Null or empty scores count as "0" before parsing, so a blank score shows as
		    	// "0-0".
		    	String temporaryWin = "0";
		    	if(winString != null && winString.length()>0){
		    		temporaryWin=winString;
		    	}
		    	int win = Integer.parseInt(temporaryWin);
		    	String temporaryLose = "0";
		    	if(loseString != null && loseString.length()>0){
		    		temporaryLose=loseString;
		    	}
		    	int lose = Integer.parseInt(temporaryLose);
		    	// The result shows if either score is non-negative, and a negative one is shown as
		    	// 0: win 3 with lose -1 gives "3-0", while -1 and -1 leave it hidden.
		    	if (win >= 0 || lose >= 0) {
		    		win = Math.max(win, 0);
		    		lose = Math.max(lose, 0);
		    		vh.eventResult.setText(win+"-"+lose);
			    	vh.eventResult.setVisibility(View.VISIBLE);
		    	}
	    	}
	    	else{
	    		vh.uniform.setVisibility(View.INVISIBLE);
	    		vh.eventResult.setVisibility(View.INVISIBLE);
	    		String uniformColor = cursor.getString(cursor.getColumnIndex("color"));
	    		if (uniformColor != null && uniformColor.length()>0) {
	    			// The colour column holds an integer stored as text, passed to Uniforms for a
	    			// swatch bitmap.
	    			vh.uniformColor.setImageBitmap(Uniforms.getColorBitmap(mContext, Integer.valueOf(uniformColor)));
	    			vh.uniform.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	
	    	vh.presenceCount.setText(cursor.getString(cursor.getColumnIndex("membersPresent")));
	    	
	    	String membersPresent = cursor.getString(cursor.getColumnIndex("membersPresent"));
	    	int presentCount = 0;
	    	if (membersPresent != null && membersPresent.length()!=0) {
				presentCount = Integer.parseInt(membersPresent);
			} 
	    	String levelAlarm = cursor.getString(cursor.getColumnIndex(TeamColumns.LEVEL_ALARM));
	    	int alarmLevel = -1;
			if (levelAlarm != null && levelAlarm.length()!=0) {
				alarmLevel = Integer.parseInt(levelAlarm);
			} 
			String levelCritical = cursor.getString(cursor.getColumnIndex(TeamColumns.LEVEL_CRITICAL));
			int criticalLevel = -1;
			if (levelCritical != null && levelCritical.length()!=0) {
				criticalLevel = Integer.parseInt(levelCritical);
			} 
			// Green by default, orange when the count is at or below the alarm level, red at or
			// below the critical level; a level of -1 (missing) disables that check.
			int presenceIcon = R.drawable.ic_presence_green;
			if (alarmLevel >= 0 && presentCount <= alarmLevel) {
				presenceIcon = R.drawable.ic_presence_orange;
			} 
			// Tested after orange so it wins: with 2 present, alarm 5 and critical 2, the icon
			// ends up red.
			if (criticalLevel >= 0 && presentCount <= criticalLevel) {
				presenceIcon = R.drawable.ic_presence_red;
			}
			vh.presenceIcon.setImageResource(presenceIcon);
			
			
			
			// The team colour strip is wanted when the list mixes events from several teams.
			if (mShowTeamColor) {
				vh.teamCalendar.setVisibility(View.VISIBLE);
				vh.teamCalendarColor.setBackgroundColor(cursor.getInt(cursor.getColumnIndex(TeamColumns.CALENDAR_COLOR)));
			} else {
				vh.teamCalendar.setVisibility(View.GONE);
			}

	    } catch (NullPointerException npe) {
	    	// Views set before the failure keep their new values; only the title is overwritten
	    	// with this message.
	    	vh.eventTitle.setText("Error loading event");
	    }
    }
    @Override
    public void setLoading(boolean loading) {
    	mLoading = loading;
    }
    @Override
    public boolean isEmpty() {
        // Reporting non-empty while a query runs stops the list from flashing its empty view.
        if (mLoading) {
            return false;
        } else {
            return super.isEmpty();
        }
    }
    /**
     * getSelectedId
     * @return the id of the selected event
     */
    public long getSelectedId() {
    	return mSelectedId;
    }

	/**
	 * setSelectedId
	 * Select the event with the given id
	 * @param id the id of the event to select
	 */
	public void setSelectedId(long id) {
		mSelectedId = id;
		// Forces the visible rows to rebind after the selection changes.
		notifyDataSetChanged();
	}
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Lets the activity swap its progress display for the list once data arrives; skipped when
		// there is no activity.
		if (mActivity != null) {
			mActivity.makeListShown();
		} 
	}
	@Override 
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Filtering is handed to the activity's query with the constraint as text and this
		// adapter's data type.
		return mActivity.doQuery(true, EVENT_DATA_TYPE, constraint.toString());
	}

}
