package com.ixlatec.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue/Saturation gradient view. The base color determines the hue, the
 * horizontal axis the saturation and the vertical axis the brightness, with
 * the bottom of the view serving as the black point.
 */
public class HueGradientView extends View {
  private int               mColor;
  private int               mBaseColor = Color.RED;

  private Paint             basePaint;
  private Paint             cursorPaint1;
  private Paint             cursorPaint2;

  private int               mWidth     = 0;
  private int               mHeight    = 0;

  private float             mShiftX    = 0;
  private float             mShiftY    = 0;

  private float             mCursorX   = -1;
  private float             mCursorY   = -1;

  private boolean           mTracking  = false;

  private OnColorChangedListener mListener = null;

  private Bitmap            maskBg     = null;
  private Bitmap            mask       = null;
  private Bitmap            mask2      = null;
  private Bitmap            result1    = null;
  private Bitmap            result2    = null;

  /**
   * attrs is dereferenced, so this view must be inflated from a layout. Without a selected_color
   * attribute the start color is red.
   */
  public HueGradientView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Initialize the color value
    String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
    mColor = attrs.getAttributeIntValue(namespace, "selected_color", mBaseColor);

    mBaseColor = getBaseColor(mColor);

    initializeView();
  }

  private void initializeView() {
    basePaint = new Paint();
    basePaint.setColor(mBaseColor);

    cursorPaint1 = new Paint();
    cursorPaint1.setDither(true);
    cursorPaint1.setStyle(Paint.Style.STROKE);
    cursorPaint1.setColor(Color.WHITE);

    cursorPaint2 = new Paint();
    cursorPaint2.setDither(true);
    cursorPaint2.setStyle(Paint.Style.STROKE);
    cursorPaint2.setColor(Color.BLACK);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Make sure this view is rendered properly as a square
    mWidth = Math.min(getWidth(), getHeight());
    mHeight = mWidth;

    // The square is centered along the longer axis. For example, a 300x200 view gives a side of
    // 200, mShiftX 50 and mShiftY 0.
    mShiftX = (getWidth() - mWidth) * 1.0f / 2;
    mShiftY = (getHeight() - mHeight) * 1.0f / 2;

    // Fill with the base color
    basePaint = new Paint();
    basePaint.setColor(mBaseColor);

    canvas.drawRect(mShiftX, mShiftY, mShiftX + mWidth, mShiftY + mHeight, basePaint);

    // The masks and results are built once, at the size seen on the first draw, and reused on
    // later draws. Only the base fill is redrawn each time.
    if (maskBg == null) {
      maskBg = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

      Canvas c = new Canvas(maskBg);
      Paint p = new Paint();

      // White to black
      Shader shader = new LinearGradient(0, 0, 0, mHeight, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
      p.setShader(shader);
      p.setDither(true);

      c.drawRect(0, 0, mWidth, mHeight, p);
    }

    if (mask == null) {
      mask = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

      Canvas c = new Canvas(mask);
      Paint p = new Paint();

      // Alpha runs from transparent at the left edge to opaque at the right edge.
      Shader shader = new LinearGradient(0, 0, mWidth, 0, 0x00ffffff, 0xff000000, Shader.TileMode.CLAMP);
      p.setShader(shader);
      p.setDither(true);

      c.drawRect(0, 0, mWidth, mHeight, p);
    }

    if (mask2 == null) {
      mask2 = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

      Canvas c = new Canvas(mask2);
      Paint p = new Paint();

      Shader shader = new LinearGradient(0, mHeight, 0, 0, 0x00ffffff, 0xff000000, Shader.TileMode.CLAMP);
      p.setShader(shader);
      p.setDither(true);

      c.drawRect(0, 0, mWidth, mHeight, p);
    }

    if (result1 == null) {
      result1 = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

      Canvas c = new Canvas(result1);
      Paint p = new Paint();

      p.setFilterBitmap(false);
      p.setDither(true);

      c.drawBitmap(maskBg, 0, 0, p);
      // DST_OUT erases the white-to-black ramp where the mask is opaque. The left edge keeps the
      // ramp (zero saturation), and the right edge lets the base color through.
      p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

      c.drawBitmap(mask, 0, 0, p);
      p.setXfermode(null);
    }

    canvas.drawBitmap(result1, mShiftX, mShiftY, null);

    if (result2 == null) {
      result2 = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

      Canvas c = new Canvas(result2);
      Paint p = new Paint();

      p.setFilterBitmap(false);
      p.setDither(true);

      c.drawBitmap(maskBg, 0, 0, p);
      // Here the ramp survives only toward the bottom, darkening every column down to black at the
      // bottom edge.
      p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

      c.drawBitmap(mask2, 0, 0, p);
      p.setXfermode(null);
    }

    canvas.drawBitmap(result2, mShiftX, mShiftY, null);

    // Place the cursor from the current color if it hasn't been set yet
    if (mCursorX < 0 && mCursorY < 0)
      setLocationByColor(mColor);

    if ((mCursorX >= mShiftX && mCursorX <= mShiftX + mWidth) && (mCursorY >= mShiftY && mCursorY <= mShiftY + mHeight)) {
      // Cursor position
      canvas.drawCircle(mCursorX, mCursorY, 4, cursorPaint1);
      canvas.drawCircle(mCursorX, mCursorY, 5, cursorPaint2);
    }

    super.onDraw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // This will make this view squared off
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthMeasure, heightMeasure;

    // With both sides exact the view may be non-square, and onDraw then centers a square inside
    // it. Otherwise the exact side, or the smaller size, is used for both.
    if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
      widthMeasure = widthSize;
      heightMeasure = heightSize;
    }
    else {
      if (heightMode == MeasureSpec.EXACTLY) {
        widthMeasure = heightSize;
        heightMeasure = heightSize;
      }
      else {
        if (widthMode == MeasureSpec.EXACTLY) {
          widthMeasure = widthSize;
          heightMeasure = widthSize;
        }
        else {
          widthMeasure = Math.min(widthSize, heightSize);
          heightMeasure = Math.min(widthSize, heightSize);
        }
      }
    }

    setMeasuredDimension(widthMeasure, heightMeasure);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();

    // Are we in the gradient rect
    boolean inRect = x >= mShiftX && x <= mShiftX + mWidth && y >= mShiftY && y <= mShiftY + mHeight;

    switch (event.getAction()) {
      // Start tracking if we are inside the color rect
      case MotionEvent.ACTION_DOWN:
        // A drag starts only when the press lands inside the square. Presses outside are still
        // consumed.
        mTracking = inRect;

        if (mTracking) {
          mCursorX = x;
          mCursorY = y;

          invalidate();
        }

        break;

      // Keep updating the selected color while we are tracking
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_MOVE:
        if (mTracking) {
          // If we have gone outside of the color rect, bring the cursor
          // to a natural edge until we come back into view
          if (!inRect) {
            // Clamping keeps saturation and brightness within 0..1 while the finger is outside the
            // square.
            mCursorX = Math.min(Math.max(mShiftX, x), mShiftX + mWidth);
            mCursorY = Math.min(Math.max(mShiftY, y), mShiftY + mHeight);
          }
          else {
            mCursorX = x;
            mCursorY = y;
          }

          // Only the release pushes the color into the history.
          setColorByLocation(mCursorX, mCursorY, event.getAction() == MotionEvent.ACTION_UP);

          invalidate();
        }

        mTracking = mTracking && event.getAction() != MotionEvent.ACTION_UP;

        break;
    }

    return true;
  }

  /** Register an OnColorChangedListener to be notified of color changes */
  public void setOnColorChangedListener(OnColorChangedListener listener) {
    mListener = listener;
  }

  /** Sets the "base" color used for the hue of this gradient */
  public void setBaseColor(int color) {
    // Only the hue of the selection changes, so its saturation, brightness and cursor position
    // stay put. A gray selection stays gray because its saturation is 0. The listener is not
    // notified.
    mBaseColor = getBaseColor(color);
    float hsv[] = new float[3];
    float bhsv[] = new float[3];

    Color.colorToHSV(mBaseColor, bhsv);
    Color.colorToHSV(mColor, hsv);

    // Keep setting the gradient level for the currently selected color
    // to rotate through the hue ranges
    hsv[0] = bhsv[0];
    mColor = Color.HSVToColor(hsv);

    invalidate();
  }

  /** Sets the selected color and moves the cursor to it */
  public void setColor(int color) {
    mColor = color;
    mBaseColor = getBaseColor(color);

    setLocationByColor(mColor);
    invalidate();
  }

  /** Retrieves the color currently selected by the user */
  public int getColor() {
    return mColor;
  }

  // Sets the saturation to 100% and lumination to 100%
  private int getBaseColor(int color) {
    float hsv[] = new float[3];
    Color.colorToHSV(color, hsv);
    hsv[1] = 1f;
    hsv[2] = 1f;

    return Color.HSVToColor(hsv);
  }

  private void setColorByLocation(float cursorX, float cursorY, boolean pushHistory) {
    // Hue is the base color
    float hsv[] = new float[3];

    // This will translate the measurements of the view to the X,Y of the
    // color block
    float offsetX = cursorX - mShiftX;
    // For example, in a 200 square an offset of (50, 150) gives saturation 0.25 and brightness 1 -
    // 0.75 = 0.25. Callers clamp the cursor, so both values stay within 0..1.
    float offsetY = cursorY - mShiftY;

    // The hue value determines the range for the gradient which pretty
    // much shifts the entire view to becoming whatever the hue is.
    Color.colorToHSV(mBaseColor, hsv);

    // The X represents the saturation
    hsv[1] = offsetX / mWidth;

    // The Y represents the brightness
    hsv[2] = 1 - offsetY / mHeight;

    // Get the newly selected color
    mColor = Color.HSVToColor(hsv);

    // Update anyone that might be listening for a change
    if (mListener != null)
      mListener.colorChanged(getId(), mColor, pushHistory);
  }

  private void setLocationByColor(int color) {
    float hsv[] = new float[3];
    Color.colorToHSV(color, hsv);

    // Before the first draw the size is 0. The value -1 marks the cursor as unplaced, so onDraw
    // places it later.
    if (mWidth > 0 && mHeight > 0) {
      float offsetX = hsv[1] * mWidth;
      float offsetY = (1 - hsv[2]) * mHeight;

      mCursorX = mShiftX + offsetX;
      mCursorY = mShiftY + offsetY;
    }
    else
      mCursorX = mCursorY = -1;
  }
}
