/*
 * Screen that looks up a list of values for one data item and returns the description the user
 * picks. The intent supplies the session id, the item label, an initial search statement, the
 * input type and an optional notification. Each lookup runs a background cloud request whose
 * result replaces the whole list. A tap on a row sets the RESULT extra and closes the screen.
 */
package com.draterio.scanit.client;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit.R;
import com.draterio.scanit.cloud.DataCaptureLine;
import com.draterio.scanit.cloud.DataCaptureLineProxy;
import com.draterio.scanit.util.IFSCloudAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class LovActivity extends ListActivity
{
    /**
     * Sent as LovSearchStatement on every lookup; it starts as the intent extra and is replaced by
     * the search box text when enter is pressed.
     */
    String          lovSearchStatement;
    LovLineAdapter  mAdapter;
    Context         mContext;
    /**
     * Rows from the latest finished lookup, or null if that lookup failed; the error dialog reads
     * this to decide whether to close the screen.
     */
    DataCaptureLine[] mLovLines = null;
    ProgressDialog  mProgressDialog;
    long            mSessionId;
    TextView        lovSearch;

    /**
     * Local AsyncTask to fetch the list of values
     */
    private class GetlistOfValuesAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, DataCaptureLine[]>
    {
        public GetlistOfValuesAsyncTask(Context context, Object taskTag)
        {
            super(context, taskTag);
        }

        @Override
        protected DataCaptureLine[] doInBackground(CloudRecord... params)
        {
            // Stays null unless the request succeeds, so a failed lookup leaves the list empty.
            DataCaptureLine[] dcLines = null;
            DataCaptureLineProxy proxy = new DataCaptureLineProxy(mContext);

            // Only the first page is asked for, with room for 400 rows, so a lookup shows at most
            // that many values.
            proxy.setURLParameter("pageSize", Integer.toString(400));
            proxy.setURLParameter("page", Integer.toString(0));

            try
            {
                dcLines = proxy.get("ScanIt.Lov", params[0]);
            }
            catch (UnauthorizedException e)
            {
                // Each of these cloud failures shows an error dialog; its OK handler closes the
                // screen when no values are loaded.
                error(e.getMessage(), mOnErrorDialogOkClick);
            }
            catch (OfflineException e)
            {
                error(e.getMessage(), mOnErrorDialogOkClick);
            }
            catch (CloudException e)
            {
                error(e.getMessage(), mOnErrorDialogOkClick);
            }

            return dcLines;
        }

        @Override
        protected void onPostExecute(DataCaptureLine[] result)
        {
            super.onPostExecute(result);
            // Stores the result, which may be null, before rebuilding the list so the error
            // dialog's check sees this lookup's outcome.
            mLovLines = result;
            updateUI();
        }

        private DialogInterface.OnClickListener mOnErrorDialogOkClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Closes the screen only when there is nothing to choose from; if earlier rows are
                // still shown, the user stays here.
                if (mLovLines == null || mLovLines.length == 0)
                    finish();
            }
        };
    }

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String commandText;

        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        setContentView(R.layout.lov);

        Intent intent = getIntent();
        // Read as an int and widened into the long field; 0 when the extra is absent.
        mSessionId = intent.getIntExtra("SESSION_ID", 0);
        String notification = intent.getStringExtra("NOTIFICATION");
        // A notification shows only when it has text; otherwise the view is hidden.
        if(notification != null && !notification.isEmpty())
        {
            int notificationType = intent.getIntExtra("NOTIFICATION_TYPE", NotificationView.NOTIFY_INFO);
            showNotification(notification, notificationType);
        } else
            hideNotification();

        int inputMode = intent.getIntExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);

        lovSearch = (TextView) findViewById(R.id.input_search);
        lovSearchStatement = intent.getStringExtra("LOVSEARCHSTATEMENT");
        // The box starts with the initial statement, so the first lookup sends the same text in
        // both search parameters.
        lovSearch.setText(lovSearchStatement);
        lovSearch.setSelectAllOnFocus(true);
        
        TextView tView = (TextView) findViewById(R.id.label_data_item);
        commandText = intent.getStringExtra("DATA_ITEM");
        tView.setText(commandText);

        // Starts empty; rows appear only after the first lookup completes.
        mAdapter = new LovLineAdapter(mContext, new ArrayList<>());
        this.setListAdapter(mAdapter);

        final ListView listView = getListView();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        TextView view = (TextView) findViewById(R.id.input_search);
        view.setInputType(inputMode);

        // Run a new lookup when enter is released in the search box.
        view.setOnKeyListener(new View.OnKeyListener()
        {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acting only on the key release keeps a single enter press from running two
                // lookups.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
                {
                    TextView searchBox = (TextView) findViewById(R.id.input_search);
                    String searchValue = searchBox.getText().toString();
                    // Typed text replaces the saved statement, so this and every later lookup uses
                    // it for both search parameters until enter is pressed again.
                    lovSearchStatement = searchValue;
                    performLookup();
                    return true;
                }
                return false;
            }
        });

        // Loads the list right away, before the user types anything.
        performLookup();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // get the clicked item
        ListAdapter listAdapter = this.getListAdapter();
        DataCaptureLine line = (DataCaptureLine) listAdapter.getItem(position);
        // return its description as the result
        String result = line.dataItemDescription;
        mAdapter.notifyDataSetChanged();
        Intent data = new Intent();
        data.putExtra("RESULT", (result == null) ? "" : result);
        setResult(RESULT_OK, data);
        finish();
    }

    // Perform the dLOV lookup.
    private void performLookup()
    {
        // Builds the request from the session id, the current search box text and the saved
        // statement; each call starts a new task, and each one replaces the list when it finishes.
        CloudRecord record = new CloudRecord();
        record.addParam("SessionId", mSessionId);

        TextView searchBox = (TextView) findViewById(R.id.input_search);
        String searchValue = searchBox.getText().toString();
        record.addParam("DataItemDescription", searchValue);

        record.addParam("LovSearchStatement", lovSearchStatement);

        GetlistOfValuesAsyncTask getLovs = new GetlistOfValuesAsyncTask(this, R.string.lov_data);
        getLovs.execute(record);
    }

    private void updateUI()
    {
        // The list is cleared before refilling, so a failed or empty lookup leaves no rows from an
        // earlier search.
        mAdapter.clear();
        if (mLovLines != null && mLovLines.length > 0)
        {
            for (int i = 0; i < mLovLines.length; i++)
            {
                mAdapter.add(mLovLines[i]);
            }
        }
    }

    /**
     * Adapter that shows each line with its description as the title and its value below it.
     */
    private class LovLineAdapter extends ArrayAdapter<DataCaptureLine>
    {
        private final Context     context;
        private final List<DataCaptureLine> values;

        public LovLineAdapter(Context context, List<DataCaptureLine> values)
        {
            // The same list is handed to the base adapter, so add and clear change the list that
            // getView reads.
            super(context, R.layout.lov_list_row, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelativeLayout rowView = null;
            // A recycled row is reused when the list offers one, and a new row is inflated only
            // when none is given.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = (RelativeLayout) inflater.inflate(R.layout.lov_list_row, null);
            }
            else
            {
                rowView = (RelativeLayout) convertView;
            }

            DataCaptureLine line = values.get(position);
            TextView title = (TextView) rowView.findViewById(R.id.list_title);
            title.setText(line.dataItemDescription);
            TextView item = (TextView) rowView.findViewById(R.id.list_item);
            item.setText(line.dataItemValue);
            
            return rowView;
        }
    }

    private void showNotification(String notification, int type)
    {
        NotificationView notificationView = (NotificationView) findViewById(R.id.notification);

        // if the message has an 'ORA-nnn: ...: ' prefix, show only the text after it
        String[] str = notification.split("ORA-[0-9]+:\\s*.*:\\s*");
        notification = str.length > 1 ? str[1] : str[0];

        notificationView.setText(notification);
        // Unknown types show as info.
        switch (type)
        {
            case NotificationView.NOTIFY_INFO:
                notificationView.setInfo(true);
                break;
            case NotificationView.NOTIFY_ERROR:
                notificationView.setError(true);
                break;
            case NotificationView.NOTIFY_SUCCESS:
                notificationView.setSuccess(true);
                break;
            default:
                notificationView.setInfo(true);
        }
        notificationView.setVisibility(View.VISIBLE);
    }

    private void hideNotification()
    {
        // Checked for null so the call does nothing when the layout has no notification view.
        View notification = findViewById(R.id.notification);
        if (notification != null)
        {
            notification.setVisibility(View.GONE);
        }
    }
}
