/*
 * Shows the try-me menu of processes as one button per row and starts ProcessActivity for the row
 * that is tapped. onCreate fetches the menu once from TryMeUtil.getMenu and passes it to
 * buildMenu, which fills the adapter and fixes the site in mSite. startProcess later reads mSite.
 * The options menu opens About or Preferences and disables the switch-site and parked-sessions
 * items. When Preferences returns RESULT_OK, the user is sent to LoginActivity and this menu
 * closes.
 */
package com.draterio.scanit.tryme;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.draterio.apputils.AboutActivity;
import com.draterio.scanit.R;
import com.draterio.scanit.client.LoginActivity;
import com.draterio.scanit.client.PreferenceActivity;
import com.draterio.scanit.cloud.ProcessMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This Activity shows the try-me menu of processes. Only the COUNT_PART process can be started.
 */
public class MenuActivity extends ListActivity {
	
	static final String TAG = "MenuActivity";
	/**
	 * Request code for the Preferences screen, matched again in onActivityResult.
	 */
	final static int CHANGE_USER = 1;
	
	ProcessMenuAdapter mAdapter;
    Context mContext;
    ProgressDialog mProgressDialog;
    /**
     * Set by the first buildMenu call and sent as the SITE extra to each process started.
     */
    String mSite;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.menu);
        setTitle(getString(R.string.menu_label_tryme));
        
        mContext = getApplicationContext();
        
        // Set custom adapter
        mAdapter = new ProcessMenuAdapter(mContext, new ArrayList<HashMap<String, String>>());
        setListAdapter(mAdapter);
        
		ListView lv = getListView();
		lv.setItemsCanFocus(true);
		lv.setSelection(0);
		
		ProcessMenu processMenu = TryMeUtil.getMenu(mContext);
		buildMenu(processMenu);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_menu, menu);
		
		// Disable menu items
		menu.findItem(R.id.menu_item_switch_site).setEnabled(false);
		menu.findItem(R.id.menu_item_parked_sessions).setEnabled(false);
		
		return true;
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_about:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			return true;
        
		case R.id.menu_item_preferences:
        	Intent preferencesIntent = new Intent(this, PreferenceActivity.class);
        	// Started for a result so that a completed Preferences change can force a new login.
        	startActivityForResult(preferencesIntent, CHANGE_USER);
        	return true;
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from Preferences goes to login; any other result leaves the menu open.
		if (resultCode == Activity.RESULT_OK && requestCode == CHANGE_USER) {
        	Intent loginIntent = new Intent(this, LoginActivity.class);
        	startActivity(loginIntent);
        	finish();
        }
	}
    	
    public void buildMenu(ProcessMenu processMenu) {
    	mAdapter.clear();
		
    	HashMap<String, String> mi;
    	List<HashMap<String, String>> items = processMenu.items;		

    	// The site from the first build wins. If the first menu has site "A", mSite becomes "A",
    	// and a later menu with site "B" still uses "A".
    	String site = mSite == null ? processMenu.site : mSite;
		mSite = site;
		
		for (int i = 0; i < items.size(); i++) {
			mi = items.get(i);
			mAdapter.add(mi);
		}
		
		// With no processes the list stays empty and a long toast reports it.
		if (items.isEmpty()) {
    		Resources res = getResources();
    		Toast toast = Toast.makeText(this, res.getString(R.string.missing_processes), Toast.LENGTH_LONG);
    		toast.show();
    	}
    }
    
    public void startProcess(String processName, String configId, String menuLabel) {
		Intent intent = new Intent(mContext, ProcessActivity.class);
		intent.putExtra("PROCESS_ID", processName);
		intent.putExtra("CONFIG_ID", configId);
		intent.putExtra("PROCESS_NAME", menuLabel);
		// Reads the site that buildMenu stored; it is null if buildMenu has not run.
		intent.putExtra("SITE", mSite);
		
		startActivity(intent);
    }
    
	/**
	 * Adapter for menu row
	 */
	private class ProcessMenuAdapter extends ArrayAdapter<HashMap<String, String>> {
		
		List<HashMap<String, String>> values;
		
		public ProcessMenuAdapter(Context context, List<HashMap<String, String>> values) {
			super(context, R.layout.menu_row, values);
			this.values = values;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			final String processId = values.get(position).get("PROCESS_ID");
			final String configId = values.get(position).get("CONFIG_ID");
			final String label = values.get(position).get("LABEL");
			
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = (LinearLayout) inflater.inflate(R.layout.menu_row, null);
			}

			Button button = (Button) rowView.findViewById(R.id.menu_button);
			
			// The enabled state is set both ways because a recycled button may still carry the
			// state of its previous row.
			if (!processId.equals("COUNT_PART")) {
				button.setEnabled(false);
			} else {
				button.setEnabled(true);
			}
			
			button.setText(values.get(position).get("LABEL"));
			// A new listener is attached on every bind so that a recycled button starts the
			// process of its current row, not of the row it showed before.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startProcess(processId, configId, label);
				}
			});
			
			return rowView;
		}
	}
    
}// End of MenuActivity
