/*
 * Shows the about screen. It reads the app's label and version name from the package manager and
 * writes them into the market text view, using the text that view already holds as the format
 * template.
 */
package com.draterio.apputils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

public class AboutActivity extends IFSActivity {
	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);
		
		String appName = Integer.toString(R.id.app_title);

		try {
			appName = getPackageManager().getApplicationLabel(
					getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)).toString();
			if (TextUtils.isEmpty(appName)) {
				appName = Integer.toString(R.id.app_title);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.wtf(TAG,
					"And now it happened again. Couldn't look up my own package info. This just shouldn't be able to happen. Move along, there is nothing to see",
					e);
		}

		TextView marketText = (TextView) findViewById(R.id.aboutDialogMarketText);

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packageInfo.versionName;

		// The view's existing text is the format pattern: its first placeholder gets the version
		// name and its second gets the application label.
		marketText.setText(String.format(marketText.getText().toString(), version, appName));
	}
}
