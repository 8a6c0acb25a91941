/*
 * Either captures a signature or shows a stored one, depending on whether the SIGNATURE_REF_KEY
 * extra is present. In capture mode the footer buttons go back, clear the SignatureView, or return
 * its bitmap bytes under the SIGNATURE extra with RESULT_OK. In preview mode the footer is
 * replaced by a single Close button. GetSignatureAsyncTask then fetches the blob named by the
 * reference, decodes it and draws it into the same view.
 */
package com.draterio.scanit.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit.R;
import com.draterio.scanit.cloud.Blob;
import com.draterio.scanit.cloud.BlobProxy;
import com.draterio.scanit.util.IFSCloudAsyncTask;

public class SignatureActivity extends Activity
{
	SignatureView mSignatureView;

	@Override
    public void onCreate(Bundle savedBundle)
    {
    	super.onCreate(savedBundle);

        setContentView(R.layout.signature_layout);

        mSignatureView = (SignatureView) findViewById(R.id.signature);

        if (this.getIntent().hasExtra("SIGNATURE_REF_KEY"))
    		preview(this.getIntent().getStringExtra("SIGNATURE_REF_KEY"));
    	else
    		initActions();
    }

    private void preview(String signatureRef)
    {
    	LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
    	// Removes the capture buttons so that a preview can only be closed.
    	footer.removeAllViewsInLayout();

    	Button button = new Button(this);
    	button.setText("Close");
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	button.setLayoutParams(params);
    	button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				finish();
			}
		});

        footer.addView(button);


    	new GetSignatureAsyncTask(SignatureActivity.this, R.string.load_signature).execute(signatureRef);
    }

    private void initActions()
    {
    	Button button = (Button) findViewById(R.id.action_back);
        button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.putExtra("ACTION", "BACK");
				// The ACTION extra set to BACK lets the caller tell this apart from a plain cancel.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

    	button = (Button) findViewById(R.id.action_clear);
        button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				mSignatureView.Clear();
			}
		});

    	button = (Button) findViewById(R.id.action_save);
        button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Save();
			}
		});
    }

    private void Save()
    {		
		Intent intent = new Intent();
		// The caller receives the drawn signature as the byte array from SignatureView, along with
		// RESULT_OK.
		intent.putExtra("SIGNATURE", mSignatureView.getBitmapByteArray());
		setResult(RESULT_OK, intent);
        SignatureActivity.this.finish();
    }

	private class GetSignatureAsyncTask extends IFSCloudAsyncTask<String, Void, Blob[]>
	{
		public GetSignatureAsyncTask(Context context, Object notifier)
		{
			super(context, notifier);
		}

		@Override
		protected void onPostExecute(Blob[] result)
		{
			super.onPostExecute(result);

			// Only the first blob is drawn; a null or empty reply leaves the view untouched.
			if (result != null && result.length > 0)
			{
				// The blob arrives as Base64 text.
				byte[] data = Base64.decode(result[0].blob, Base64.DEFAULT);
				mSignatureView.drawByteArray(data);
			}
		}

		@Override
		protected Blob[] doInBackground(String... params)
		{
			// Reference format: sessionId|lineNo|blobId
			String refStr = params[0];
			String[] refs = refStr.split("\\|");

			BlobProxy proxy = new BlobProxy(SignatureActivity.this);
			// Exactly one blob is expected, so the page size is 1.
			proxy.setURLParameter("pageSize", "1");
			proxy.setURLParameter("page", "0");

			Blob param = new Blob();
			param.captureSessionId = Integer.parseInt(refs[0]);
			param.captureSessionLineNo = Integer.parseInt(refs[1]);
			param.blobId = Integer.parseInt(refs[2]);
			// Only blobs of type SIGNATURE are requested.
			param.contentType = "SIGNATURE";
			
			try 
			{
				return proxy.get("ScanIt.BlobResource", param);
			} 
			catch (UnauthorizedException e) 
			{
				error(e.getMessage());
			} 
			catch (OfflineException e) 
			{
				error(e.getMessage());
			} 
			catch (CloudException e) 
			{
				error(e.getMessage());
			}
			// Cloud failures go to error() and yield null, so nothing is drawn.
			return null;
		}
	}
}
