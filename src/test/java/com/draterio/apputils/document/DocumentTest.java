package com.draterio.apputils.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.draterio.apputils.R;
import com.draterio.scanit.Fresh;
import com.draterio.stubs.AccountManagerStandIn;
import com.draterio.stubs.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

	/**
	 * Content the tests expect for packing-list.txt; downloaded files are compared with it byte
	 * for byte as UTF-8.
	 */
	private static final String PACKING_LIST = "Packing list\n10 x BOLT-M8\n10 x NUT-M8\n";
	private CloudStandIn cloud;
	private Activity activity;
	private final Owner owner = new Owner("packing-list.txt");
	/**
	 * List handed out by the manager lambda; the icon tests take an empty list to mean no download
	 * is still running.
	 */
	private final List<DownloadFileTask> downloads = new ArrayList<>();
	private final DownloadManagerAppInterface manager = () -> downloads;

	/** A caller's document owner. */
	static final class Owner implements DocumentOwnerInterface {
		/**
		 * Document names for the owner; an owner built with none reports hasDocuments false and
		 * its icon is hidden.
		 */
		final String[] names;
		/**
		 * Filled in by failed downloads; tests read the field directly.
		 */
		String error;

		Owner(String... names) {
			this.names = names;
		}

		public boolean hasDocuments() {
			return names.length > 0;
		}

		public String[] getDocumentNames() {
			return names;
		}

		public String getPresentationId() {
			// This id shows up in the toasts, e.g. "Document Order 7 downloaded."
			return "Order 7";
		}

		public String getErrorFromIFS() {
			return error;
		}

		public void setErrorFromIFS(String error) {
			this.error = error;
		}
	}

	@Before
	public void setUp() throws Exception {
		Fresh.install();
		cloud = new CloudStandIn("token");
		AccountManagerStandIn.install(RuntimeEnvironment.getApplication(), 8);
		AccountManagerStandIn.addAccount(RuntimeEnvironment.getApplication(), "anna", "guid-anna", cloud.address(), "token");
		com.draterio.apputils.PropertyUtils.set(RuntimeEnvironment.getApplication(),
				"com.draterio.apputils.ifsaccountmanager.account_guid_list", "guid-anna");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	/** The document's file: in the external cache while storage is mounted, else the internal one. */
	private static File file(String name) {
		android.content.Context context = RuntimeEnvironment.getApplication();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return new File(mounted ? context.getExternalCacheDir() : context.getCacheDir(), name);
	}

	private static String read(Document document) throws Exception {
		File file = file(document.getFileName());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Polls up to 4000 times at 5 ms (about 20 s), idling the main looper each round so posted
	 * results run; the final assert fails the test on timeout.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadOpenAndDelete() throws Exception {
		// Forces mounted storage so the file lands in the external cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Document encoded = new Document("packing-list.txt", owner, activity);
		assertFalse(encoded.isDownloaded());
		encoded.download("ScanIt.Document");
		assertTrue(encoded.isDownloaded());
		// download followed by read returns exactly the served text.
		assertEquals(PACKING_LIST, read(encoded));
		encoded.delete();
		assertFalse(encoded.isDownloaded());

		Document binary = new Document("packing-list.txt", owner, RuntimeEnvironment.getApplication());
		// downloadToFile gives the same content, here with the application rather than an activity
		// as context.
		binary.downloadToFile("ScanIt.Document");
		assertEquals(PACKING_LIST, read(binary));

		// With checkActivities on, startActivity only succeeds when something resolves the intent,
		// hence the registered viewer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "Viewer";
		File file = file("packing-list.txt");
		// The resolvable intent matches the file URI and text/plain type that open is expected to
		// use.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(file), "text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
		binary.open();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("text/plain", opened.getType());

		Document.cleanDocumentCache(RuntimeEnvironment.getApplication());
		// cleanDocumentCache removes the downloaded file.
		assertFalse(binary.isDownloaded());
	}

	@Test
	public void failedDownloadsTellTheOwnerAndAFileWithoutViewerShowsAToast() throws Exception {
		Owner missing = new Owner("missing.txt");
		new Document("missing.txt", missing, activity).download("ScanIt.Document");
		assertEquals("Communication exception: Unexpected http status code: 500\nNo document missing.txt", missing.error);

		missing.error = null;
		Document binary = new Document("missing.txt", missing, activity);
		binary.downloadToFile("ScanIt.Document");
		// A failed downloadToFile leaves no file behind.
		assertFalse(binary.isDownloaded());
		assertTrue(missing.error, missing.error.startsWith("Communication exception"));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Document raw = new Document("notes.unknownext", owner, activity);
		raw.saveFromRawResource(com.draterio.scanit.R.raw.success);
		raw.open();
		shadowOf(Looper.getMainLooper()).idle();
		// An extension with no known type yields a null type and a toast; the looper is idled
		// first so the toast is shown.
		assertEquals("No app can show documents of type null.", ShadowToast.getTextOfLatestToast());
		// A name that climbs out of the cache directory is not reported as downloaded.
		assertFalse(new Document("../escape.txt", owner, activity).isDownloaded());
	}

	@Test
	public void savedRawResourceIsTheResourceAndDocIdPartsSplit() throws Exception {
		Document doc = new Document("tryme.wav", owner, activity);
		doc.saveFromRawResource(com.draterio.scanit.R.raw.success);
		File file = file("tryme.wav");
		try (InputStream raw = RuntimeEnvironment.getApplication().getResources().openRawResource(com.draterio.scanit.R.raw.success)) {
			// Only sizes are compared: the saved file has as many bytes as the raw resource.
			assertEquals(raw.readAllBytes().length, Files.size(file.toPath()));
		}

		// Parts of the id are joined by a separator token; "2.pdf" splits into file number "2" and
		// extension ".pdf", keeping the dot.
		String id = "DRAWING_TOUCHAPPSSPLITTEXT_1000_TOUCHAPPSSPLITTEXT_1_TOUCHAPPSSPLITTEXT_A1_TOUCHAPPSSPLITTEXT_2.pdf_TOUCHAPPSSPLITTEXT_Pump";
		assertEquals("DRAWING", Document.getDocClass(id));
		assertEquals("1000", Document.getDocNo(id));
		assertEquals("1", Document.getDocSheet(id));
		assertEquals("A1", Document.getDocRev(id));
		assertEquals("2", Document.getDocFileNo(id));
		assertEquals(".pdf", Document.getDocExtension(id));
		assertEquals("Pump", Document.getDocTitle(id));
		// An id with only class and number has no title part, so null.
		assertNull(Document.getDocTitle("DRAWING_TOUCHAPPSSPLITTEXT_1000"));
	}

	@Test
	public void iconDownloadsWithAWaitAnimationThenShowsTheDocument() throws Exception {
		ImageView icon = new ImageView(activity);
		// Index 0 picks the owner's first name; false and 0 mean no raw resource is used.
		DownloadFileTask.setDocumentIconHandler(activity, icon, owner, 0, false, 0, manager, "ScanIt.Document");
		icon.performClick();
		assertTrue(icon.getDrawable() instanceof AnimationDrawable);
		// While downloading, the icon shows a running wait animation.
		assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
		await(downloads::isEmpty);
		// After the download ends the icon shows the plain document drawable.
		assertEquals(R.drawable.button_document, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(PACKING_LIST, read(new Document("packing-list.txt", owner, activity)));

		// a screen left meanwhile hears of the download by a toast
		Activity leaving = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView other = new ImageView(leaving);
		// Deleting the file first makes the click download again.
		new Document("packing-list.txt", owner, leaving).delete();
		DownloadFileTask.setDocumentIconHandler(leaving, other, owner, 0, false, 0, manager, "ScanIt.Document");
		other.performClick();
		leaving.finish();
		await(downloads::isEmpty);
		assertEquals("Document Order 7 downloaded.", ShadowToast.getTextOfLatestToast());

		// a downloaded document opens on the next tap
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The file is present now, so tapping opens the viewer instead of downloading.
		icon.performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

		// each of an owner's icons handles its own document only
		ImageView second = new ImageView(activity);
		// Index 1 selects packing-list.txt, already downloaded, so no download is queued.
		DownloadFileTask.setDocumentIconHandler(activity, second, new Owner("missing.txt", "packing-list.txt"), 1, false, 0, manager, "ScanIt.Document");
		second.performClick();
		assertTrue(downloads.isEmpty());
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void failedIconDownloadShowsTheErrorAndTryMeOpensTheRawResource() throws Exception {
		Owner missing = new Owner("missing.txt");
		ImageView icon = new ImageView(activity);
		DownloadFileTask.setDocumentIconHandler(activity, icon, missing, 0, false, 0, manager, "ScanIt.Document");
		icon.performClick();
		await(downloads::isEmpty);
		// A failed download shows the failure drawable and an alert titled "Download failed" with
		// the error.
		assertEquals(R.drawable.button_document_fdl, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Download failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Communication exception"));

		Activity leaving = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView other = new ImageView(leaving);
		DownloadFileTask.setDocumentIconHandler(leaving, other, missing, 0, false, 0, manager, "ScanIt.Document");
		other.performClick();
		leaving.finish();
		await(downloads::isEmpty);
		// For a finished activity the failure is reported by a toast naming the owner.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Download of document Order 7 failed: Communication exception"));

		ImageView none = new ImageView(activity);
		DownloadFileTask.setDocumentIconHandler(activity, none, new Owner(), 0, false, 0, manager, "ScanIt.Document");
		// An owner without documents hides the icon.
		assertEquals(android.view.View.GONE, none.getVisibility());

		ImageView tryMe = new ImageView(activity);
		// With true and a raw resource the click saves that resource under the document name and
		// opens it, queuing no download.
		DownloadFileTask.setDocumentIconHandler(activity, tryMe, new Owner("manual.wav"), 0, true, com.draterio.scanit.R.raw.success, manager, "ScanIt.Document");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		tryMe.performClick();
		assertTrue(downloads.isEmpty());
		assertTrue(new Document("manual.wav", owner, activity).isDownloaded());
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
