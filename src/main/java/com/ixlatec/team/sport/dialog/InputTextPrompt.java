/*
 * Dialog-styled activity that asks for one line of text and returns it to the caller. Its options
 * are the prompt, the input type, a default text, and whether empty input is allowed. They come
 * from the launching intent on first start, or from the saved state after recreation. A text
 * watcher keeps the OK button enabled only when the input is acceptable. OK returns the text under
 * EXTRA_RESULT_TEXT with RESULT_OK, while Cancel finishes without setting any result.
 */
package com.ixlatec.team.sport.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlatec.team.sport.R;

public class InputTextPrompt extends Activity {
	
	public static final String EXTRA_RESULT_TEXT = "TEXT";
	public static final String EXTRA_ALLOWEMPTY = "ALLOW_EMPTY_VALUE";
	public static final String EXTRA_PROMPT = "PROMPT";
	public static final String EXTRA_INPUT_TYPE = "INPUT_TYPE";
	public static final String EXTRA_DEFAULT_TEXT = "DEFAULT_TEXT";
	
	private Button mOkButton;
	private TextView mPrompt;
	private EditText mText;
	private boolean allowEmpty = false;
	private String prompt = "";
	private int inputType = InputType.TYPE_CLASS_TEXT;
	private String defaultText = null;
	
	/**
	 * Re-evaluates the OK button on every edit; the before/after callbacks are not needed.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setOkButton();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before setContentView, because window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inputtextprompt);
		// Applied after setContentView so the dialog window spans the full width but is only as
		// tall as its content.
		this.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// A non-null icicle means the activity is being recreated. Its saved values win over the
		// intent, and DEFAULT_TEXT then holds whatever the user had typed.
		allowEmpty = icicle != null ? 
				icicle.getBoolean(EXTRA_ALLOWEMPTY, false) :
					getIntent().getBooleanExtra(EXTRA_ALLOWEMPTY, false);
		prompt = icicle != null ? 
				icicle.getString(EXTRA_PROMPT) :
					getIntent().getStringExtra(EXTRA_PROMPT);
		inputType = icicle != null ? 
				icicle.getInt(EXTRA_INPUT_TYPE) :
					getIntent().getIntExtra(EXTRA_INPUT_TYPE, InputType.TYPE_CLASS_TEXT);
		defaultText = icicle != null ? 
				icicle.getString(EXTRA_DEFAULT_TEXT) :
					getIntent().getStringExtra(EXTRA_DEFAULT_TEXT);
		
		mPrompt = (TextView) findViewById(R.id.prompt);
		mText = (EditText) findViewById(R.id.text);
		mOkButton = (Button) findViewById(R.id.okButton);
		mOkButton.setOnClickListener(mOkClicked);
		
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mPrompt.setText(prompt);
		mText.setInputType(inputType);
		mText.setText(defaultText);
		// Places the cursor after the default text; for "abc" the selection is at 3, and with no
		// default text it is at 0.
		mText.setSelection(defaultText != null ? defaultText.length() : 0);
		// Attached after setText, so the initial text does not fire the watcher; setOkButton is
		// therefore called once explicitly below.
		mText.addTextChangedListener(mTextWatcher);
		
		setOkButton();
	}
	
	private void setOkButton() {
		String typedname = mText.getText().toString();
		// Whitespace-only input counts as empty, so "  " disables OK unless allowEmpty is set.
		if (allowEmpty || typedname.trim().length() != 0) {
			mOkButton.setEnabled(true);
		} else {
			mOkButton.setEnabled(false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outcicle) {
	    // Saves the current edited text under the default-text key, so a recreated instance shows
	    // what was typed rather than the original default.
	    outcicle.putString(EXTRA_DEFAULT_TEXT, mText.getText().toString());
	    outcicle.putBoolean(EXTRA_ALLOWEMPTY, allowEmpty);
	    outcicle.putInt(EXTRA_INPUT_TYPE, inputType);
	    outcicle.putString(EXTRA_PROMPT, prompt);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private View.OnClickListener mOkClicked = new View.OnClickListener() {
		public void onClick(View v) {
			String text = mText.getText().toString();
			if (allowEmpty || (text != null && text.length() > 0)) {
				Intent data = new Intent();
				data.putExtra(EXTRA_RESULT_TEXT, text);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	};
}
