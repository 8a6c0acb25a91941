/*
 * Exercises the cloud client against CloudStandIn, which setUp starts and tearDown stops for each
 * test. Typed proxies read and write records and plain objects, stream binary bodies and call
 * public targets without a user. HTTP failures become the library's exceptions. setUp makes the
 * account with the accepted token current and keeps a second IFSAccount whose token the server
 * refuses. Most calls go through paged because list requests demand a pageSize.
 */
package com.draterio.apputils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;

import com.draterio.scanit.Fresh;
import com.draterio.scanit.cloud.Blob;
import com.draterio.scanit.cloud.BlobProxy;
import com.draterio.scanit.cloud.Site;
import com.draterio.scanit.cloud.SiteProxy;
import com.draterio.stubs.AccountManagerStandIn;
import com.draterio.stubs.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

	private CloudStandIn cloud;
	private Context context;
	private IFSAccount stale;

	@Before
	public void setUp() throws Exception {
		Fresh.install();
		context = RuntimeEnvironment.getApplication();
		cloud = new CloudStandIn("token-anna");
		AccountManagerStandIn.install(context, 8);
		AccountManagerStandIn.addAccount(context, "anna", "guid-anna", cloud.address(), "token-anna");
		// This account's token is one the server does not accept, so requests made with it are
		// refused.
		Account bert = AccountManagerStandIn.addAccount(context, "bert", "guid-bert", cloud.address(), "expired");
		stale = new IFSAccount(context, bert);
		// Selecting the first account makes it current, so proxy calls that name no account run
		// with its token.
		AccountHelper.processAccountSelectionResult(org.robolectric.Robolectric.buildActivity(AboutActivity.class).get(),
				AccountManagerStandIn.answerSelection(new android.content.Intent(), "guid-anna"));
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	/**
	 * Sets the two paging parameters that list calls need; the first test's last check shows that
	 * a missing pageSize throws IllegalStateException.
	 */
	private static <T extends CloudResource> ResourceProxy<T> paged(ResourceProxy<T> proxy) {
		proxy.setURLParameter("pageSize", "10");
		proxy.setURLParameter("page", "0");
		return proxy;
	}

	enum Kind { PHOTO }

	/** A caller's resource with a private enum field behind a public getter. */
	public static class Tagged extends CloudResource {
		/**
		 * A private field with no setter; the record-building check expects it as a Name/Value
		 * pair holding the enum constant's name.
		 */
		private Kind kind = Kind.PHOTO;

		public Kind getKind() {
			return kind;
		}
	}

	@Test
	public void proxiesReadAndWriteRecordsAndPlainObjects() throws Exception {
		Site[] sites = paged(new SiteProxy(context)).get("ScanIt.SwitchSite", new CloudRecord());
		assertEquals(3, sites.length);
		assertEquals("Main warehouse", sites[0].getDescription());

		CloudRecord photo = new CloudRecord();
		// One record mixes bytes, an int and a double; the double 2.0 sent for
		// CaptureSessionLineNo matches the int 2 used as a key when reading back.
		photo.addParam("Blob", new byte[] { 1, 2, 3 });
		photo.addParam("CaptureSessionId", 4);
		photo.addParam("CaptureSessionLineNo", 2.0);
		photo.addParam("ContentTypeDb", "PHOTO");
		Blob[] stored = paged(new BlobProxy(context)).put("ScanIt.BlobResource", photo);
		// The server numbers blobs from 1, so the first put returns 1 and the second put below
		// returns 2.
		assertEquals(1, stored[0].blobId);

		Blob key = new Blob();
		key.captureSessionId = 4;
		key.captureSessionLineNo = 2;
		key.blobId = 1;
		Blob[] found = paged(new BlobProxy(context)).get("ScanIt.BlobResource", key);
		// The blob comes back as Base64 text and is decoded here to compare it with the bytes
		// sent.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Base64.getDecoder().decode(found[0].blob));
		assertEquals("PHOTO", found[0].contentType);

		// The Blob that served as a query key is now sent as a plain object body, with its blob
		// field Base64-encoded by hand.
		key.blob = Base64.getEncoder().encodeToString(new byte[] { 9 });
		key.contentType = "SIGNATURE";
		assertEquals(2, paged(new BlobProxy(context)).put("ScanIt.BlobResource", key)[0].blobId);

		SiteProxy proxy = new SiteProxy(context);
		proxy.disableCompression();
		proxy.setURLParameter("Name", "packing-list.txt");
		// try-with-resources closes the stream of the BinaryCloudResult body after it has been
		// read.
		try (InputStream in = proxy.binaryGet("ScanIt.Document").getInputStream()) {
			assertEquals("Packing list\n10 x BOLT-M8\n10 x NUT-M8\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// a parameter joins a query the target has already
		proxy.setURLParameter("Name", "packing-list.txt");
		// The expected body is unchanged, so the extra Version query is kept and Name is still
		// passed.
		try (InputStream in = proxy.binaryGet("ScanIt.Document?Version=1").getInputStream()) {
			assertEquals("Packing list\n10 x BOLT-M8\n10 x NUT-M8\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// a resource's record holds its nested values and enums as well
		String sent = GsonParser.createGsonParser(true).toJson(new Tagged().toCloudRecord());
		assertTrue(sent, sent.contains("\"Name\":\"Kind\",\"Value\":\"PHOTO\""));
		try {
			// A new proxy has no paging parameters, so get throws before any request with the
			// message checked below.
			new SiteProxy(context).get("ScanIt.SwitchSite", new CloudRecord());
			fail("paging is required");
		} catch (IllegalStateException e) {
			assertEquals("URL parameter pageSize is mandatory.", e.getMessage());
		}
	}

	@Test
	public void withoutAuthenticationOnlyPublicTargetsAnswerAndCredentialsAreChecked() throws Exception {
		// Address and target are passed in full, with paging in the query string, because no
		// account supplies them here.
		assertEquals(3, new SiteProxy(context).getNoAuthentication(cloud.address(), "ScanIt.SwitchSite?pageSize=5&page=0", new CloudRecord()).length);
		try {
			// The menu target throws UnauthorizedException without authentication, and the
			// server's login count stays 0, so the client does not log in to retry.
			new SiteProxy(context).getNoAuthentication("ScanIt.ProcessMenu?pageSize=5&page=0", new CloudRecord());
			fail("the menu needs a user");
		} catch (UnauthorizedException e) {
			assertEquals(0, cloud.logins());
		}
		// checkCredentials returns normally for the accepted token and throws
		// UnauthorizedException for any other.
		new SiteProxy(context).checkCredentials(cloud.address(), "token-anna");
		try {
			new SiteProxy(context).checkCredentials(cloud.address(), "guess");
			fail("wrong token");
		} catch (UnauthorizedException expected) {
		}
	}

	@Test
	public void errorsMapToTheLibraryExceptions() throws Exception {
		try {
			// Passing the IFSAccount makes the call use its refused token instead of the current
			// account's.
			paged(new SiteProxy(context)).get(stale, "ScanIt.SwitchSite", new CloudRecord());
			fail("stale token");
		} catch (UnauthorizedException e) {
			// the refused token is given back to the account manager
			assertNull(stale.getAuthToken(false));
		}

		paged(new SiteProxy(context)).get("ScanIt.SwitchSite", new CloudRecord());
		// After the session tokens expire the call still returns all three sites, and a login
		// count of 2 shows the session was renewed once.
		cloud.expireSessionTokens();
		assertEquals(3, paged(new SiteProxy(context)).get("ScanIt.SwitchSite", new CloudRecord()).length);
		assertEquals(2, cloud.logins());

		try {
			paged(new SiteProxy(context)).get("ScanIt.Nothing", new CloudRecord());
			fail("unknown target");
		} catch (AppResourceNotFoundException e) {
			// The not-found exception carries the target name as its message.
			assertEquals("ScanIt.Nothing", e.getMessage());
		}
		Blob missing = new Blob();
		missing.blobId = 99;
		try {
			paged(new BlobProxy(context)).get("ScanIt.BlobResource", missing);
			fail("no such blob");
		} catch (CloudException e) {
			// Other HTTP failures become CloudException, with the status code and the server's
			// body text joined by a newline.
			assertEquals("Unexpected http status code: 500\nNo blob 99", e.getMessage());
		}

		// error answers give their connections back: more of them than the client's pool holds
		for (int i = 0; i < 12; i++) {
			// Each round expires the session first, so every call logs in again and then fails,
			// twelve error answers in all; the final successful call shows none of them held a
			// connection.
			cloud.expireSessionTokens();
			try {
				paged(new SiteProxy(context)).get("ScanIt.Nothing", new CloudRecord());
				fail("unknown target");
			} catch (AppResourceNotFoundException expected) {
			}
		}
		assertEquals(3, paged(new SiteProxy(context)).get("ScanIt.SwitchSite", new CloudRecord()).length);

		// With no active network the call throws OfflineException.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		try {
			paged(new SiteProxy(context)).get("ScanIt.SwitchSite", new CloudRecord());
			fail("offline");
		} catch (OfflineException expected) {
		}
	}
}
