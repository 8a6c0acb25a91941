package com.draterio.scanit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.draterio.apputils.AccountHelper;
import com.draterio.scanit.Fresh;
import com.draterio.scanit.R;
import com.draterio.scanit.Screens;
import com.draterio.stubs.AccountManagerStandIn;
import com.draterio.stubs.CloudStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The app on a fresh device with the account manager and the cloud stand-ins, driven as a user
 * would; a rule that starts the cloud before each test and stops it after.
 */
final class CloudApp extends ExternalResource {

	static final String TOKEN = "token-anna";
	CloudStandIn cloud;

	@Override
	protected void before() throws IOException {
		Fresh.install();
		cloud = new CloudStandIn(TOKEN);
		AccountManagerStandIn.install(RuntimeEnvironment.getApplication(), 8);
		AccountManagerStandIn.addAccount(RuntimeEnvironment.getApplication(), "anna", "guid-anna", cloud.address(), TOKEN);
	}

	@Override
	protected void after() {
		cloud.stop();
	}

	/** Runs the main looper until the condition holds (background cloud calls finish meanwhile). */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		Intent intent = started(from, type);
		assertNotNull(type.getSimpleName() + " started", intent);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The next started activity of the given type, passing over others such as permission requests. */
	static Intent started(Activity from, Class<?> type) {
		for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	static void clickDialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Log In on a first start: create-account dialog, the account manager's selection, then the menu. */
	MenuActivity logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.log_in_image_button).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult selection = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(AccountHelper.ACTION_IFS_ACCOUNT_SELECTOR, selection.intent.getAction());
		shadowOf(login).receiveResult(selection.intent, Activity.RESULT_OK,
				AccountManagerStandIn.answerSelection(selection.intent, "guid-anna"));
		MenuActivity menu = open(login, MenuActivity.class).get();
		await(() -> Screens.menuLabels(menu).size() > 0);
		return menu;
	}


}
