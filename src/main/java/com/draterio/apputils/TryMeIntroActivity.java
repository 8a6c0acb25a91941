/*
 * Shows the trial agreement screen and finishes with RESULT_OK when its OK button is pressed;
 * leaving any other way returns the default cancelled result.
 */
package com.draterio.apputils;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class TryMeIntroActivity extends IFSActivity implements View.OnClickListener {

    private static final String TAG = "TryMeIntroActivity";
    /**
     * Derived from the tag's hash, so it is the same on every run and callers can match it in
     * onActivityResult.
     */
    public final static int REQUEST_CODE = Math.abs(TAG.hashCode());
    
    private Button btnOk;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trial_agreement_layout);
        
        btnOk = (Button) findViewById(R.id.trial_agreement_btn_ok);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == btnOk) {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }
}
