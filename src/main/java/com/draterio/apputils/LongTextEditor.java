package com.draterio.apputils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Activity that edits text passed in KEY_TEXT. It returns RESULT_OK with the edited text in
 * KEY_TEXT, or RESULT_CANCELED when read only.
 */
public class LongTextEditor extends Activity implements View.OnClickListener
{
    /** Key value for text to edit. */
	public static final String KEY_TEXT = "edit_text";
	
    /** Key value for max length of text entered in edit box. */
    public static final String KEY_MAX_LENGTH = "max_length";
    
    /** Key value for caption, which will be set as title in this activity. */
    public static final String KEY_CAPTION = "caption";

    /** Key value for if empty text is allowed. */
    public static final String KEY_EMPTY_TEXT_ALLOWED = "empty_text_allowed";

    /** Key value for read only. */
    public static final String KEY_READ_ONLY = "read_only";

    // UI stuff
    private Button btnOk;
    private EditText txtText;

    // Extras and state information
	private int maxLength;
	private boolean emptyTextAllowed;
	private boolean readOnly;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.long_text_editor_layout);

        // Get control references and initialize listeners, etc.
        btnOk = (Button)findViewById(R.id.long_text_editor_ok_button);
        txtText = (EditText)findViewById(R.id.long_text_editor_text);
        btnOk.setOnClickListener(this);
        
        // Read extras passed to activity and update respective state
        Intent intent = getIntent();
        // The default of -1 means no limit. Any value of 0 or less turns the length check off.
        maxLength = intent.getIntExtra(KEY_MAX_LENGTH, -1);
        // Empty text is allowed unless the caller passes false.
        emptyTextAllowed = intent.getBooleanExtra(KEY_EMPTY_TEXT_ALLOWED, true);
        readOnly = intent.getBooleanExtra(KEY_READ_ONLY, false);
        
        if (savedInstanceState == null)
        	// Set text first time activity is created, not on orientation change and the like.
        	txtText.setText(intent.getStringExtra(KEY_TEXT));
        
        if (readOnly)
        {
        	// Disabling the field and removing focus together prevent editing and bring up no
        	// keyboard.
        	txtText.setEnabled(false);
        	txtText.setFocusable(false);
        }
        
		String caption = intent.getStringExtra(KEY_CAPTION);
		if (!TextUtils.isEmpty(caption))
			setTitle(caption);
    }
    
    @Override
	public void onClick(View v)
	{
		if (v == btnOk)
		{
			// In read-only mode the text is never returned, even if unchanged.
			if (readOnly)
			{
				setResult(RESULT_CANCELED);
			}
			else
			{
				String text = txtText.getText().toString();
				// The empty check runs before the length check. For example, with maxLength 10 and
				// 12 characters, the message is formatted with 10 and 12.
				if (!emptyTextAllowed && TextUtils.isEmpty(text))
				{
					Toast.makeText(this, R.string.long_text_editor_empty_text_not_allowed, Toast.LENGTH_LONG).show();
					return;
				}
				else if (!TextUtils.isEmpty(text) && maxLength > 0 && text.length() > maxLength)
				{
					Toast.makeText(this, 
							String.format(getString(R.string.long_text_editor_text_to_long), maxLength, text.length()),
							Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					// Return entered text and close down activity
					Intent resultIntent = new Intent();
					resultIntent.putExtra(KEY_TEXT, text);
					setResult(RESULT_OK, resultIntent);
			    }
			}
			finish();
		}
    }
}
