/*
 * Lists the parked capture sessions of one site and resumes the session the user picks.
 * GetParkedSessionsAsyncTask serves both steps against the ScanIt.ParkedSession resource. The
 * first call sends only the site from the SITE extra and fills the list; a click sends the chosen
 * session with Activate set to true. The first session in the reply decides the outcome: if its
 * activate field is true, ProcessActivity starts for it, and otherwise the sessions are added to
 * the list. The screen finishes whenever it stops.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit.R;
import com.draterio.scanit.cloud.Session;
import com.draterio.scanit.cloud.SessionProxy;
import com.draterio.scanit.util.IFSCloudAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ParkedSessionsActivity extends ListActivity 
{
	ProgressDialog mProgressDialog;
	ParkedSessionsAdapter mAdapter;
	Session[] mSessions;
	Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		setContentView(R.layout.parked_sessions);

		ArrayList<Session> sessions = new ArrayList<Session>();
		mAdapter = new ParkedSessionsAdapter(mContext, sessions);
		setListAdapter(mAdapter);

		CloudRecord param = new CloudRecord();
		param.addParam("Site", getIntent().getStringExtra("SITE"));

		new GetParkedSessionsAsyncTask(ParkedSessionsActivity.this, R.string.load_parked_sessions).execute(param);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Finishing on stop means that going back from a resumed session lands on the screen below
		// this list, not on the list itself.
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);

		Session session = (Session)getListAdapter().getItem(position);
		// The chosen session's fields are sent with Activate true, and the reply is handled by the
		// same onPostExecute as the initial load.
		CloudRecord param = new CloudRecord();
		param.addParam("Id", session.id);
		param.addParam("ProcessId", session.processId);
		param.addParam("ConfigId", session.configId);
		param.addParam("ProcessName", session.processName);
		param.addParam("Site", session.site);
		param.addParam("Activate", "true");

		new GetParkedSessionsAsyncTask(ParkedSessionsActivity.this, R.string.load_parked_sessions).execute(param);
	}

	private void startProcess(long id, String processId, String configId, String processName, String site)
	{
		Intent intent = new Intent(this, ProcessActivity.class);

		// SESSION_ID is passed only from here; MenuActivity starts ProcessActivity without it.
		intent.putExtra("SESSION_ID", id);
		intent.putExtra("PROCESS_ID", processId);
		intent.putExtra("CONFIG_ID", configId);
		intent.putExtra("PROCESS_NAME", processName);
		intent.putExtra("SITE", site);

		startActivity(intent);
	}

	private class GetParkedSessionsAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, Session[]>
	{
		public GetParkedSessionsAsyncTask(Context context, Object notifier)
		{
			super(context, notifier);
		}

		@Override
		protected Session[] doInBackground(CloudRecord... params)
		{
			SessionProxy proxy = new SessionProxy(mContext);
			// Requests the first page with a page size of 400 sessions.
			proxy.setURLParameter("pageSize", Integer.toString(400));
			proxy.setURLParameter("page", Integer.toString(0));
			try 
			{
				return proxy.get("ScanIt.ParkedSession", params[0]);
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

			// Each of the three cloud failures is passed to error() and null is returned, so
			// onPostExecute changes nothing.
			return null;
		}

		@Override
		protected void onPostExecute(Session[] result)
		{
			super.onPostExecute(result);

			// A null or empty reply leaves the list as it was.
			if (result != null && result.length > 0)
			{
				mSessions = result;

				// If activate=true start process with first session
				if(Boolean.parseBoolean(mSessions[0].activate))
				{
					// Only the first session is checked and started; any others in the same reply
					// are ignored.
					Session s = mSessions[0];
					startProcess(s.id, s.processId, s.configId, s.processName, s.site);
				}
				else 
				{
					// The adapter appends, so each reply that does not activate a session adds its
					// sessions after any already shown.
					for(int i = 0; i < mSessions.length; i++)
						mAdapter.add(mSessions[i]);
				}
			}
		}
	}

	/**
	 * Renders each session as its id, its process name with status, and its date in a
	 * parked_session_row, reusing a recycled row when one is given.
	 */
	private class ParkedSessionsAdapter extends ArrayAdapter<Session> 
	{
		private final List<Session> sessions;
		private final Context context;

		public ParkedSessionsAdapter(Context context, List<Session> sessions) 
		{
			super(context, R.layout.parked_sessions, sessions);
			this.sessions = sessions;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			RelativeLayout relLayout;

			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				relLayout = (RelativeLayout) inflater.inflate(R.layout.parked_session_row, null);
			}
			else 
			{
				relLayout = (RelativeLayout) convertView;
			}

			Session session = sessions.get(position);

			TextView rowTitle = (TextView) relLayout.findViewById(R.id.row_title);
			rowTitle.setText(String.valueOf(session.id));

			TextView rowItem = (TextView) relLayout.findViewById(R.id.row_item);
			rowItem.setText(session.processName + " - " + session.status);

			TextView rowDate = (TextView) relLayout.findViewById(R.id.row_date);
			rowDate.setText(session.date);

			return relLayout;
		}
	}
}
