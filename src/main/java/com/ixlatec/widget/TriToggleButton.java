package com.ixlatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Toast;

import com.ixlatec.team.sport.R;

public class TriToggleButton extends Button
{
	private static final String TAG = "TriToggleButton";

	private static final int[] STATE_ONE_SET = {R.attr.state_one};
	private static final int[] STATE_TWO_SET = {R.attr.state_two};
	private static final int[] STATE_THREE_SET = {R.attr.state_three};

	/**
	 * Each state maps to a drawable state and a text slot: 0 is state_one and text[0], 1 is
	 * state_two and text[1], -1 is state_three and text[2].
	 */
	private int _state;
	private String _state_text[] = new String[3];

	public TriToggleButton(Context context)
	{
		super(context);
		initialize(context, null);
	}

	public TriToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context, attrs);
	}

	public TriToggleButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs)
	{
		_state = 0; // set default
		if (attrs != null) {
			// Custom attributes are read from the namespace built from the app package name.
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName().replaceAll("/", ".");
			// Only the first attribute set to true counts, in the order one, two, three.
			if (attrs.getAttributeBooleanValue(namespace, "state_one", false)) {
				_state = 0; // redundant but left to be explicit
			} else if (attrs.getAttributeBooleanValue(namespace, "state_two", false)) {
				_state = 1;
			} else if (attrs.getAttributeBooleanValue(namespace, "state_three", false)) {
				_state = -1;
			}
			_state_text[0] = attrs.getAttributeValue(namespace, "state_one_text");
			// A missing text attribute becomes "" so no null reaches the text array.
			_state_text[0] = (_state_text[0] == null) ? "" : _state_text[0];
			_state_text[1] = attrs.getAttributeValue(namespace, "state_two_text");
			_state_text[1] = (_state_text[1] == null) ? "" : _state_text[1];
			_state_text[2] = attrs.getAttributeValue(namespace, "state_three_text");
			_state_text[2] = (_state_text[2] == null) ? "" : _state_text[2];
		}
		setButtonText();

	}

	@Override
	public boolean performClick()
	{
		nextState();
		// The state advances before the click listeners run, so they see the new state.
		return super.performClick();
	}

	@Override
	/**
	 * Where the button's state is set and retrieved. 
	 * Must include unchecked state and any other custom 
	 * states which is 3 states in this case.
	 */
	protected int[] onCreateDrawableState(int extraSpace)
	{
		// reserve room for the three custom states
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
		// Exactly one custom state is merged, matching _state.
		if (_state == 0) {
			mergeDrawableStates(drawableState, STATE_ONE_SET);
		} else if (_state == 1) {
			mergeDrawableStates(drawableState, STATE_TWO_SET);
		} else if (_state == -1) {
			mergeDrawableStates(drawableState, STATE_THREE_SET);
		}

		return drawableState;
	}

	/**
	 * NOTE: if we weren't using 3 custom states then we could have used the built in Checkable interface to set state
	 * Key: custom states managed in onCreateDrawableState(); 3
	 * Approach: create a custom state variable that acts as a counter (_state)
	 * Process Flow:
	 * perfomClick() increments state count
	 * onCreateDrawableState() adds additional states based on state
	 */

	/**
	 * Helper method to set state of button to a specific setting
	 */
	public void setState(int state)
	{
		// values outside -1..1 are ignored
		if (state >= -1 && state <= 1) {
			_state = state;
			setButtonText();
			refreshDrawableState();
		}
	}

	/**
	 * Helper method to evaluate current state
	 */
	public int getState()
	{
		return _state;
	}

	/**
	 * Looks confusing -- cycling up through the states
	 */
	public void nextState()
	{
		// The states cycle forward 0 → 1 → -1 → 0.
		_state++;
		if (_state > 1) {
			_state = -1;
		}
		// Going through setState keeps the text and drawable state in step with _state.
		setState(_state);
	}

	/**
	 * Cycling back through the states
	 */
	public void previousState()
	{
		// The states cycle backward 0 → -1 → 1 → 0.
		_state--;
		if (_state < -1) {
			_state = 1;
		}
		setState(_state);
	}

	private void setButtonText()
	{
		switch (_state) {
			case -1:
				setText(_state_text[2]);
				break;
			case 0:
				setText(_state_text[0]);
				break;
			case 1:
				setText(_state_text[1]);
				break;
			// The shown setters keep _state within -1..1, so this branch is not reached through
			// them.
			default:
				setText("N/A");
		}
	}

	private void showShortToast(String message)
	{
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

}
