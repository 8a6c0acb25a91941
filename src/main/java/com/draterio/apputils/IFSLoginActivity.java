package com.draterio.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

/**
 * Abstract login screen with Log In, tap-text and Try Me controls. Subclasses supply
 * getMainActivityIntent and may override the protected hooks.
 */
public abstract class IFSLoginActivity extends Activity
	implements View.OnClickListener
{
    private static final String TAG = IFSLoginActivity.class.getSimpleName();

    /**
     * Dialog ids used by showDialog and onCreateDialog.
     */
    private static final int DOWNLOAD_ACCT_MANAGER = 3;
    private static final int CREATE_ACCOUNT = 4;
    /**
     * Store package names. The market link is opened only if one of these is installed.
     */
    private static final String PLAY_NAME_NEW = "com.android.vending";
    private static final String PLAY_NAME_OLD = "com.google.market"; 
    
	/** A bundle key to used to set if account should be selected from options menu. */
    protected static final String SELECT_ACCOUNT_FROM_OPTIONS = "select.account.from.options";
	
    private ImageButton btnLogon;
    private TextView tapText;
    private Button btnTryMe;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_in_layout);
        btnLogon = (ImageButton) findViewById(R.id.log_in_image_button);
        tapText = (TextView)findViewById(R.id.log_in_tap_text);
        btnTryMe = (Button)findViewById(R.id.log_in_try_it_button);
        btnLogon.setOnClickListener(this);
        btnTryMe.setOnClickListener(this);
        tapText.setOnClickListener(this);
       	IFSApplication application = (IFSApplication) getApplication();
    	// After the first run, a session outside trying mode with a valid account logs in at once
    	// with no tap. verifyAccount(true) suppresses its dialogs during this check.
    	if (isInitialized(application.isTrying()))
    	{
    		if (application.isTrying())
    		{
	             btnTryMe.setText(R.string.log_in_button_continue_trying);
    		}
    		else if (verifyAccount(true))
    		{
        		login(application);
    		}
    		else
    			// Extra check: If account manager is not ready, set first run
    		    // to true so correct dialog is displayed to logon.
    			application.setFirstRun(true);
    	}
    	else
    		application.setCloseASAP(false);
    }
    
    /**
     * Launches the main activity of the application. Outside of trying
     * mode, it is first checked that content can be accessed.
     * @param application
     */
    public void login(IFSApplication application)
    {
        // Scheduled tasks start before the main activity, and this activity is then finished.
        if (application.isTrying())
        {
        	startScheduledTasks();
        	startActivity(getMainActivityIntent());
        	finish();
        }
        else
        {
        	// Verify that content can be cleared
        	if (checkClearAccess(application))
        	{
        		startScheduledTasks();
        		startActivity(getMainActivityIntent());
        		finish();
        	}
        	else
        		enableButtons();
        }
    }

    /**
     * Checks if a warning is to be displayed if access is made to content
     * outside of trying mode.
     * @param application
     * @return true to continue startup, false to cancel
     */
    protected boolean checkClearAccess(IFSApplication application)
  	{
    	// The default delegates to the no-argument hook, so a subclass may override either
    	// overload.
    	return checkClearAccess();
    }

    /**
     * To be over-ridden for triggering of stuff that should occur only once
     * per startup.
     */
    protected void startScheduledTasks()
    {
    	
    }

    /**
     * Called when Log In or Continue Trying are selected in UI.
     * Verifies accounts etc before logging in to application.
     * @param tryMode
     */
    protected void onApplicationLogin(boolean tryMode)
    {
       	IFSApplication application = (IFSApplication) getApplication();
    	if (!isInitialized(tryMode))
    	{
    		if (tryMode && application.isTryMeIntroActivityDeclared())
    		{
    			// this is the first time we use trial mode, so display the 
    			// introduction screen.
    			Intent newIntent = new Intent(this, TryMeIntroActivity.class);
    			// The result arrives in onActivityResult under TryMeIntroActivity.REQUEST_CODE.
    			startActivityForResult(newIntent, TryMeIntroActivity.REQUEST_CODE);
    		}
    		else
    		{
    			// The account is checked only outside trying mode. On failure, verifyAccount has
    			// already shown its dialog.
    			if (!tryMode && !verifyAccount(false))
    			{
    				enableButtons();
    				return;
    			}
    				
	    		// Run first time initilaizer
	    		if (!initialize(tryMode))
	    		{
	    			// No need to display any startup screens, just login
	    			login(application);
	    		}
    		}
    	}
    	else
    		login(application);
    }
 
    /**
     * Determines if the application has been initialized, i.e. if this is
     * not the first run.
     */
    protected boolean isInitialized(boolean trying)
    {
    	if (((IFSApplication)getApplication()).isFirstRun())
    		return false;
    	else
    		return true;
    }

    /**
     * Runs the first time initialization and marks the first run as done.
     * @return true if the login should not continue directly, false if it should.
     */
    protected boolean initialize(boolean trying)
    {
		((IFSApplication)getApplication()).setFirstRun(false);
		// The default returns false, so login continues straight after initialisation.
		return false;
    }
    
    /**
     * Checks if a valid account exists.
     * @param trying true to suppress the dialogs shown when no valid account exists.
     * @return true if valid account exists, false if not.
     */
    protected boolean verifyAccount(boolean trying)
    {
    	// An account manager older than version 8 counts as not installed.
    	if (AccountHelper.getInstalledManagerVersion(this) < AccountHelper.ACCOUNT_MANAGER_MIN_VERSION)
    	{
    		if (!trying)
    			showDialog(DOWNLOAD_ACCT_MANAGER);
    		return false;
    	}
    	
    	if (AccountHelper.getCurrentAccount(this) == null)
    	{
    		if (!trying)
    			showDialog(CREATE_ACCOUNT);
            return false;
    	}
    	
    	return true;
    }

    /**
     * Selects account.
     * @param helperExtras additional extras to be passed to the account manager.
     */
    protected void selectAccount(Bundle helperExtras)
    {
    	selectAccount(AccountHelper.AccountSelectionMode.SINGLE, helperExtras);
    }

    /**
     * Selects account.
     * @param mode coming from AccountHelper.AccountSelectionMode.
     * @param helperExtras additional extras to be passed to the account manager
     * @param additionalFilters non-specified filters, typically left null.
     */
    protected final void selectAccount(AccountHelper.AccountSelectionMode mode, Bundle helperExtras, AccountHelper.AccountFilter...additionalFilters)
    {
		// The varargs array is null when the caller passes an explicit null. Extra filters come
		// first, then getAccountFilters. For example, 1 extra filter and 2 from the override give
		// an array of 3 with the extra at index 0.
		int additionalCount = additionalFilters == null ? 0 : additionalFilters.length;
		AccountHelper.AccountFilter[] filters = getAccountFilters();
		int filtersCount = filters == null ? 0 : filters.length;
		
		AccountHelper.AccountFilter[] allFilters = new AccountHelper.AccountFilter[additionalCount + filtersCount];
		if (additionalCount > 0)	
			System.arraycopy(additionalFilters, 0, allFilters, 0, additionalCount);
		if (filtersCount > 0)	
			System.arraycopy(filters, 0, allFilters, additionalCount, filtersCount);
			
    	AccountHelper.showAccountSelectionUI(this, AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID,
    			helperExtras, mode, allFilters);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if (requestCode == AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID)
		{
			if (resultCode == RESULT_OK)
			{
				IFSApplication application = ((IFSApplication)getApplication());
				boolean accountChanged = AccountHelper.processAccountSelectionResult(this, data);
				if (accountChanged)
				{
					// A changed account always leaves trying mode before the application is
					// notified.
					application.setTryMe(false);
					application.onAccountChanged();
				}
					
       			Bundle callerExtras = data.getBundleExtra("helper_extra");
				// A selection started from the options menu resets to first run instead of logging
				// in. Selections from the create-account dialog carry no such flag and continue to
				// initialize and login.
				if (callerExtras != null &&
        				callerExtras.containsKey(SELECT_ACCOUNT_FROM_OPTIONS) &&
        				callerExtras.getBoolean(SELECT_ACCOUNT_FROM_OPTIONS))
				{
					// Selection was from options menu. Go back to first run.
					application.setFirstRun(true);
			        btnTryMe.setText(R.string.login_try_me);
				}
    			else
    			{
    				if (!initialize(false))
    				{
    		    		((IFSApplication)getApplication()).setFirstRun(false);
    		    		login(application);
    				}
    			}
			}
			else
				// operation was cancelled
				enableButtons();
		}
		
		if (requestCode == TryMeIntroActivity.REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				if (!initialize(true))
				{
					login((IFSApplication)getApplication());
				}
			}
			else
				// operation was cancelled
				enableButtons();
		}
    }
	
	@Override
	public void onClick(View v)
	{
		// Controls are disabled first to block repeated taps while the login flow runs. The cancel
		// and failure paths shown here enable them again.
		disableButtons();
        IFSApplication application = ((IFSApplication)getApplication());
		if (v == btnLogon || v == tapText)
		{
			// Try mode is set before onApplicationLogin because login reads isTrying.
			application.setTryMe(false);
            onApplicationLogin(false);
		}
		else if (v == btnTryMe)
		{
            application.setTryMe(true);
            onApplicationLogin(true);
		}
	}
	
	/**
	 * Disables controls, normally called from onClick().
	 */
	protected void disableButtons()
	{
		btnLogon.setEnabled(false);
		btnTryMe.setEnabled(false);
		tapText.setEnabled(false);
	}
	
	/**
	 * Enables controls, normally called when cancel results 
	 * from account selection.
	 */
	protected void enableButtons()
	{
		btnLogon.setEnabled(true);
		btnTryMe.setEnabled(true);
		tapText.setEnabled(true);
	}
	
    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.login_activity_options_menu, menu);
        // The About item is hidden unless the application declares the About activity.
        if (!((IFSApplication)getApplication()).isAboutActivityDeclared())
        	// Remove about menu item if not used by app.
        	menu.findItem(R.id.menu_about_item).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.menu_about_item)
        {
            startActivity(new Intent(this, AboutActivity.class));
            handled = true;
        }
        else if (id == R.id.menu_select_account_item)
        {
   			Bundle extras = new Bundle();
   			extras.putBoolean(SELECT_ACCOUNT_FROM_OPTIONS, true);
   			selectAccount(extras);
   			handled = true;
        }
        
        // Items not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        
        switch(id)
        {
        case DOWNLOAD_ACCT_MANAGER:
        	
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.login_activity_install_acct_manager))
            	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            		{
            			@Override
            			public void onClick(DialogInterface dialog, int which)
            		   	{
							// Download the account manager from official market and
            				// dismiss the dialog
            				PackageManager packageManager = getApplication().getPackageManager();
            				boolean hasGoogleMarket = false;
            				// GET_UNINSTALLED_PACKAGES also lists packages that were removed but
            				// kept their data.
            				List<PackageInfo> list = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            				Iterator<PackageInfo> it = list.iterator();
            				for (; it.hasNext();)
            				{
            					PackageInfo info = it.next();
            					if (info.packageName.equals(PLAY_NAME_OLD) || info.packageName.equals(PLAY_NAME_NEW))
            					{
            						hasGoogleMarket = true;
            						break;
            					}
            				}
            				if (hasGoogleMarket)
            				{
		    		          	Intent intent = new Intent(Intent.ACTION_VIEW);
		    		           	Uri uri= Uri.parse("market://details?id=com.draterio.accountmanager");
		    		           	intent.setData(uri);
                                startActivity(intent);
            				}
            				else
            				{
            					Toast.makeText(IFSLoginActivity.this, 
            							getString(R.string.login_activity_play_not_installed),
            							Toast.LENGTH_LONG).show();
            				}
		    		    	// dismissDialog keeps the managed dialog cached, so a later showDialog
		    		    	// reuses it.
		    		    	dismissDialog(DOWNLOAD_ACCT_MANAGER);
            		   	}
            		})
            	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
            		{
            			@Override
            			public void onClick(DialogInterface dialog, int which)
            		   	{
            				// dismiss the dialog
            		    	dismissDialog(DOWNLOAD_ACCT_MANAGER);
            		   	}
            		});
            dialog = builder.create();
            break;
            
        case CREATE_ACCOUNT:
        	
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.login_activity_create_account)
            	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            		{
            			@Override
            			public void onClick(DialogInterface dialog, int which)
            		   	{
            				// Create new account and dismiss the dialog
            				selectAccount(null);
	            		    dismissDialog(CREATE_ACCOUNT);
            		   	}
            		})
            	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        		{
        			@Override
        			public void onClick(DialogInterface dialog, int which)
        		   	{
        				// dismiss the dialog
        		    	dismissDialog(CREATE_ACCOUNT);
        		   	}
        		});
            dialog = builder.create();
            break;
        }
        // Unknown ids return null.
        return dialog;
	}

    /**
     * To be over-ridden when the application needs to warn the
     * user when content is accessed from outside trying mode.
     * @return true to continue startup, false to cancel
     */
    protected boolean checkClearAccess()
    {
    	return true;
    }
    
    /**
     * To be over-ridden with return of a set of filters that determines
     * what type of accounts the application will display.
     */
    protected AccountHelper.AccountFilter[] getAccountFilters()
    {
    	return null;
    }

	/**
	 * To be over-ridden when the application main activity is determined.
	 * @return Intent of main activity.
	 */
	protected abstract Intent getMainActivityIntent();
}
