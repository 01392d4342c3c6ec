/*
 * Paints the whole view in one colour and outlines it in gray. setColor stores the colour and
 * calls invalidate so onDraw repaints with it. One Paint serves both rectangles, so onDraw sets
 * its style and colour before each draw.
 */
package com.ixlatec.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A box filled with one colour, framed in gray.
 */
public class ColorBoxView extends View {
	private final Paint mPaint = new Paint();
	private int mColor = Color.WHITE;

	public ColorBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColor);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.GRAY);
		// The outline stops one pixel short of the width and height so its right and bottom edges
		// fall on the last pixel inside the view, not past it.
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, mPaint);
	}
}
