/*
 * Shows a month grid of days above a list of the selected day's events, for one team or, without a
 * team id, for all teams. The month's per-day event summary is loaded asynchronously through
 * QueryHandler under EVENT_MONTH_QUERY_TOKEN. When it arrives, the cursor is parked in
 * EventCalendarAdapter and buildCalendar redraws the grid, marking the days that have events.
 * Choosing a day, by a tap, a month step or a rebuild, goes through setSelectedDay, which updates
 * mSelectedDate and starts QueryEventsTask. getTeamId and getWhereClause supply the team and date
 * filter for that task, and onPostQuery swaps the resulting cursor into the list's EventAdapter.
 * The flags requeryEventsOnResume and loadEventsAfterCalendarBuild carry reload requests across
 * the edit screen and the asynchronous rebuild.
 */
package com.ixlatec.team.sport.event;

import static com.ixlatec.team.sport.event.EventCalendarAdapter.EVENT_CALENDAR_DATA_TYPE;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlatec.team.sport.ASyncCursorListener;
import com.ixlatec.team.sport.ASyncQueryActivity;
import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.email.EmailSender;
import com.ixlatec.team.sport.location.Locations;
import com.ixlatec.team.sport.sms.SmsSender;
import com.ixlatec.team.sport.team.TeamQueryTaskListener;
import com.ixlatec.team.sport.util.DateTimeLib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EventCalendarActivity extends Activity
	implements ASyncQueryActivity, OnClickListener, TeamQueryTaskListener {

	public static final int DOWNLOAD_ICALENDAR = 1;
	public static final String EXTRA_ID_TEAM = "ID_TEAM";
	/**
	 * Request code that editEvent passes to startActivityForResult and onActivityResult matches.
	 */
	public static final int RESULT_EDIT_EVENT = 1;
	
	public static final String PREFS_ICAL = "iCalendar";
	public static final String PREFS_ICAL_URL = "iCalendarUrl";
	
	ViewGroup mContentContainer;
	View mListContainer;
	View mProgressContainer;
	
    ListView mEventListView;
    EventAdapter mEventAdapter;
    /**
     * Saved list position that onPostQuery restores once and then clears; null means there is
     * nothing to restore.
     */
    Parcelable mEventListState = null;
    boolean mEventListHasFocus;
    long mEventSelectedId = -1;
    /**
     * -1 means no team: doQuery then adds no team filter, and since -1 is below 1 the empty view
     * gets no add action.
     */
    long mTeamId = -1;
    private TextView mEmpty = null;
    
    boolean mListShown;
    
    QueryHandler mQueryHandler;
    /**
     * Set when a return from the editor should reload the month; onResume consumes it and clears
     * it.
     */
    boolean requeryEventsOnResume = false;
    /**
     * When true, the next buildCalendar reselects the day of mSelectedDate, which also reloads the
     * day list. It starts true, so the first build selects today.
     */
    boolean loadEventsAfterCalendarBuild = true;
    
    static final int EVENT_DAY_QUERY_TOKEN = 535;
    /**
     * doQuery cancels any pending query with this token before starting another, so only the
     * latest month's result arrives; onQueryComplete acts only on this token.
     */
    static final int EVENT_MONTH_QUERY_TOKEN = 537;
    EventCalendarAdapter mEventCalendarAdapter;
    private TableLayout mCalendarTable = null;
    /**
     * Day whose events are listed and which a new event defaults to; initializeCalendar resets it
     * to now.
     */
    private Date mSelectedDate = new Date(System.currentTimeMillis());
    /**
     * Cell currently drawn as selected, kept so setSelectedDay can clear it before marking the
     * next one.
     */
    private View mSelectedCell = null;
    
    private int defaultColor  = 0xFFFFFFFF; // white
    private int saturdayColor = Color.parseColor("#009ef7"); // blue
    private int sundayColor   = Color.parseColor("#d63c10"); // red
    private int otherMonthColor = Color.parseColor("#525252"); // gray
    
    /**
     * Four or more pattern letters give the full month name for the title.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMMMMM yyyy");
    private SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE");
    
    /**
     * Holds the month the grid shows. doQuery, buildCalendar, setSelectedDay and onClick all read
     * its year and month, so it must be moved before a month query starts.
     */
    private MonthDisplayHelper mHelper; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.eventcalendar);
        
        mContentContainer = (ViewGroup)findViewById(R.id.contentContainer);
                
		mEmpty = (TextView) this.findViewById(android.R.id.empty);
				
		Intent intent = this.getIntent();
		// Stays -1 when the extra is absent, which means events of all teams.
		mTeamId = intent.getLongExtra(EXTRA_ID_TEAM, -1);

		// Tapping the empty list adds an event only for a real team; otherwise the empty view just
		// says there are no events.
		if (mTeamId > 0) {
		    mEmpty.setOnClickListener(this);		    
		}
		else {
			mEmpty.setText(R.string.no_events_title);			
		}
		
        mEventListView = (ListView) findViewById(android.R.id.list);
        mEventListView.setEmptyView(mEmpty);

        mEventAdapter = new EventAdapter(this, this, R.layout.eventlist_item, 
        		new String[] {}, new int[] {}, 
        		false, mTeamId <= 0);
        
        mEventListView.setAdapter(mEventAdapter);

        mEventListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		mEventSelectedId = id;
        		editEvent(mEventSelectedId);
            }
        });
        mEventListView.setOnCreateContextMenuListener(this);
        mEventListView.setTextFilterEnabled(true);

        // This adapter only holds the month cursor for buildCalendar and is never attached to a
        // view.
        mEventCalendarAdapter = new EventCalendarAdapter(this, this, R.layout.eventlist_item, 
        		new String[] {}, new int[] {});
  
        mCalendarTable = (TableLayout) findViewById(R.id.calendarTable);
        findViewById(R.id.previousMonth).setOnClickListener(this);
        findViewById(R.id.nextMonth).setOnClickListener(this);

        mQueryHandler = new QueryHandler(this);
        
        mProgressContainer = findViewById(R.id.progressContainer);
        mListContainer = findViewById(R.id.listContainer);

        // Must stay last, because it calls makeCalendarHidden and doQuery, which use
        // mProgressContainer and mQueryHandler set above.
        initializeCalendar();
    }
    
    /**
     * Points the helper at the current month, selects today and loads that month.
     */
    protected void initializeCalendar() {
    	Calendar now = Calendar.getInstance();
        mHelper = new MonthDisplayHelper(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        mSelectedDate = now.getTime();
    	initializeCalendar(0);
    }

    /**
     * Steps the helper by increment months (a negative value goes back), shows the progress view
     * and starts the asynchronous month query. The grid is redrawn only when QueryHandler delivers
     * the cursor.
     */
    protected void initializeCalendar(int increment) {
    	// mHelper needs to be initialized or incremented
        if (increment > 0) {
        	for (int i=0; i<increment; i++)
        		mHelper.nextMonth();
        } else if (increment < 0) {
        	for (int i=0; i>increment; i--)
        		mHelper.previousMonth();        	
        }
        
        makeCalendarHidden();
        doQuery(false, EVENT_CALENDAR_DATA_TYPE, "");        
    }
    
    /**
     * Redraws the six grid rows for the helper's month from the cursor already in
     * mEventCalendarAdapter. Table child 0 is the weekday header and child 0 of each grid row
     * shows the week number, so helper row r and column c live at table child r+1, row child c+1.
     */
    protected void buildCalendar() {

    	String flagDate = null;

    	// drawing calendar
        Calendar cal = Calendar.getInstance();        
        // Today's date string, compared with each cell's date string to flag today.
        cal.setTimeInMillis(System.currentTimeMillis());
        
        String nowStr = DateTimeLib.formatSQLiteDate(cal.getTime());
        // From here cal walks through the displayed month, starting at its 1st.
        cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mHelper.getYear());
        cal.set(Calendar.MONTH, mHelper.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        
    	// Day columns run from 1 to 7, so the weekend columns depend on the first weekday. With a
    	// Sunday start (Calendar.SUNDAY, 1), sundayCol is (7-1+2)%7 = 1 and saturdayCol is 7-1+1 =
    	// 7.
    	int sundayCol = (7 - mHelper.getWeekStartDay() + 2) % 7;
    	int saturdayCol = 7 - mHelper.getWeekStartDay() + 1;

    	TextView header = null;
        ((TextView) findViewById(R.id.month)).setText(monthFormat.format(cal.getTime()));        
        
        TableRow headerRow = (TableRow) mCalendarTable.getChildAt(0);      
        
    	Cursor cursor = mEventCalendarAdapter.getCursor();
    	
    	// flagDate is the date of the next cursor row still to be matched. It stays null when
    	// there is no cursor or no row, so no cell is marked.
    	if (cursor != null && cursor.moveToFirst()) {
    		flagDate = cursor.getString(0);
    	}
    	
        for (int row = 0; row < 6; row++) {
            int[] rowDigits = mHelper.getDigitsForRow(row);
            TableRow calendarRow = (TableRow) mCalendarTable.getChildAt(row+1);      
            
            // Row 0 always shows because it holds the 1st. A later row whose first cell is already
            // in the next month holds no day of this month and is hidden.
            if (row != 0 && !mHelper.isWithinCurrentMonth(row, 0))
            	calendarRow.setVisibility(View.GONE);
            else {
                calendarRow.setVisibility(View.VISIBLE);
                header = (TextView) calendarRow.getChildAt(0);
                // Row 0's week number comes from the 1st set above. Later rows use their first
                // day, which lies in this month because hidden rows are skipped.
                if (row > 0)
                	cal.set(Calendar.DAY_OF_MONTH, mHelper.getDayAt(row, 0));
                header.setText(String.valueOf(cal.get(Calendar.WEEK_OF_YEAR)));                
	            	
            	for (int col = 1; col <= 7; col++) {
            		// Row 1 lies wholly inside the month, so its seven dates give the weekday
            		// names for the header row in display order.
            		if (row == 1) {
	                    header = ((TextView)headerRow.getChildAt(col));
	                    cal.set(Calendar.DAY_OF_MONTH, mHelper.getDayAt(row, col-1));
	                    header.setText(weekdayFormat.format(cal.getTime()));            			            			
            		}	                    
	                // handling calendar day cells
                    EventCalendarCell cell = (EventCalendarCell) calendarRow.getChildAt(col);
                    // Each visible cell is reset first, because the same views are reused from the
                    // previous month.
                    cell.setText(String.valueOf(rowDigits[col-1]));
                    cell.setEvents(false, false, false, false, false);
                    cell.setToday(false);
                    cell.setOnClickListener(this);
	
	                if (mHelper.isWithinCurrentMonth(row, col-1)) {
                		if (col == sundayCol) {
	                    	cell.setTextColor(sundayColor);
	                    } else if (col == saturdayCol) {
	                        cell.setTextColor(saturdayColor);
	                    } else {
	                        cell.setTextColor(defaultColor);
	                    }
	
		                // header is whichever week-number or weekday TextView was set last; only
		                // its typeface is borrowed.
		                cell.setTypeface(header.getTypeface(), Typeface.BOLD);
		                
		                // marking the day's events from the month cursor
		                cal.set(Calendar.DAY_OF_MONTH, mHelper.getDayAt(row, col-1));
	                    String dayStr = DateTimeLib.formatSQLiteDate(cal.getTime());
		                // Cells are visited in ascending date order, so one pass over the
		                // date-sorted cursor is enough. On a match, columns 1 to 5 set the event
		                // flags and the cursor advances. Because it advances only on a match, the
		                // walk requires one row per date.
		                if (dayStr.equals(flagDate)) {
		                	cell.setEvents(cursor.getInt(1) > 0, cursor.getInt(2) > 0, cursor.getInt(3) > 0, 
		                			cursor.getInt(4) > 0, cursor.getInt(5)>0);
				    	    // When the cursor runs out, flagDate keeps the last date, which no
				    	    // later cell can equal.
				    	    if (cursor != null && cursor.moveToNext()) {
				    	    	flagDate = cursor.getString(0);
				    	    }			
		                }	
		                if (dayStr.equals(nowStr)) {
		                	cell.setToday(true);    		
		                }	                    
	                } else {
	                	// Days of neighbouring months are grey and not bold, and never get event
	                	// or today marks.
	                	cell.setTextColor(otherMonthColor);
	                    cell.setTypeface(header.getTypeface(), Typeface.NORMAL);
	                } // end of if        	
	            } // end of for (columns)   
	        } // end of if (row visible)
        } // end of for (rows)
 
        
        // Reselecting the day also restarts the day-list query. The flag is cleared so that
        // ordinary rebuilds do not query again.
        if (loadEventsAfterCalendarBuild && mSelectedDate != null) {
	        cal.setTime(mSelectedDate);
	    	setSelectedDay(cal.get(Calendar.DAY_OF_MONTH));
	    	loadEventsAfterCalendarBuild = false;
        }
    	// Hides the progress view that initializeCalendar showed.
    	makeCalendarShown();
    }
    
    /**
     * Only the month type is handled; any other type returns null without querying. With sync
     * true, the cursor is returned directly, or null if the provider throws
     * UnsupportedOperationException. Otherwise the query is queued on QueryHandler and null is
     * returned.
     */
    @Override
    public Cursor doQuery(boolean sync, final int dataType, String filterstring) {

		Uri mBaseUri = null;
		String[] cursorCols = new String[] {};
		String where = null;
		String[] keywords = null;
		String sortOrder = null;
		
		ASyncCursorListener adapter = null;
		
		int queryToken = 537;
		
		if (dataType == EVENT_CALENDAR_DATA_TYPE) {			
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.YEAR, mHelper.getYear());
        	cal.set(Calendar.MONTH, mHelper.getMonth());
        	cal.set(Calendar.DAY_OF_MONTH, 1);
        	adapter = mEventCalendarAdapter;
        	queryToken = EVENT_MONTH_QUERY_TOKEN;
    		mBaseUri = EventColumns.CONTENT_URI_CALENDAR;
    		cursorCols = EventColumns.QUERY_COLUMNS;
    		where = "e.date >= DATE('"+DateTimeLib.formatSQLiteDate(cal.getTime()) + "')"; 
        	// The range runs from the helper month's 1st up to, but not including, the next
        	// month's 1st. For December, add rolls over to January 1st of the next year, so the
        	// range still closes.
        	cal.add(Calendar.MONTH, 1);
    		where += " AND e.date < DATE('"+DateTimeLib.formatSQLiteDate(cal.getTime()) + "')";
    		// With mTeamId at -1, no team filter is added and all teams' events are counted.
    		if (mTeamId >= 0)
    			where += " AND e.idteam = " + mTeamId;
        	sortOrder = "e.date, e.hour";
        }
		        
		if (adapter != null) {
			mQueryHandler.cancelOperation(queryToken);
						
			if (sync) {
				try {
					Cursor c = getContentResolver().query(
							mBaseUri, cursorCols, where, keywords, sortOrder);
					return c;
				} catch (UnsupportedOperationException ue) {
					
				}
			} else {
	
				// Marks the adapter as loading, so its isEmpty reports false until the result
				// arrives.
				adapter.setLoading(true);
				setProgressBarIndeterminateVisibility(true);
				mQueryHandler.startQuery(queryToken, null,
						mBaseUri,  
	            		cursorCols, where, keywords, sortOrder);	
			}
		}
		
		return null;
    }

    @Override
	public void makeListShown() {
		mEventListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the progress view; buildCalendar calls this once the grid is drawn.
	 */
	public void makeCalendarShown() {
		mProgressContainer.setVisibility(View.GONE);
	}

	/**
	 * Shows the progress view while a month query runs.
	 */
	public void makeCalendarHidden() {
		mProgressContainer.setVisibility(View.VISIBLE);
	}

	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        try {
        	Window window = getWindow();
        	// Requests a 32-bit window format; any failure is only logged.
        	window.setFormat(PixelFormat.RGBA_8888);
        } catch (Exception e) {
        	Log.e(getClass().getName(), e.getMessage());
        }
    }
    
    @Override
	protected void onDestroy() {
		// The adapters' cursors are not managed by the activity, so they are closed here.
		mEventCalendarAdapter.changeCursor(null);
		mEventAdapter.changeCursor(null);
		super.onDestroy();
	}

    @Override
	protected void onResume() {
    	// Reloads the month when an add or a successful edit asked for it. Setting
    	// loadEventsAfterCalendarBuild after the query starts still works, because the rebuild
    	// runs later when the result is delivered.
    	if (requeryEventsOnResume) {
    		doQuery(false, EVENT_CALENDAR_DATA_TYPE, "");
    		loadEventsAfterCalendarBuild = true;
    	}
    	requeryEventsOnResume = false;
    	super.onResume();
	}
    
	/**
	 * Delivers month results back on the thread that created it, the main thread here, so
	 * buildCalendar can touch views.
	 */
	class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Results that arrive after the activity has started finishing, or that are already
			// closed, are discarded.
			if (isFinishing() || ((cursor != null) && cursor.isClosed())) {
				if (cursor != null)
					cursor.close();
				return;
			}
			
			// A null cursor makes it issue the month query again.
			if (cursor == null) {					
				doQuery(false, EVENT_CALENDAR_DATA_TYPE, "");
			}
			else if (token == EVENT_MONTH_QUERY_TOKEN) {
				mEventCalendarAdapter.setLoading(false);
				Cursor oldCursor = mEventCalendarAdapter.getCursor();
				mEventCalendarAdapter.changeCursor(cursor);
				if (oldCursor != null) {
					stopManagingCursor(oldCursor);
				}
				setProgressBarIndeterminateVisibility(false);
				
				buildCalendar();
			}

		}
	}

    /**
     * Handles the month arrows, the empty view and day cells. Any other clicked view is treated as
     * a day cell whose text is its day number.
     */
    public void onClick(View v) {
    	if (v.getId() == R.id.previousMonth) {
            initializeCalendar(-1);
            // The helper has already moved back. Calendar clamps the day, so from March 31st one
            // month back gives February's last day.
            if (mSelectedDate != null) {
                Calendar cal = Calendar.getInstance();            
    	        cal.setTime(mSelectedDate);
    	        cal.add(Calendar.MONTH, -1);
    	    	setSelectedDay(cal.get(Calendar.DAY_OF_MONTH));    	    	
            }    		    	
        } else if (v.getId() == R.id.nextMonth) {
            initializeCalendar(1);
            // Keeps about the same day in the new month: from January 31st, one month on clamps to
            // the 28th or 29th. The grid views still show the old month until the query returns.
            if (mSelectedDate != null) {
                Calendar cal = Calendar.getInstance();            
    	        cal.setTime(mSelectedDate);
    	        cal.add(Calendar.MONTH, 1);
    	    	setSelectedDay(cal.get(Calendar.DAY_OF_MONTH));    	    	
            }    		    	
        } else if (v.getId() == android.R.id.empty) {
        	addNewEvent();
        }
        else {
        	// The text is the day number, also for greyed days of neighbouring months.
        	int day = Integer.valueOf(((TextView) v).getText().toString());
        	int row = 0;

        	// The row comes from the parent TableRow's id, or from the helper when that id matches
        	// none.
        	if (((View)v.getParent()).getId() == R.id.row0)
        		row = 0;
        	else if (((View)v.getParent()).getId() == R.id.row1)
        		row = 1;
        	else if (((View)v.getParent()).getId() == R.id.row2)
        		row = 2;
        	else if (((View)v.getParent()).getId() == R.id.row3)
        		row = 3;
        	else if (((View)v.getParent()).getId() == R.id.row4)
        		row = 4;
        	else if (((View)v.getParent()).getId() == R.id.row5)
        		row = 5;
        	else 
        		row = mHelper.getRowOf(day);
    		
        	// Row 0 holds at most the days 1 to 7 of the month, so a larger number there is a
        	// trailing day of the previous month; rows 3 to 5 hold no day before the 16th, so a
        	// number below 15 there is a leading day of the next month. After February, 23 in row
        	// 0 is February's 23rd, so the grid steps back.
        	if (day > 7 && row == 0) {
            	initializeCalendar(-1);
        	}
        	else if (day < 15 && row > 2) {
            	initializeCalendar(1);
        	}       		 
    		// By now the helper is on the month that the tapped day belongs to.
    		setSelectedDay(day);
        } // end of if
    }
    
    /**
     * Selects a day of the helper's month: stores it as mSelectedDate, moves the highlight to its
     * cell and reloads that day's events. The helper's row and column are each offset by one, for
     * the header row and the week-number column.
     */
    protected void setSelectedDay(int day) {
    	Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mHelper.getYear());
        cal.set(Calendar.MONTH, mHelper.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, day);    			
        mSelectedDate = cal.getTime();
    	if (mSelectedCell != null) {
    		mSelectedCell.setSelected(false);
    	}
                
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    	int col = mHelper.getColumnOf(dayOfMonth);
    	int row = mHelper.getRowOf(dayOfMonth);

    	// starts with row = 1
        TableRow rowView = (TableRow) mCalendarTable.getChildAt(row+1);
        View cell = rowView.getChildAt(col+1);
        
        cell.setSelected(true);    			
    	mSelectedCell = cell;    	
        new QueryEventsTask().execute(this);    			        
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu title falls back from opponent to reference to the event type's name, whose
		// array index is stored as text in the type column. Maps is hidden without a location
		// (null, empty or -1), and SMS is hidden without telephony.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_event, menu);
		Cursor c = (Cursor)mEventAdapter.getItem(info.position);
		String title = c.getString(EventColumns.EVENT_OPPONENT_INDEX);
		if (title == null || title.length() == 0)
			title = c.getString(EventColumns.EVENT_REFERENCE_INDEX);
		if (title == null || title.length() == 0) {
			String[] eventTypes = getResources().getStringArray(R.array.event_type_entries);
			title = eventTypes[Integer.valueOf(c.getString(EventColumns.EVENT_TYPE_INDEX))];
		}
		menu.setHeaderTitle(title);
		
		String idlocation = c.getString(EventColumns.EVENT_ID_LOCATION_INDEX);
		if (idlocation == null || idlocation.length() == 0 || "-1".equals(idlocation)) {
			MenuItem item = menu.findItem(R.id.open_maps);
			item.setVisible(false);
		}

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			MenuItem item = menu.findItem(R.id.send_sms);
			item.setVisible(false);
		}
	}

	/**
	 * Invoked when a context menu item is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();

		// The list row id is narrowed to int for the helpers below.
		int id = (int) info.id;

		if (item.getItemId() == R.id.delete_event) {
			deleteEvent(id);
		} else if (item.getItemId() == R.id.edit_event) {
			editEvent(id);
		} else if (item.getItemId() == R.id.send_email) {
			EmailSender.sendMail(this, mTeamId, id);
		} else if (item.getItemId() == R.id.send_sms) {
			SmsSender.sendSms(this, mTeamId, id);
		} else if (item.getItemId() == R.id.open_maps) {
			// Maps opens only when the stored event has a positive location id; the cursor is
			// closed whether or not a row was found.
			Context con = getApplicationContext();
			Cursor cursor = Events.getEventCursor(con, id); 
			if (cursor != null && cursor.moveToFirst()) {
				Event event = new Event(cursor);
				if (event.idLocation > 0)
					Locations.openInMaps(this, event.idLocation);
			}			
			if (cursor != null) {
				cursor.close();
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/***
	 * @see android.app.Activity#onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a successful edit flags the month for reload. Android delivers this result before
		// onResume, which then consumes the flag.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_EDIT_EVENT:
				requeryEventsOnResume = true;
				break;
			}
		}
	}
	
	/**
	 * Opens the editor for mTeamId, prefilled with the selected date. It starts without a result,
	 * so the month reload on return is requested unconditionally.
	 */
	public void addNewEvent() {
		Intent intentSetEvents = new Intent();
		intentSetEvents.setClass(this, EventEditActivity.class);
		intentSetEvents.putExtra(EXTRA_ID_TEAM, mTeamId);
		if (mSelectedDate != null) {
			intentSetEvents.putExtra(EventEditActivity.EXTRA_DATE, DateTimeLib.formatSQLiteDate(mSelectedDate));
		}
		startActivity(intentSetEvents);
		
		requeryEventsOnResume = true;
	}

	/**
	 * Opens an existing event for a result. The reload flag is cleared here and set again only by
	 * onActivityResult on success.
	 */
	public void editEvent(long id) {
		Intent intentSetEvents = new Intent();
		intentSetEvents.setClass(this, EventEditActivity.class);
		intentSetEvents.putExtra(EventEditActivity.EXTRA_ID_EVENT, id);
		startActivityForResult(intentSetEvents, RESULT_EDIT_EVENT);
		
		requeryEventsOnResume = false;    	
	}
	
	/**
	 * Deletes the event, clears the list selection and reloads the day list. The flag makes the
	 * next grid rebuild reselect the day.
	 */
	public void deleteEvent(long id) {
		Context con = getApplicationContext();
		Events.deleteEvent(con, id);
		mEventSelectedId = -1;
		mEventListView.setSelection(-1);
		loadEventsAfterCalendarBuild = true;
        new QueryEventsTask().execute(this);        
	}

	@Override
	public long getTeamId() {
		return mTeamId;
	}

	@Override
	public String getWhereClause() {
		// Filter that matches events on mSelectedDate's day.
		return "date = DATE('"+DateTimeLib.formatSQLiteDate(mSelectedDate) + "')";
	}

	@Override
	public void onPostQuery(Cursor cursor) {
		// Clears the loading state and swaps in the new day-list cursor. A saved list position is
		// restored once and then dropped, so later results keep the current scroll.
		mEventAdapter.setLoading(false);
		Cursor oldCursor = mEventAdapter.getCursor();
		mEventAdapter.changeCursor(cursor);
		if (oldCursor != null) {
			stopManagingCursor(oldCursor);
		}
		setProgressBarIndeterminateVisibility(false);
		
		if (mEventListState != null) {
			mEventListView.onRestoreInstanceState(mEventListState);
			if (mEventListHasFocus) {
				mEventListView.requestFocus();
			}
			mEventListHasFocus = false;
			mEventListState = null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mTeamId >= 0) {
			// only with a selected team
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.eventlist_options_menu, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Deletes all of the team's events, then reloads both the month grid and the day list; the
		// progress view stays until the grid is rebuilt.
		if (item.getItemId() == R.id.menu_remove_all) {
			Events.deleteAllEventsFromTeam(this, mTeamId);
			makeCalendarHidden();
    		doQuery(false, EVENT_CALENDAR_DATA_TYPE, "");
			new QueryEventsTask().execute(this);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
}
