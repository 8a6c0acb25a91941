/*
 * Shows a list-of-values picker for the try-me flow: it loads value lines from TryMeUtil.lov()
 * into a single-choice list and sends the chosen line's description back to the calling activity.
 * onCreate labels the screen with the DATA_ITEM extra and sets the search field's input type from
 * the INPUTTYPE extra. It then runs a lookup right away, and runs it again on each Enter in the
 * search field. performLookup stores the lines in mLovLines, and updateUI copies them into
 * mAdapter, which renders each line as a description title over its value.
 */
package com.draterio.scanit.tryme;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draterio.scanit.R;
import com.draterio.scanit.cloud.DataCaptureLine;
import com.draterio.scanit.util.Progress;

import java.util.ArrayList;
import java.util.List;

public class LovActivity extends ListActivity {
	
	LovLineAdapter mAdapter;
	Context mContext;
	ProgressDialog mProgressDialog;
	
	/**
	 * Holds the latest lookup result; null or empty leaves the list blank.
	 */
	DataCaptureLine[] mLovLines = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		Intent intent = getIntent();
		
		setContentView(R.layout.lov);
        setTitle(getString(R.string.lov_label_tryme));
        
        // The adapter starts with an empty list, and updateUI fills it after each lookup.
        mAdapter = new LovLineAdapter(mContext, new ArrayList<DataCaptureLine>());
        setListAdapter(mAdapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        TextView dataItemLabel = (TextView) findViewById(R.id.label_data_item); 
        dataItemLabel.setText(intent.getStringExtra("DATA_ITEM"));
        
        // Falls back to plain text input when the caller sets no INPUTTYPE extra.
        int inputType = intent.getIntExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);
        TextView inputSearch = (TextView) findViewById(R.id.input_search);
        inputSearch.setInputType(inputType);
        
        inputSearch.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
	            // A single Enter press sends both a down and an up event, so matching only
	            // ACTION_UP runs one lookup per press; returning true consumes the event.
	            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
	            	performLookup();
	            	return true;
	            }
	            return false;
			}
        });
        
        // Runs the first lookup so the list is filled as soon as the screen opens.
        performLookup();
	}
	
	/**
	 * Finish activity when an LOV value is selected
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
	 	super.onListItemClick(list, view, position, id);
    	DataCaptureLine lovData = (DataCaptureLine) getListAdapter().getItem(position);
		String result = lovData.dataItemDescription;
    	mAdapter.notifyDataSetChanged();
    	
    	Intent data = new Intent();
    	// A null description becomes an empty string, so the caller always gets a non-null RESULT.
    	data.putExtra("RESULT", result == null ? "" : result);
    	setResult(Activity.RESULT_OK, data);
    	
    	finish();
	}
	
	private class LovLineAdapter extends ArrayAdapter<DataCaptureLine> {

		private final Context context;
		private final List<DataCaptureLine> values;
		
		public LovLineAdapter(Context context, List<DataCaptureLine> values) {
			super(context, R.layout.lov_list_row, values);
			
			this.values = values;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given and inflates a new one only otherwise.
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = (RelativeLayout) inflater.inflate(R.layout.lov_list_row, null);
			}
			
			// values is the same list handed to super, so the add and clear calls in updateUI are
			// seen here.
			DataCaptureLine entry = values.get(position);
			TextView title = (TextView) rowView.findViewById(R.id.list_title);
			title.setText(entry.dataItemDescription);
			
			TextView item = (TextView) rowView.findViewById(R.id.list_item);
			item.setText(entry.dataItemValue);
			
			return rowView;
		}			
	}
	
	private void performLookup() {
		
		// The progress indicator wraps a lookup that runs on the calling thread, and it is
		// dismissed once the list is rebuilt.
		Progress.show(this, R.string.lov_data);
		
		mLovLines = TryMeUtil.lov();
        updateUI();
        Progress.dismiss();
	}
	
	private void updateUI() {
		
		// Clears first so that repeated lookups replace the rows instead of appending to them.
		mAdapter.clear();
		
		if (mLovLines != null && mLovLines.length > 0) {
			for (int i = 0; i < mLovLines.length; i++) {
				mAdapter.add(mLovLines[i]);
	        }
		}
	}
}
