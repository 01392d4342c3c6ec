/*
 * Shows a color picker in which a hue strip (hueSelection) sets the hue of a saturation/brightness
 * square (hueGradient), whose pick is mirrored into the selectedColor box and, when a drag ends,
 * pushed onto a six-slot history of ColorBoxViews. Child views report back through colorChanged,
 * and the history boxes and the two buttons report through onClick. Okay hands the selected color
 * to the listener given at construction and dismisses, while Cancel closes without calling it.
 */
package com.ixlatec.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ixlatec.team.sport.R;

/**
 * This class will allow the user to pick a color from a hue/saturation
 * gradient or from a history of recently picked colors.
 */
public class ColorPickerDialog extends Dialog implements OnColorChangedListener, View.OnClickListener {
  private HueGradientView   hueGradient;
  private HueSelectionView  hueSelection;
  private ColorBoxView      selectedColor;
  private ColorBoxView      historyColor1;
  private ColorBoxView      historyColor2;
  private ColorBoxView      historyColor3;
  private ColorBoxView      historyColor4;
  private ColorBoxView      historyColor5;
  private ColorBoxView      historyColor6;
  private View              mOkayButton;
  private View              mCancelButton;
  private OnColorChangedListener mListener;
  private int               mInitialColor;

  /**
   * The initial color is only stored here, because the child views do not exist until onCreate
   * inflates the layout.
   */
  public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
    super(context);
    mListener = listener;
    mInitialColor = initialColor;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initializeView();

    setTitle("Pick a Color");
  }

  private void initializeView() {
    setContentView(R.layout.color_picker);

    hueGradient = (HueGradientView) findViewById(R.id.hueGradient);
    hueGradient.setOnColorChangedListener(this);

    hueSelection = (HueSelectionView) findViewById(R.id.hueSelection);
    hueSelection.setOnColorChangedListener(this);

    selectedColor = (ColorBoxView) findViewById(R.id.selectedColor);

    historyColor1 = (ColorBoxView) findViewById(R.id.historyColor1);
    historyColor1.setOnClickListener(this);

    historyColor2 = (ColorBoxView) findViewById(R.id.historyColor2);
    historyColor2.setOnClickListener(this);

    historyColor3 = (ColorBoxView) findViewById(R.id.historyColor3);
    historyColor3.setOnClickListener(this);

    historyColor4 = (ColorBoxView) findViewById(R.id.historyColor4);
    historyColor4.setOnClickListener(this);

    historyColor5 = (ColorBoxView) findViewById(R.id.historyColor5);
    historyColor5.setOnClickListener(this);

    historyColor6 = (ColorBoxView) findViewById(R.id.historyColor6);
    historyColor6.setOnClickListener(this);

    mOkayButton = findViewById(R.id.okayButton);
    mOkayButton.setOnClickListener(this);

    mCancelButton = findViewById(R.id.cancelButton);
    mCancelButton.setOnClickListener(this);

    // All three views get the initial color so the box, the hue strip and the gradient cursor
    // agree before the first touch; HueGradientView.setColor also derives its full-saturation base
    // color from it.
    selectedColor.setColor(mInitialColor);
    hueSelection.setColor(mInitialColor);
    hueGradient.setColor(mInitialColor);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Use a 32-bit window format for the gradients
    try {
      this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    catch (Exception ex) {
      // A failure to change the format is only logged, so the dialog still opens in the default
      // window format.
      Log.e(this.getClass().getName(), ex.getMessage());
    }
  }

  /** Callback for color changes */
  public void colorChanged(int id, int color, boolean pushHistory) {
    if (id == R.id.hueSelection) {
      // setBaseColor keeps the gradient's current saturation and brightness and swaps in the new
      // hue, so the box is read back from the gradient rather than set to the strip's raw color.
      hueGradient.setBaseColor(color);
      selectedColor.setColor(hueGradient.getColor());
    }
    else {
      if (id == R.id.hueGradient) {
        selectedColor.setColor(color);

        // When the gradient reports a finished selection we move the
        // current history colors down the line and push the new color
        // into the first slot.
        if (pushHistory) {
          // Copies run from the last slot upward so each box reads its neighbour before it is
          // overwritten; for history A,B,C,D,E,F and new color N the row becomes N,A,B,C,D,E and F
          // is dropped.
          historyColor6.setColor(historyColor5.getColor());
          historyColor5.setColor(historyColor4.getColor());
          historyColor4.setColor(historyColor3.getColor());
          historyColor3.setColor(historyColor2.getColor());
          historyColor2.setColor(historyColor1.getColor());
          historyColor1.setColor(color);
        }
      }
    }
  }

  /** Callback for button/multi-click events */
  public void onClick(View v) {
    // ColorBox's
    if (v instanceof ColorBoxView) {
      // A history box click restores that color into all three views without changing the history
      // order.
      int c = ((ColorBoxView) v).getColor();

      selectedColor.setColor(c);
      hueSelection.setColor(c);
      hueGradient.setColor(c);
    }
    else if (v.getId() == R.id.okayButton) {
      // The result goes out through the same colorChanged callback, tagged with the selectedColor
      // id and pushHistory false.
      mListener.colorChanged(R.id.selectedColor, selectedColor.getColor(), false);
      dismiss();
    }
    else if (v.getId() == R.id.cancelButton)
      cancel();
  }
}
