/*
 * Offers the same hue strip, saturation/brightness square, selected box and six-slot history as
 * the dialog, but as an inflatable LinearLayout with no buttons, so the host reads and writes the
 * choice through getSelectedColor and setSelectedColor. Child lookups happen in onFinishInflate,
 * so every other method needs inflation to have finished first.
 */
package com.ixlatec.color;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlatec.team.sport.R;

/**
 * This class will allow the user to pick a color from a hue/saturation
 * gradient or from a history of recently picked colors.
 */
public class ColorPickerView extends LinearLayout implements OnColorChangedListener, View.OnClickListener {
  private HueGradientView   hueGradient;
  private HueSelectionView  hueSelection;
  private ColorBoxView      selectedColor;
  private ColorBoxView      historyColor1;
  private ColorBoxView      historyColor2;
  private ColorBoxView      historyColor3;
  private ColorBoxView      historyColor4;
  private ColorBoxView      historyColor5;
  private ColorBoxView      historyColor6;

  public ColorPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    // The children are looked up here rather than in the constructor because the inflater adds
    // them only after this layout object has been created.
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
  }

  /** Callback for color changes */
  public void colorChanged(int id, int color, boolean pushHistory) {
    if (id == R.id.hueSelection) {
      // The strip changes only the hue: the gradient keeps its saturation and brightness, and the
      // box shows the recombined color.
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
          // Shifting from slot six down to slot two first preserves each old value; after A..F
          // with new color N the slots hold N,A,B,C,D,E.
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
      int c = ((ColorBoxView) v).getColor();

      // Picking a history entry resyncs all three views to it but leaves the history order
      // untouched.
      selectedColor.setColor(c);
      hueSelection.setColor(c);
      hueGradient.setColor(c);
    }
  }

  public int getSelectedColor() {
    return selectedColor.getColor();
  }

  /**
   * Setting all three keeps the cursor and hue strip consistent with the box; before inflation
   * completes, these fields are still null.
   */
  public void setSelectedColor(int color) {
    selectedColor.setColor(color);
    hueSelection.setColor(color);
    hueGradient.setColor(color);
  }
}
