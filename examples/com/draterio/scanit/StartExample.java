package com.draterio.scanit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draterio.scanit.client.LauncherActivity;
import com.draterio.stubs.AccountManagerStandIn;
import com.draterio.stubs.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: LauncherActivity under Robolectric opens the login screen; Log In
 * with an account from the account-manager stand-in then lands on the cloud menu served by the
 * cloud stand-in. Prints each screen's visible texts and writes it to target/start-screen.png and
 * target/menu-screen.png.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// the stand-ins in stubs/: the cloud back end and the account-manager app with one account
		CloudStandIn cloud = new CloudStandIn("example-token");
		Context context = RuntimeEnvironment.getApplication();
		AccountManagerStandIn.install(context, 8);
		AccountManagerStandIn.addAccount(context, "anna", "guid-anna", cloud.address(), "example-token");
		try {
			Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
			Activity login = Robolectric.buildActivity(resolve(next), next).setup().get();
			ShadowLooper.idleMainLooper();
			show(login, "start-screen");

			// Log In: yes to creating the account, then the account manager answers the selection
			login.findViewById(com.draterio.apputils.R.id.log_in_image_button).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent selection = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
			Shadows.shadowOf(login).receiveResult(selection, Activity.RESULT_OK,
					AccountManagerStandIn.answerSelection(selection, "guid-anna"));
			next = Shadows.shadowOf(login).getNextStartedActivity();
			ListActivity menu = (ListActivity) Robolectric.buildActivity(resolve(next), next).setup().get();
			for (int i = 0; i < 2000 && menu.getListAdapter().getCount() == 0; i++) {
				Thread.sleep(5);
				ShadowLooper.idleMainLooper();
			}
			show(menu, "menu-screen");
		} finally {
			cloud.stop();
		}
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> resolve(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Prints the visible texts of the activity's window and writes it as target/NAME.png. */
	static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("  [" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
