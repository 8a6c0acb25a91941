package com.draterio.scanit.client;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private CloudApp app;

	@Before
	public void start() throws Exception {
		app = new CloudApp();
	}

	@After
	public void stop() {
		app.cloud.stop();
	}

	@Test
	public void logInShowsTheCloudMenuOfTheDefaultSite() {
		MenuActivity menu = app.logIn();
		assertEquals(List.of("Count Part", "Receiving"), CloudApp.menuLabels(menu));
	}
}
