/*
 * Shows the current user's process menu for one site as a list of buttons loaded from the cloud,
 * and sends each choice either to a deeper menu level or to ProcessActivity. Every load runs
 * through GetMenuAsyncTask, whose result buildMenu puts into the adapter. The first load sends no
 * site, so mSite is taken from the server's reply and is then passed with every later request, sub
 * menu and started activity. mSubMenuActive lets Back return to the top menu, and the features
 * from the last load decide whether the parked-sessions option is enabled.
 */
package com.draterio.scanit.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.draterio.apputils.AboutActivity;
import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudRecord;
import com.draterio.scanit.R;
import com.draterio.scanit.cloud.ProcessMenu;
import com.draterio.scanit.cloud.ProcessMenuProxy;
import com.draterio.scanit.util.IFSCloudAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuActivity extends ListActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	static final String COMPONENT_NOT_INSTALLED = "COMPONENTNOTINSTALLED";

	static final int SWITCH_SITE = 0;
	static final int CHANGE_USER = 1;
	static final String TAG = "MenuActivity";
	/**
	 * Never assigned, so it holds the int default of 0; the same value is the request code in
	 * buildMenu and the one matched in onRequestPermissionsResult.
	 */
	private int REQUEST_STORAGE_PERMISSIONS;

	private Context mContext;
	private String mSite;
	private ProcessMenuAdapter mAdapter;
	/**
	 * Set when a sub menu entry is opened. While it is set, Back reloads the top menu of the
	 * current site instead of leaving, and clears it.
	 */
	private Boolean mSubMenuActive = false;
	/**
	 * Feature codes from the last loaded ProcessMenu; null until the first load finishes, which
	 * keeps the parked-sessions option disabled.
	 */
	private List<String> mFeatures;

	/**
	 * Static, so other classes can read the signed-in user name once this activity has been
	 * created; it is refreshed from the current account on each onCreate.
	 */
	public static String userName;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu);

		mContext = getApplicationContext();

		// The adapter is backed by this list, and buildMenu clears and refills it through the
		// adapter, so it starts empty.
		ArrayList<HashMap<String, String>> menuSource = new ArrayList<HashMap<String, String>>();
		mAdapter = new ProcessMenuAdapter(mContext, menuSource);
		setListAdapter(mAdapter);
		userName = AccountHelper.getCurrentAccount(mContext).getUserName();

		setTitle(getString(R.string.menu_label) + "   |   " + userName);

		getListView().setItemsCanFocus(true);

		// An empty CloudRecord carries no Site, so buildMenu adopts the site named in the reply.
		new GetMenuAsyncTask(MenuActivity.this, R.string.load_menu).execute(new CloudRecord());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back from a sub menu reloads the top menu of the current site
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mSubMenuActive)
		{
            CloudRecord param = new CloudRecord();
            // mSite was set by the earlier load, so the top menu of the same site comes back.
            param.addParam("Site", mSite);
            // Only one level is tracked, so a single Back from any sub menu depth returns to the
            // top menu.
            mSubMenuActive = false;
            new GetMenuAsyncTask(MenuActivity.this, R.string.load_menu).execute(param);
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case (SWITCH_SITE) :
					// SwitchSiteActivity returns the chosen site under RESULT; an empty or missing
					// value leaves the current site and menu unchanged.
					String result = data.getStringExtra("RESULT");
					if (!TextUtils.isEmpty(result))
					{
						// Set before the load, so buildMenu keeps this site rather than the one in
						// the reply.
						mSite = result;

		    			CloudRecord param = new CloudRecord();
		    			param.addParam("Site", mSite);
		    			new GetMenuAsyncTask(MenuActivity.this, R.string.load_menu).execute(param);
					}
					break;
				case (CHANGE_USER) :
					// PreferenceActivity returns RESULT_OK after an account change or a try-me
					// click; this screen then hands over to LoginActivity and finishes itself.
					Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
					startActivity(intent);
					MenuActivity.this.finish();
					break;
			}
		}
	}

	/**
	 * Binds each menu entry, a map keyed by PROCESS_ID, CONFIG_ID, LABEL and SUB_MENU, to the
	 * button of a recycled or newly inflated menu_row.
	 */
	private class ProcessMenuAdapter extends ArrayAdapter<HashMap<String, String>> 
    {
       List<HashMap<String, String>> mValues = null;

       public ProcessMenuAdapter(Context context, List<HashMap<String, String>> objects) 
       {
          super(context, R.layout.menu_row, objects);
          mValues = objects;
       }

       @Override
       public View getView(final int position, View convertView, ViewGroup parent) 
       {
          LinearLayout v = null;
          
          final String processId = mValues.get(position).get("PROCESS_ID");
          final String configId = mValues.get(position).get("CONFIG_ID");
          final String label = mValues.get(position).get("LABEL");
          final String hasSubMenu = mValues.get(position).get("SUB_MENU");
          
          // Rows are recycled, so the button text and click listener are set again on every call
          // to match the entry at position.
          if (convertView == null)
          {
             LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             v = (LinearLayout) vi.inflate(R.layout.menu_row, null);
          }
          else
          {
             v = (LinearLayout) convertView;
          }
          
          Button button = (Button)v.findViewById(R.id.menu_button);
          button.setEnabled(true);
          button.setText(mValues.get(position).get("LABEL"));
          button.setOnClickListener(new View.OnClickListener()
          {
			public void onClick(View v) 
			{
		        // Only the text "true", in any letter case, opens a sub menu; a missing or
		        // different SUB_MENU value starts the process.
		        if (Boolean.parseBoolean(hasSubMenu))
				{
				    CloudRecord param = new CloudRecord();
				    // A sub menu is requested by its parent process id together with the current
				    // site.
				    param.addParam("ProcessId", processId);
				    param.addParam("Site", mSite);

				    mSubMenuActive = true;
		            new GetMenuAsyncTask(MenuActivity.this, R.string.load_menu).execute(param);
				}
				else
				{
					startProcess(processId, configId, label);
				}
			}           	  
          });
          
          return v;
       }
    }

	/**
	 * Loads one menu level from the ScanIt.ProcessMenu resource in the background and, on success,
	 * rebuilds the list and the options menu on the UI thread.
	 */
	private class GetMenuAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, ProcessMenu[]>
	{
		public GetMenuAsyncTask(Context context, Object notifier)
		{
			super(context, notifier);
		}

		@Override
		protected ProcessMenu[] doInBackground(CloudRecord... params)
		{
			ProcessMenuProxy proxy = new ProcessMenuProxy(mContext);
			// Requests the first page with a page size of 400 entries.
			proxy.setURLParameter("pageSize", Integer.toString(400));
			proxy.setURLParameter("page", Integer.toString(0));
			try
			{
				return proxy.get("ScanIt.ProcessMenu", params[0]);
			}
			catch (Exception e)
			{
				// Any failure is passed to error() and null is returned, so onPostExecute leaves
				// the current list as it was.
				error(e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(ProcessMenu[] result)
		{
			super.onPostExecute(result);

			if (result != null)
			{
				// Only the first ProcessMenu of the reply is used.
				ProcessMenu processMenu = result[0];
				buildMenu(processMenu);
				getListView().setSelection(0);
				mFeatures = processMenu.features;
				// Rebuilds the options menu so the parked-sessions item reflects the features just
				// loaded.
				ActivityCompat.invalidateOptionsMenu(MenuActivity.this);
			}
		}
	}

	/**
	 * Replaces the list with the entries of one menu level; when the level is empty it offers to
	 * open SwitchSiteActivity instead.
	 */
	public void buildMenu(ProcessMenu processMenu)
	{
		mAdapter.clear();

		List<HashMap<String, String>> menuList = processMenu.items;

		// Keeps a site that is already known; only when none is set yet, as on the first load, is
		// the reply's site adopted.
		mSite = mSite != null ? mSite : processMenu.site;

		for(int i = 0; i < menuList.size(); i++)
		{
			mAdapter.add(menuList.get(i));
		}

		// With no processes at this site, Yes opens site selection with the current site, whose
		// result returns to onActivityResult as SWITCH_SITE; No just closes the dialog.
		if (menuList.isEmpty())
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				    switch (which)
				    {
				        case DialogInterface.BUTTON_POSITIVE:
				            Intent intent = new Intent(MenuActivity.this, SwitchSiteActivity.class);
				            intent.putExtra("SITE", mSite);
				            startActivityForResult(intent, SWITCH_SITE);
				            break;
				        case DialogInterface.BUTTON_NEGATIVE:
				            break;
				    }
				}
			};
		
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MenuActivity.this);
			dialogBuilder.setMessage(R.string.no_processes)
				.setPositiveButton(R.string.general_yes, listener)
				.setNegativeButton(R.string.general_no, listener).show();
		}

		checkExternalStoragePermissions(this);
		// The storage permission is requested after every menu load, and the answer arrives in
		// onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS);
	}
	
	/**
	 * Reports whether WRITE_EXTERNAL_STORAGE is currently granted for the given context.
	 */
	public static boolean checkExternalStoragePermissions(Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Opens ProcessActivity for an entry without a sub menu, passing its ids, its label as the
	 * process name, and the current site.
	 */
	public void startProcess(String processId, String configId, String label)
	{
		Intent i = new Intent(mContext, ProcessActivity.class);
		i.putExtra("PROCESS_ID", processId);
		i.putExtra("CONFIG_ID", configId);
		i.putExtra("PROCESS_NAME", label);
		i.putExtra("SITE", mSite);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_menu, menu);
		// Passing true enables site switching here; the parked-sessions item still also depends on
		// mFeatures.
		setMenuOptionsEnabled(menu, true);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case (R.id.menu_item_preferences) :
				// Started for a result so that an account change or a try-me click in preferences
				// comes back as CHANGE_USER.
				startActivityForResult(new Intent(this, PreferenceActivity.class), CHANGE_USER);
				return true;
			case (R.id.menu_item_about) :
				startActivity(new Intent(this, AboutActivity.class));
				return true;
			case (R.id.menu_item_switch_site) :
				Intent intent = new Intent(this, SwitchSiteActivity.class);
				intent.putExtra("SITE", mSite);
				startActivityForResult(intent, SWITCH_SITE);
				return true;
			// Parked sessions are listed for the current site.
			case (R.id.menu_item_parked_sessions) :
				intent = new Intent(this, ParkedSessionsActivity.class);
				intent.putExtra("SITE", mSite);
				startActivity(intent);
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}

	private void setMenuOptionsEnabled(Menu menu, boolean enabled)
	{
		MenuItem item = menu.findItem(R.id.menu_item_switch_site);
		item.setEnabled(enabled);
		
		// Enabled only after a loaded menu lists the PARKEDSESSION feature, and only while the
		// options are enabled.
		boolean parkedSessionsEnabled = mFeatures != null && mFeatures.contains("PARKEDSESSION") && enabled;
		item = menu.findItem(R.id.menu_item_parked_sessions);
		item.setEnabled(parkedSessionsEnabled);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
                                             String[] permissions, int[] grantResults) 
	{
		if (requestCode == REQUEST_STORAGE_PERMISSIONS) 
		{
			// Exactly one result equal to PERMISSION_GRANTED counts as granted; any other answer,
			// including an empty result from an interrupted request, shows a warning toast.
			Log.i("PermissionExStoragee", "Received response for Storage permission request.");

			// Check if the only required permission has been granted
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				Log.i("PermissionExStoragee", "Storage permission has now been granted");
			} 
			else 
			{
				Log.i("PermissionExStoragee", "Storage permission was NOT granted.");
				Toast.makeText(this, R.string.external_storage_perm_warning, Toast.LENGTH_LONG).show();
			}
		}
	}
}
