package com.draterio.scanit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.scanit.cloud.Site;
import com.draterio.scanit.cloud.SiteProxy;
import com.draterio.stubs.AccountManagerStandIn;
import com.draterio.stubs.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The apputils library as a calling app uses it: a cloud read through a ResourceProxy (against
 * the cloud stand-in, with an account of the account-manager stand-in) and a transaction on the
 * app's content provider. Run with the README's library example command.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	@Test
	public void useTheLibrary() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CloudStandIn cloud = new CloudStandIn("example-token");
		AccountManagerStandIn.install(context, 8);
		AccountManagerStandIn.addAccount(context, "anna", "guid-anna", cloud.address(), "example-token");
		PropertyUtils.set(context, "com.draterio.apputils.ifsaccountmanager.account_guid_list", "guid-anna");
		try {
			SiteProxy sites = new SiteProxy(context);
			sites.setURLParameter("pageSize", "10");
			sites.setURLParameter("page", "0");
			for (Site site : sites.get("ScanIt.SwitchSite", new CloudRecord())) {
				System.out.println("site " + site);
			}
		} finally {
			cloud.stop();
		}

		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		ContentValues row = new ContentValues();
		row.put("process_id", "COUNT_PART");
		row.put("config_id", "C1");
		row.put("label", "Count Part");
		tx.insert("menu_item_tab", row);
		tx.commit();
		Cursor c = DbHelper.query(context, "menu_item_tab", new String[] { "label" });
		while (c.moveToNext()) {
			System.out.println("stored menu item " + c.getString(0));
		}
		c.close();
	}
}
