/*
 * Draws one day cell of an event calendar: a filled background when the cell is today, then up to
 * four corner flags marking the kinds of events on that day, then the normal TextView text on top.
 * The event and today booleans are plain fields set through setEvents or the single setters and
 * read only in onDraw. None of the setters requests a redraw, so new values show on the next draw
 * pass. Flag drawables are loaded lazily and cached in static fields that every cell shares.
 */
package com.ixlatec.team.sport.event;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixlatec.team.sport.R;

public class EventCalendarCell extends TextView {

	/**
	 * Static caches shared by all cells; each is loaded on first use from whichever context asks
	 * first, then reused.
	 */
	private static Drawable gameFlag = null;

	private static Drawable trainingFlag = null;

	private static Drawable exhibitFlag = null;

	private static Drawable tournamentFlag = null;

	private static Drawable otherFlag = null;

	private static Drawable gameAndOtherFlag = null;

	/**
	 * Shared fill paint for the today highlight, configured once in the static block below.
	 */
	private static Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static {
		todayPaint.setColor(Color.parseColor("#1b4966"));
		todayPaint.setStyle(Paint.Style.FILL);
	}
	
	private boolean hasGame = false;
	
	private boolean hasTraining = false;
	
	private boolean hasExhibit = false;
	
	private boolean hasTournament = false;
	
	private boolean hasOther = false;

	private boolean isToday = false;

	public EventCalendarCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(isToday) {
			// inset of the today highlight; wider on every side when the cell is selected
			float spacingLeft;
			float spacingTop;
			float spacingRight;
			float spacingBottom;
			// Worked example: at density 2.0 a selected cell is inset 4 px on every side, while an
			// unselected cell is inset 1 px on the left and top only.
			if (isSelected()) {
				spacingLeft = 2.0F * getContext().getResources().getDisplayMetrics().density;
				spacingTop = spacingLeft;
				spacingRight = spacingLeft;
				spacingBottom = spacingLeft;
			} else {
				spacingLeft = 1;
				spacingTop = 1;
				spacingRight = 0;
				spacingBottom = 0;
			}
			canvas.drawRect(new RectF(spacingLeft, spacingTop, getWidth() - spacingRight, getHeight() - spacingBottom), todayPaint);
		}
		// Game and other events share the bottom-right corner, so having both picks a single
		// combined flag rather than drawing two flags over each other.
		if (hasGame || hasOther) {
			Drawable flag = null;
			if(hasGame && hasOther) {
				flag = getGameAndOtherFlag(getContext());
			} else if(hasGame) {
				flag = getGameFlag(getContext());
			} else {
				flag = getOtherFlag(getContext());
			}
			// The shared drawable's bounds are reset before every draw, because another cell may
			// have moved it; for a 100 px wide cell and a 20 px flag the left edge is 80.
			flag.setBounds(getWidth() - flag.getIntrinsicWidth(), getHeight() - flag.getIntrinsicHeight(), getWidth(), getHeight());
			flag.draw(canvas);
		}
		if (hasTraining) {
			Drawable flag = getTrainingFlag(getContext());
			// The training flag goes in the bottom-left corner at its intrinsic size.
			flag.setBounds(0, getHeight() - flag.getIntrinsicHeight(), flag.getIntrinsicWidth(), getHeight());
			flag.draw(canvas);
		}
		if (hasExhibit) {
			Drawable flag = getExhibitFlag(getContext());
			// The exhibit flag goes in the top-left corner.
			flag.setBounds(0, 0, flag.getIntrinsicWidth(), flag.getIntrinsicHeight());
			flag.draw(canvas);
		}
		if (hasTournament) {
			Drawable flag = getTournamentFlag(getContext());
			// The tournament flag goes in the top-right corner.
			flag.setBounds(getWidth() - flag.getIntrinsicWidth(), 0, getWidth(), flag.getIntrinsicHeight());
			flag.draw(canvas);
		}
		// The superclass draws last so the day text appears above the highlight and the flags.
		super.onDraw(canvas);
	}

	/**
	 * Loads the resource only on the first call; later calls return the cached instance whatever
	 * context they pass.
	 */
	private static Drawable getGameFlag(Context context) {
		if (gameFlag == null) {
			gameFlag = context.getResources().getDrawable(R.drawable.calendar_flag_blue);
		}
		return gameFlag;
	}

	private static Drawable getTrainingFlag(Context context) {
		if (trainingFlag == null) {
			trainingFlag = context.getResources().getDrawable(R.drawable.calendar_flag_green);
		}
		return trainingFlag;
	}

	private static Drawable getExhibitFlag(Context context) {
		if (exhibitFlag == null) {
			exhibitFlag = context.getResources().getDrawable(R.drawable.calendar_flag_orange);
		}
		return exhibitFlag;
	}

	private static Drawable getTournamentFlag(Context context) {
		if (tournamentFlag == null) {
			tournamentFlag = context.getResources().getDrawable(R.drawable.calendar_flag_purple);
		}
		return tournamentFlag;
	}

	private static Drawable getOtherFlag(Context context) {
		if (otherFlag == null) {
			otherFlag = context.getResources().getDrawable(R.drawable.calendar_flag_gray);
		}
		return otherFlag;
	}

	private static Drawable getGameAndOtherFlag(Context context) {
		if (gameAndOtherFlag == null) {
			gameAndOtherFlag = context.getResources().getDrawable(R.drawable.calendar_flag_bluegray);
		}
		return gameAndOtherFlag;
	}

	/**
	 * Replaces all five event flags in one call, clearing any flag passed as false.
	 */
	public void setEvents(boolean game, boolean training, boolean exhibit, boolean tournament, boolean other) {
		this.hasGame = game;
		this.hasTraining = training;
		this.hasExhibit = exhibit;
		this.hasTournament = tournament;
		this.hasOther = other;
	}

	public boolean isToday() {
		return isToday;
	}

	public void setToday(boolean isToday) {
		this.isToday = isToday;
	}

	public boolean isHasGame() {
		return hasGame;
	}

	public void setHasGame(boolean hasGame) {
		this.hasGame = hasGame;
	}

	public boolean isHasTraining() {
		return hasTraining;
	}

	public void setHasTraining(boolean hasTraining) {
		this.hasTraining = hasTraining;
	}

	public boolean isHasExhibit() {
		return hasExhibit;
	}

	public void setHasExhibit(boolean hasExhibit) {
		this.hasExhibit = hasExhibit;
	}

	public boolean isHasTournament() {
		return hasTournament;
	}

	public void setHasTournament(boolean hasTournament) {
		this.hasTournament = hasTournament;
	}

	public boolean isHasOther() {
		return hasOther;
	}

	public void setHasOther(boolean hasOther) {
		this.hasOther = hasOther;
	}
}
