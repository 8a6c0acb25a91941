/*
 * Static helpers shared by the app's screens: placeholder formatting, custom title bar and font
 * setup, a connectivity check, an icon press tint, an account-change exit, and SQL selection
 * strings for filters. The title helpers depend on call order: prepareTitleWithHomeButton must run
 * first, because setTitleWithHomeButton fills the custom title it requests.
 */
package com.draterio.apputils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public final class Utils {

    private static Typeface ifsFont;
    private static final String IFS_FONT_FILE = "fonts/fradmcn.ttf";

    private Utils() {   
        // prevent instantiation of static helper class
    }

    /**
     * Replaces each "{i}" with args[i] in turn, then removes every literal "{.d?}"; replace does
     * not use a regex here. Example: "Hi {0}, {1}" with "x" and "y" gives "Hi x, y". Placeholders
     * that have no matching argument stay as written.
     */
    public static synchronized String formatString(String format, String...args) {
        for (int i = 0; i < args.length; i++) {
            format = format.replace("{" + i + "}", args[i]);
        }

        return format.replace("{.d?}", "");
    }

    static void setIFSFont(Activity activity, int layoutId) {
        TextView textView = (TextView) activity.findViewById(layoutId);
        textView.setTypeface(getIFSFont(activity));
    }

    public static void setTitle(Activity activity, CharSequence text) {
        TextView title = (TextView) activity.getWindow().findViewById(R.id.title);
        title.setText(text);
    }

    public static void setTitle(Activity activity, int resId) {
        TextView title = (TextView) activity.getWindow().findViewById(R.id.title);
        title.setText(resId);
    }

    public static void prepareTitleWithHomeButton(Activity activity) {
        // Must be called before the activity sets its content view, because Android requires
        // window features to be requested before that.
        activity.getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    public static <T> void setTitleWithHomeButton(final Activity activity, final Class<T> mainActivityClass) {
        Window window = activity.getWindow();
        final Context context = window.getContext();

        // Fills the custom title requested by prepareTitleWithHomeButton with the home-button
        // layout.
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_with_home_button);

        ((ImageButton) window.findViewById(R.id.home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, mainActivityClass);
                // CLEAR_TOP removes the activities above an existing main activity instead of
                // stacking a new copy, and the current activity is finished as well.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                activity.finish();
            }
        });
    }

    public static void setIFSFont(Activity activity, TextView textview) {
        textview.setTypeface(getIFSFont(activity));
    }

    public static boolean isOnline(Context context) {
        boolean online = false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // A connection that is still being set up counts as online; with no active network
                // the result stays false.
                online = activeNetwork.isConnectedOrConnecting();                
            }
        }
        return online;
    }

    private static synchronized Typeface getIFSFont(Context context) {
        if (ifsFont == null) {
            // If the font fails to load, it stays null, so TextViews keep the default typeface and
            // loading is tried again on the next call.
            try {
                ifsFont = Typeface.createFromAsset(context.getAssets(), IFS_FONT_FILE);
            } catch (Exception e) { }
        }

        return ifsFont;
    }

    public static void simulateIconTouch(MotionEvent event, ImageView icon) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Tints the icon while it is pressed. ACTION_UP or ACTION_CANCEL removes the tint.
            icon.setColorFilter(Color.argb(0xff, 0xe5, 0xcd, 0xf2), PorterDuff.Mode.DST_ATOP);            
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            icon.setColorFilter(null);
        }
    }

    static void checkIfAccountChanged(Application application, Context context, Activity activity) {
        IFSApplication app = (IFSApplication) application;
        // When the account has changed, the app is flagged to close and the account-changed screen
        // opens on a cleared stack, then this activity finishes.
        if (app.hasAccountChanged()) {
            // yes, account changed. do not allow normal access.
            app.setCloseASAP();

            // so go ahead for an exit.                    
            Intent i = new Intent(context, AccountChangedActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
            activity.finish();
        }        
    }
    
    public static String getWhereClause(String[] columnNames, String[] values, boolean literal, boolean and) {
		String selection = null;
		
		if ((columnNames != null && columnNames.length > 0) && (values != null && values.length > 0)) {
			selection = "";
			for (int i = 0; i < columnNames.length; i++) {
				String columnName = columnNames[i];
				// Only columnNames drives the loop, and values only has to be non-empty. Example:
				// columns {"a","b"} with literal false and and true give "a  LIKE ?  AND b  LIKE ?
				// ". Null or empty input gives null.
				selection += columnName + " " + " " + (literal ? "=" : "LIKE") + " " + "?" + " " + (i < columnNames.length - 1 ? " " + (and ? "AND" : "OR") + " " : "");
			}
		}
		
		return selection;
    }
    
    public static String[] arrangeFilterValues(String[] filter, boolean literal) {
		if (filter != null) {
	    	if (!literal) {
	    		for (int i = 0; i < filter.length; i++) {
	    			// Changes the caller's array in place and returns it. The trailing % makes
	    			// each value a prefix match for the LIKE clauses from getWhereClause; literal
	    			// filters and null pass through unchanged.
	    			filter[i] = filter[i] + "%";
	    		}
	    	}
		}
    	
        return filter;
    }
}
