/*
 * Checks the first screen of a fresh start: building LauncherActivity must start LoginActivity and
 * finish itself, and the login screen built from that same intent must show the log-in image
 * button, the tap hint and the Try Me button with their texts.
 */
package com.draterio.scanit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.draterio.apputils.R;
import com.draterio.scanit.client.LauncherActivity;
import com.draterio.scanit.client.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensTheLoginScreen() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// getNextStartedActivity takes the intent the launcher queued; if the launcher started
		// nothing it returns null and the next line throws instead of failing the assertion.
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// The login screen is built from the launcher's own intent, so it starts just as the
		// launcher asked.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.log_in_image_button).isShown());
		assertEquals("Tap to log in with your account", ((TextView) login.findViewById(R.id.log_in_tap_text)).getText().toString());
		assertEquals("Try Me", ((Button) login.findViewById(R.id.log_in_try_it_button)).getText().toString());
	}
}
