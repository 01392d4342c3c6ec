/*
 * Draws a hue strip along the view's longer side, with a white triangular cursor on each side of
 * it, and lets the user drag to pick a hue at full saturation and brightness. onDraw works out the
 * orientation and sizes on every frame and lazily builds the gradient paint and the scaled cursor
 * paths, which onSizeChanged clears. Touches move the shared cursor position, and
 * setColorByLocation turns it into a color and notifies the listener. setColor goes the other way
 * through setLocationByColor, and -1 in both cursor fields means the cursor is placed from the
 * color on the next draw.
 */
package com.ixlatec.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * View to select hue
 */
public class HueSelectionView extends View {

	private Paint mPaint = null;
	private Paint cursorPaint = null;

	private static final int gradientWeight = 3;
	private static final int cursorWeight = 1;

	private int mWidth = 0;
	private int mHeight = 0;
	private int mLongSide = 0;
	private int mShortSide = 0;
	private float mShiftX = 0.0f;
	private float mShiftY = 0.0f;

	private boolean mHorizontal = true;
	
	/**
	 * A value of -1 in both coordinates means the cursor has no place yet.
	 */
	private float mCursorX = -1;
	private float mCursorY = -1;
	private boolean mTracking = false;
	
	private Path cursorUp;
	/**
	 * Height of an equilateral triangle with side 100, about 86.6, shared by both cursor shapes.
	 */
	float cursorHeight;
	private Path cursorDown;
	private Path cursorUpScaled = null;
	private Path cursorDownScaled = null;
	
	private OnColorChangedListener mListener = null;

	private int mColor;
	/**
	 * Red at both ends, and hue falls along the strip, which matches the (1 - offset / long side)
	 * * 359 mapping in setColorByLocation.
	 */
	private final int[] mColors = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
			0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

	/**
	 * Constructor
	 * 
	 * @param context passed context
	 * @param attrs passed attribute set
	 */
	public HueSelectionView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
	    // Falls back to red when the layout gives no selected_color attribute.
	    mColor = attrs.getAttributeIntValue(namespace, "selected_color", 0xFFFF0000);
		
		initializeView();

	}

	/**
	 * Initialize the control
	 */
	private void initializeView() {
		cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setColor(Color.WHITE);
		cursorHeight = (float) Math.cos(Math.toRadians(30)) * 100f;
		cursorUp = new Path();
		// The base lies on y = 0 and the tip is at (0, cursorHeight), so this cursor points down
		// or inward toward the strip. cursorDown is the same triangle pointing the other way.
		cursorUp.moveTo(-50, 0);
		cursorUp.lineTo(50, 0);
		cursorUp.lineTo(0, cursorHeight);
		cursorUp.lineTo(-50, 0);
		cursorUp.close();
		cursorDown = new Path();
		cursorDown.moveTo(0, 0);
		cursorDown.lineTo(50, cursorHeight);
		cursorDown.lineTo(-50, cursorHeight);
		cursorDown.lineTo(0, 0);
		cursorDown.close();
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The gradient, the scaled cursors and the cursor place are worked out again for the new size.
		mPaint = null;
		cursorUpScaled = null;
		cursorDownScaled = null;
		mCursorX = -1;
		mCursorY = -1;
	}

	/** (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	protected void onDraw(Canvas canvas) {
		mWidth = getWidth();
		mHeight = getHeight();

		// A square view counts as vertical.
		mHorizontal = mWidth > mHeight;
		mLongSide = mHorizontal ? mWidth : mHeight;
		mShortSide = mHorizontal ? mHeight : mWidth;

		
		
		// The gradient is built once for each size; onSizeChanged drops it.
		if (mPaint == null) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			if(mHorizontal)
				mPaint.setShader(new LinearGradient(0f, 0f, mWidth, 0f, mColors, null, Shader.TileMode.CLAMP));
			else
				mPaint.setShader(new LinearGradient(0f, 0f, 0f, mHeight, mColors, null, Shader.TileMode.CLAMP));
		}

		// The short side is split into five parts: one for each cursor and three for the strip.
		// For a height of 100, the top cursor takes 0 to 20, the strip 20 to 80 and the bottom
		// cursor 80 to 100.
		float itemSize = mShortSide / 5f;

		// This must run after mLongSide is set above, because setLocationByColor needs it to place
		// the cursor.
		if(mCursorX < 0 && mCursorY < 0)
			setLocationByColor(mColor);
		if(mHorizontal){
			float x = mCursorX;
			float y = 0;
			if(cursorUpScaled == null){
				Matrix scaleMatrix = new Matrix();
				// CENTER keeps the triangle's proportions. The wide destination box lets the
				// height limit the size, so the cursor is itemSize tall and centered on x = 0.
				scaleMatrix.setRectToRect(new RectF(-50f, 0f, 50f, cursorHeight), new RectF(mWidth/-2f, y, mWidth/2f, y + 1f * itemSize), Matrix.ScaleToFit.CENTER);
				cursorUpScaled = new Path();
				cursorUp.transform(scaleMatrix, cursorUpScaled);
			}
			Path temp = new Path();
			// Offsetting into a new path leaves the cached shape at the origin, so it can be
			// reused on the next frame.
			cursorUpScaled.offset(x, 0f, temp);
			canvas.drawPath(temp, cursorPaint);			
			
			x = mShiftX;
			y = 1f * itemSize;
			canvas.drawRect(x, y, mWidth, y + 3f * itemSize , mPaint);
			
			x = mCursorX;
			y = 4f * itemSize;
			if(cursorDownScaled == null){
				Matrix scaleMatrix = new Matrix();
				scaleMatrix.setRectToRect(new RectF(-50f, 0f, 50f, cursorHeight), new RectF(mWidth/-2f, y, mWidth/2f, y + 1f * itemSize), Matrix.ScaleToFit.CENTER);
				cursorDownScaled = new Path();
				cursorDown.transform(scaleMatrix, cursorDownScaled);
			}
			temp = new Path();
			cursorDownScaled.offset(x, 0f, temp);
			canvas.drawPath(temp, cursorPaint);			
			
		}else{
			float x = 0;
			float y = mCursorY;
			if(cursorUpScaled == null){
				Matrix rotateMatrix = new Matrix();
				// Turns the triangle by -90 degrees so that, in the vertical layout, the cursor
				// points sideways toward the strip before it is scaled.
				rotateMatrix.setRotate(-90f, 0f, cursorHeight/2f);
				Path temp1 = new Path();
				cursorUp.transform(rotateMatrix, temp1);
				Matrix scaleMatrix = new Matrix();
				scaleMatrix.setRectToRect(new RectF(-50f, 0f, 50f, cursorHeight), new RectF(x, mHeight/-2f, x + 1f * itemSize, mHeight/2f), Matrix.ScaleToFit.CENTER);
				cursorUpScaled = new Path();
				temp1.transform(scaleMatrix, cursorUpScaled);
			}
			Path temp = new Path();
			cursorUpScaled.offset(0f, y, temp);
			canvas.drawPath(temp, cursorPaint);
			
			x = 1f * itemSize;
			y = mShiftY;
			canvas.drawRect(x, y, x + 3f * itemSize, mHeight, mPaint);
			
			x = 4f * itemSize;
			y = mCursorY;
			if(cursorDownScaled == null){
				Matrix rotateMatrix = new Matrix();
				rotateMatrix.setRotate(-90f, 0f, cursorHeight/2f);
				Path temp1 = new Path();
				cursorDown.transform(rotateMatrix, temp1);
				Matrix scaleMatrix = new Matrix();
				scaleMatrix.setRotate(90f);
				scaleMatrix.setRectToRect(new RectF(-50f, 0f, 50f, cursorHeight), new RectF(x, mHeight/-2f, x + 1f * itemSize, mHeight/2f), Matrix.ScaleToFit.CENTER);
				cursorDownScaled = new Path();
				temp1.transform(scaleMatrix, cursorDownScaled);
			}
			temp = new Path();
			cursorDownScaled.offset(0f, y, temp);
			canvas.drawPath(temp, cursorPaint);
		
		}
	}

	/** (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	/** (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Tests against the whole view, not only the strip, so touches on the cursor rows count
		// too.
		boolean contains = x >= mShiftX && x <= mShiftX + mWidth &&
				   y >= mShiftY && y <= mShiftY + mHeight;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			if(mTracking) {
				if(!contains) {
					// Clamps a drag that leaves the view to its edge. With a width of 300, an x of
					// -10 becomes 0 and an x of 350 becomes 300.
					mCursorX = Math.min(Math.max(mShiftX, x), mShiftX + mWidth);
					mCursorY = Math.min(Math.max(mShiftY, y), mShiftY + mHeight);
				}else {
					mCursorX = x;
					mCursorY = y;
				}
				setColorByLocation(mCursorX, mCursorY);
				invalidate();
			}
			// An up event still applies its final position above before tracking ends.
			mTracking &= (event.getAction() != MotionEvent.ACTION_UP);
			break;
		case MotionEvent.ACTION_DOWN:
			// Tracking starts only when the touch begins inside the view. A down event moves the
			// cursor, but the color changes only on the next move or up event.
			mTracking = contains;
			if (mTracking){
				mCursorX = x;
				mCursorY = y;
				invalidate();
			}
			break;
		}
		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;

	}
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Only the hue is kept; for example, a dark red 0xFF800000 becomes 0xFFFF0000.
		hsv[1] = 1f;
		hsv[2] = 1f;
		mColor = Color.HSVToColor(hsv);
		setLocationByColor(mColor);
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	private void setColorByLocation(float paintX, float paintY) {
		float[] hsv = new float[3];
		// With a long side of 360, an offset of 0 gives 359, 180 gives 179.5 and 360 gives 0.
		hsv[0] = (1f - ((mHorizontal ? (paintX - mShiftX) : (paintY - mShiftY)) / mLongSide)) * 359;
		// Wraps any hue of 360 or more to 0, which is the same red.
		if(hsv[0] >= 360f)
			hsv[0] = 0;
		hsv[1] = 1f;
		hsv[2] = 1f;
		
		mColor = Color.HSVToColor(hsv);
		if (mListener != null) {
			// Drag results are reported as final colors, not previews.
			mListener.colorChanged(getId(),mColor,false);
		}
	}
	

	private void setLocationByColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		if(mLongSide > 0) {
			// Inverse of the touch mapping: a hue of 0 lands at the far end of the strip and a hue
			// of 359 at its start.
			float pos = ((359f - hsv[0]) / 359f) * mLongSide;
			mCursorX = mHorizontal ? pos + mShiftX : 0;
			mCursorY = mHorizontal ? 0 : pos + mShiftY;
		} else {
			// Before layout the long side is 0, so the cursor keeps the -1 marker and onDraw
			// places it once sizes are known.
			mCursorX = -1;
			mCursorY = -1;
		}
	}

	/**
	 * Only one listener is kept; a new one replaces the old.
	 */
	public void setOnColorChangedListener(
			OnColorChangedListener listener) {
		mListener = listener;
	}
}
