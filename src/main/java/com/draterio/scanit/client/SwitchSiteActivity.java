/*
 * Shows the sites fetched from the cloud and lets the user pick one, returning the choice to the
 * calling screen. onCreate reads the current site from the "SITE" extra, attaches an empty adapter
 * and starts GetSitesAsyncTask in the background. When the task finishes, onPostExecute adds each
 * returned Site to the adapter. The adapter puts a check icon on the row whose contract equals
 * mSite. Tapping a row stores that row's contract in mSite and finishes with RESULT_OK and a
 * "RESULT" extra.
 */
package com.draterio.scanit.client;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit.R;
import com.draterio.scanit.cloud.Site;
import com.draterio.scanit.cloud.SiteProxy;
import com.draterio.scanit.util.IFSCloudAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SwitchSiteActivity extends ListActivity {

	/**
	 * Application context, shared by the adapter's inflater and by the SiteProxy built in the
	 * background task.
	 */
	Context mContext;
	/**
	 * Contract of the selected site; it starts as the caller's "SITE" extra, which may be null,
	 * and is replaced when a row is tapped.
	 */
	String mSite;
	/**
	 * Last array returned by the fetch; the adapter keeps its own list of the same Site objects.
	 */
	Site[] mSiteLines;
	SwitchSiteAdapter mAdapter;
	ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();		
		setContentView(R.layout.switch_site);
	
		Intent intent = getIntent();
		mSite = intent.getStringExtra("SITE");
		
		// The list starts empty so the screen can show before the fetch returns; rows appear only
		// as onPostExecute adds them.
		mAdapter = new SwitchSiteAdapter(mContext, new ArrayList<Site>());
		setListAdapter(mAdapter);
		
		GetSitesAsyncTask getSitesTask = new GetSitesAsyncTask(SwitchSiteActivity.this, R.string.load_sites);
		// One blank CloudRecord is passed, and doInBackground sends only records[0] with the
		// request.
		getSitesTask.execute(new CloudRecord[] {new CloudRecord()});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The contract is taken from the tapped item, so the result carries the site key rather
		// than its display text.
		mSite = ((Site) getListAdapter().getItem(position)).getContract();
		mAdapter.notifyDataSetChanged();
		returnResult();
	}
	
	private void returnResult() {				
		Intent intent = new Intent();
		// A null selection is sent as an empty string, so the caller always receives a non-null
		// "RESULT" extra.
		intent.putExtra("RESULT", mSite == null?"":mSite);
		setResult(RESULT_OK, intent);
        finish();
	}	

	private class SwitchSiteAdapter extends ArrayAdapter<Site>{

		private final Context context;
		private final List<Site> values;

		public SwitchSiteAdapter(Context context, List<Site> sites) {
			super(context, R.layout.switch_site_row, sites);
			this.values = sites;
			this.context = context;

		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rowView;

			//check cache
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = (RelativeLayout) inflater.inflate(
						R.layout.switch_site_row, null);
			} else {
				rowView = (RelativeLayout) convertView;
			}

			// Rows are filled from the list passed to the constructor, the same list that add()
			// appends to.
			Site site = values.get(position);
			final TextView titleView = (TextView) rowView.findViewById(R.id.row_title);
			titleView.setText(site.contract);
			final TextView itemView = (TextView) rowView.findViewById(R.id.row_item);
			itemView.setText(site.description);
			final ImageView iconView = (ImageView) rowView.findViewById(R.id.row_image);
			// The icon is cleared first because a recycled row may still show the check from
			// another site.
			iconView.setImageDrawable(null);
			// A null mSite marks no row; otherwise only the row whose contract equals it gets the
			// check.
			if (mSite != null && mSite.equals(site.contract))
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.checked));

			return rowView;
		}
	}	
	
	/* Async Task classes follow */
	private class GetSitesAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, Site[]> {

		public GetSitesAsyncTask(Context context, Object msg) {
			super(context, msg);
		}

		@Override
		protected Site[] doInBackground(CloudRecord... records) {
			SiteProxy proxy = new SiteProxy(SwitchSiteActivity.this.mContext);
			// Page 0 with a page size of 400 is requested, so the sites come back in a single
			// call.
			proxy.setURLParameter("pageSize", Integer.toString(400));
			proxy.setURLParameter("page", Integer.toString(0));
			try {
				return proxy.get("ScanIt.SwitchSite", records[0]);
			} catch (UnauthorizedException e) {
				// For each of the three failure kinds, its message is passed to error, and control
				// then falls through to the null return.
				error(e.getMessage());
			} catch (OfflineException e) {
				error(e.getMessage());
			} catch (CloudException e) {
				error(e.getMessage());
			}
			//react as though result is empty
			return null;
		}
		
		@Override
		protected void onPostExecute(Site[] sites) {
			super.onPostExecute(sites);
			// A null result leaves the list as it was, which on first load is empty.
			if (sites != null) {
			 mSiteLines = sites;
				for (int i=0;i<mSiteLines.length;i++)
					mAdapter.add(mSiteLines[i]);
			}
		}
	}	
}
