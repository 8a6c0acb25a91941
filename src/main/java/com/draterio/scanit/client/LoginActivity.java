/*
 * Login screen that adds this app's setup checks and its choice of main menu to the shared login
 * base class.
 */
package com.draterio.scanit.client;

import android.content.Intent;
import android.os.Bundle;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSLoginActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.scanit.ScanItApplication;
import com.draterio.scanit.storage.TryMeDataCreator;

public class LoginActivity extends IFSLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean initialize(boolean isTryMe) {

        // In try-me mode the first-run flag is cleared only when the demo data is created; the
        // method returns false in every case.
        if(isTryMe) {
            if (TryMeDataCreator.createTryMeData(this))
                ((ScanItApplication)getApplication()).setFirstRun(false);
        }
        return false;
    }

    @Override
    protected boolean isInitialized(boolean isTryMe) {

        // For try-me, demo data creation is triggered first, and the result then depends only on
        // whether the first-run flag is already cleared.
        if(isTryMe) {
            TryMeDataCreator.createTryMeData(this);
            return !((ScanItApplication)getApplication()).isFirstRun();
        }
        return DbHelper.isDbValidForAccount(this, AccountHelper.getCurrentAccount(this));
    }

    @Override
    protected Intent getMainActivityIntent() {

        // Try-me sessions open the demo menu; all others open this package's menu.
        if(((ScanItApplication)getApplication()).isTrying())
            return new Intent(this, com.draterio.scanit.tryme.MenuActivity.class);
        return new Intent(this, MenuActivity.class);
    }
}
