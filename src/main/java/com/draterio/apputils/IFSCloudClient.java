package com.draterio.apputils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

final class IFSCloudClient {
	private static final String TAG = "IFSCloudClient";

	/**
	 * Standard headers used for communication with IFS Cloud
	 */
    private static final String CLOUD_APP_ERROR 		= "X-IFSCloud-AppError";
    private static final String CLOUD_ERROR_HEADER 		= "X-IFSCloud-CloudError";
    private static final String CLOUD_RESOURCE_ERROR_HEADER = "X-IFSCloud-ResourceError";
    private static final String APP_HEADER 		 		= "X-IFSCloud-App";
    private static final String APP_PROTOCOL_HEADER		= "X-IFSCloud-AppProtocol";
    private static final String AUTH_HEADER 	  		= "X-IFSCloud-Authorization";
    private static final String AUTHORIZATION_ERROR_HEADER	= "X-IFSCloud-AuthorizationError";
    private static final String SEND_SESSION    		= "session:";
    private static final String SEND_AUTHENTICATE 		= "authenticate:";
    private static final String ERROR_SESSION_TIMEOUT  	= "ERROR_SESSION_TIMEOUT";
    private static final String ERROR_APP_RESOURCE_NOT_FOUND  	= "ERROR_APP_RESOURCE_NOT_FOUND";
    private static final String ERROR_APP_CONFIG_NOT_FOUND  	= "ERROR_APP_CONFIG_NOT_FOUND";
    private static final String ERROR_APP_NOT_FOUND  	= "ERROR_APP_NOT_FOUND";
    private static final String ERROR_APP_VERSION  	= "ERROR_APP_VERSION";
    private static final String LOCALE_HEADER			= "X-IFSCloud-Locale";

    private static final String APP_PROTOCOL_META_NAME  = "IfsAppProtocolVersion";
    private static final String TYPE_JSON_RESOURCE 	  	= "Downlink.svc/resource/";
    private static final String TYPE_RESOURCE 	  	= "Downlink.svc/resources/";
    private static final String TYPE_BINARY_RESOURCE  	= "Downlink.svc/binaryresource/";

	/**
	 * HTTP basic connection settings
	 */
	private static final String USER_AGENT = "IFSAndroidClient/1.0";
	private static final int GENERAL_TIMEOUT = 90000; // 90 seconds
	private static final int MAX_TOTAL_CONNECTIONS = 10;
	private static final int MAX_CONNECTIONS_PER_ROUTE = 5;

	/**
	 * For communication with the Cloud
	 */
	private static DefaultHttpClient sClient = null;
	/**
	 * Written under mContextLock and read through local copies taken under the same lock.
	 */
	private static volatile Context mContext = null;
	private static boolean mCompress;

	/**
	 * Used for storing IFS session tokens. In memory only.
	 */
	private static HashMap<String, String> sessionTable =  new HashMap<String, String>();

	/* Locks for state shared between threads */
	private static Object mSessionLock = new Object();
	private static Object mContextLock = new Object();

	/**
	 * Holds parameters for this specific URL destination and is accessible only from the same thread
	 */
	private static ThreadLocal<ArrayList<URLParameter>> mUrlParameters = new ThreadLocal<ArrayList<URLParameter>>();
	/**
	 * DO_POST serves both reads and inserts.
	 */
	private final static int DO_POST = 1;
	private final static int DO_PUT = 2;
	private final static int DO_BINARY_GET = 3;
	private static String appProtocolVersion;
	private static int accountManagerVersion;

	/**
	 * Shared by all threads; access only while synchronized on it. The format uses the default
	 * locale at class load.
	 */
	private static final SimpleDateFormat simpleDateTimeFormat =
		(SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static final int ACCOUNT_COMPATIBILITY_MODE_VERSION = 7;

 	IFSCloudClient(Context ctx) {
 		synchronized (mContextLock) {
 			mContext = ctx.getApplicationContext();
 			ctx = mContext;
 		}
 		// Both versions are static and are filled only by the first instance. Later instances only
 		// replace the shared context.
 		if (appProtocolVersion == null) {

 			// Fetch META-DATA value of IfsAppProtocolVersion
 			try {
 				ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
 						PackageManager.GET_META_DATA);
 				Bundle bundle = (appInfo != null) ? appInfo.metaData : null;
 				// The meta-data is read as a float and stored as its string form, for example 1.5
 				// becomes "1.5". A missing key or package leaves "", which suppresses the protocol
 				// header.
 				appProtocolVersion = (bundle != null && bundle.containsKey(APP_PROTOCOL_META_NAME)) ?
 						Float.toString(bundle.getFloat(APP_PROTOCOL_META_NAME)) :
 						"";
 			} catch (PackageManager.NameNotFoundException e) {
 				appProtocolVersion = "";
 			}

 			// Fetch Account Manager version
 			try {
 				PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo("com.draterio.accountmanager",
 						PackageManager.GET_META_DATA);
 				// 0 when the Account Manager package is not installed. That value also falls
 				// within the compatibility-mode range checked on 401.
 				accountManagerVersion = pkgInfo.versionCode;
 			} catch (PackageManager.NameNotFoundException e) {
 				accountManagerVersion = 0;
 			}
 		}
 	}

 	/**
 	 * False when there is no ConnectivityManager or no active network. "Connecting" already counts
 	 * as online.
 	 */
 	boolean isOnline() {
 		Context context;
 		synchronized (mContextLock) {
 			context = mContext;
 		}
		ConnectivityManager cm =
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isConnectedOrConnecting();
			}
		}
		return false;
	}

 	/**
 	 * Method for inserting/updating resources from the IFS Cloud. If using POJOs, inRecord parameter
 	 * should never be set. Only set inRecord when working with json data...CloudRecords.
 	 *
 	 * @param target The cloud resource for this operation
 	 * @param outRec CloudRecord or plain POJO
 	 * @param inRecord Class (only for json and only for the class type of the inRecord).
 	 * @return Returns the uploaded resource. Json encoded if inRecord parameter is set.
 	 *
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final Object put(String target, Object outRec, Class<?> inRecord) throws UnauthorizedException, OfflineException, CloudException {
 		Context context;
 		synchronized (mContextLock) {
 			context = mContext;
 		}
 		return put(AccountHelper.getCurrentAccount(context), target, outRec, inRecord);
 	}

 	/**
 	 * Method for inserting/updating resources from the IFS Cloud. If using POJOs, inRecord parameter
 	 * should never be set. Only set inRecord when working with json data...CloudRecords.
 	 *
 	 * @param account The account
 	 * @param target The cloud resource for this operation
 	 * @param outRec Json record or plain POJO
 	 * @param inRecord Class (only for json and only for the class type of the inRecord).
 	 * @return Returns the uploaded resource. Json encoded if inRecord parameter is set.
 	 *
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final Object put(IFSAccount account, String target, Object outRec, Class<?> inRecord) throws UnauthorizedException, OfflineException, CloudException {
 		try {
 			// Make sure all parameters are valid
 	 		validatePutParams(target, outRec);

 	 		// See if it's json or not by looking at the outRecord parameter.
 	 		String resourceType = outRec instanceof CloudRecord
 	 			? TYPE_RESOURCE
 	 			: TYPE_JSON_RESOURCE;
 	 		target = createFinalTarget(account.getCloudAddress(), resourceType, target);
 	 		return getOrPutOrPostWithRetry(DO_PUT, target, outRec, inRecord, account);
 	 	} finally {
 	 		// URL parameters are cleared even on failure, so each parameter set applies to exactly
 	 		// one call on this thread.
 	 		clearURLParameters();
 	 	}
 	}

 	/**
 	 * Use this method for binary things. Storing inlines for instance.
 	 * @param target The cloud resource for this operation
 	 * @return The binary result
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final BinaryCloudResult binaryGet(String target) throws UnauthorizedException, OfflineException, CloudException {
 		Context context;
 		synchronized (mContextLock) {
 			context = mContext;
 		}
 		return binaryGet(AccountHelper.getCurrentAccount(context), target);
 	}

 	/**
 	 * Use this method for binary things (Inlines f.ex.).
 	 *
 	 * @param account The account
 	 * @param target The cloud resource for this operation
 	 * @return The binary result
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final BinaryCloudResult binaryGet(IFSAccount account, String target) throws UnauthorizedException, OfflineException, CloudException {
 		try {
 	 		target = createFinalTarget(account.getCloudAddress(), TYPE_BINARY_RESOURCE, target);
 			return new BinaryCloudResult((HttpEntity)getOrPutOrPostWithRetry(DO_BINARY_GET, target, null, null, account));
 		} finally {
 	 		clearURLParameters();
 	 	}
 	}

 	/**
 	 * Method for fetching info from the IFS Cloud. If using POJOs, inRecord parameter
 	 * should never be set. Only set inRecord when working with json data...CloudRecords.
 	 *
 	 * @param target The cloud resource for this operation
 	 * @param outRec Json record or plain POJO (If this parameter is null, Json is assumed)
 	 * @param inRecord Class (Only for json and only for the class type of the inRecord).
 	 * @return Returns the result of the query. Json encoded if inRecord parameter is set.
 	 *
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final Object get(String target, Object outRec, Class<?> inRecord) throws UnauthorizedException, OfflineException, CloudException {
 		Context context;
 		synchronized (mContextLock) {
 			context = mContext;
 		}
 		return get(AccountHelper.getCurrentAccount(context), target, outRec, inRecord);
 	}

 	/**
 	 * Method for fetching info from the IFS Cloud. If using POJOs, inRecord parameter
 	 * should never be set. Only set inRecord when working with json data...CloudRecords.
 	 *
 	 * @param account
 	 * @param target The cloud resource for this operation
 	 * @param outRec Json record or plain POJO (If this parameter is null, Json is assumed)
 	 * @param inRecord Class (Only for json and only for the class type of the inRecord).
 	 * @return Returns the result of the query. Json encoded if inRecord parameter is set.
 	 *
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final Object get(IFSAccount account, String target, Object outRec, Class<?> inRecord) throws UnauthorizedException, OfflineException, CloudException {
 		try {
 			validateGetParams(target, outRec);

 			// See if it's json or not by looking at the outRecord parameter.
 			String resourceType = outRec instanceof CloudRecord
 				? TYPE_RESOURCE
 				: TYPE_JSON_RESOURCE;

 			// validateTarget runs on the final URL, so pageSize and page may come either from
 			// target itself or from setURLParameter.
 			target = createFinalTarget(account.getCloudAddress(), resourceType, target);
 			validateTarget(target);
 			// Reads are sent as POST with outRec as the body.
 			return getOrPutOrPostWithRetry(DO_POST, target, outRec, inRecord, account);
 	 	} finally {
 	 		clearURLParameters();
 	 	}
 	}

 	/**
 	 * Posts an empty object to the AuthenticationDummy resource. Needed for validating credentials.
 	 *
 	 * @param cloudAddress
 	 * @param authToken
 	 * @throws OfflineException
 	 * @throws UnauthorizedException
 	 * @throws CloudException
 	 */
 	final void checkCredentials(String cloudAddress, String authToken) throws OfflineException, UnauthorizedException, CloudException {
 		// A null account means the credential check neither uses nor stores a session token;
 		// authToken is sent directly.
 		AuthenticationDummy[] result = (AuthenticationDummy[]) internalPutOrPost(DO_POST,
			createFinalTarget(cloudAddress, TYPE_JSON_RESOURCE, "Ifs.Cloud.BaseResources.AuthenticationDummy?pageSize=1&page=0"),
			new Object(), // Empty payload. A plain object does not trigger any "Content-Type: application/json"-header
			AuthenticationDummy[].class, null, authToken);
 		if (result == null
 				|| result.length <= 0
 				|| !result[0].Status.equalsIgnoreCase("ok")) {
 			throw new UnauthorizedException("Unknown authentication error.");
 		}
 	}

 	/**
 	 * Method for fetching info from the IFS Cloud WITHOUT AUTHENTICATION. If using POJOs, inRecord parameter
 	 * should never be set. Only set inRecord when working with json data...CloudRecords.
 	 *
 	 * @param target The cloud resource for this operation
 	 * @param outRec Json record or plain POJO (If this parameter is null, Json is assumed)
 	 * @param inRecord Class (Only for json and only for the class type of the inRecord).
 	 * @return Returns the result of the query. Json encoded if inRecord parameter is set.
 	 *
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final Object getNoAuthentication(String target, Object outRec, Class<?> inRecord) throws UnauthorizedException, OfflineException, CloudException {
 		Context context;
 		synchronized (mContextLock) {
 			context = mContext;
 		}
 		return getNoAuthentication(AccountHelper.getCurrentAccount(context), target, outRec, inRecord);
 	}


 	/**
 	 * Method for fetching info from the IFS Cloud WITHOUT AUTHENTICATION. If using POJOs, inRecord parameter
 	 * should never be set. Only set inRecord when working with json data...CloudRecords.
 	 *
 	 * @param account
 	 * @param target The cloud resource for this operation
 	 * @param outRec Json record or plain POJO (If this parameter is null, Json is assumed)
 	 * @param inRecord Class (Only for json and only for the class type of the inRecord).
 	 * @return Returns the result of the query. Json encoded if inRecord parameter is set.
 	 *
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final Object getNoAuthentication(IFSAccount account, String target, Object outRec, Class<?> inRecord) throws UnauthorizedException, OfflineException, CloudException {
 		try {
 			validateGetParams(target, outRec);

 			// See if it's json or not by looking at the outRecord parameter.
 			String resourceType = outRec instanceof CloudRecord
 				? TYPE_RESOURCE
 				: TYPE_JSON_RESOURCE;

 			target = createFinalTarget(account.getCloudAddress(), resourceType, target);
 			validateTarget(target);
 			// A null account means no auth token and no session header. The account here only
 			// supplies the cloud address.
 			return getOrPutOrPostWithRetry(DO_POST, target, outRec, inRecord, null);
 	 	} finally {
 	 		clearURLParameters();
 	 	}
 	}

 	/**
 	 * Method for fetching info from the IFS Cloud WITHOUT AUTHENTICATION. If using POJOs, inRecord parameter
 	 * should never be set. Only set inRecord when working with json data...CloudRecords.
 	 *
 	 * @param cloudAddress The cloud address
 	 * @param target The cloud resource for this operation
 	 * @param outRec Json record or plain POJO (If this parameter is null, Json is assumed)
 	 * @param inRecord Class (Only for json and only for the class type of the inRecord).
 	 * @return Returns the result of the query. Json encoded if inRecord parameter is set.
 	 *
 	 * @throws CloudException
 	 * @throws UnauthorizedException
 	 * @throws OfflineException
 	 */
 	final Object getNoAuthentication(String cloudAddress, String target, Object outRec, Class<?> inRecord) throws UnauthorizedException, OfflineException, CloudException {
 		try {
 			validateGetParams(target, outRec);

 			// See if it's json or not by looking at the outRecord parameter.
 			String resourceType = outRec instanceof CloudRecord
 				? TYPE_RESOURCE
 				: TYPE_JSON_RESOURCE;

 			target = createFinalTarget(cloudAddress, resourceType, target);
 			validateTarget(target);
 			return getOrPutOrPostWithRetry(DO_POST, target, outRec, inRecord, null);
 	 	} finally {
 	 		clearURLParameters();
 	 	}
 	}

 	/**
 	 * Set URLParameters which will keep their values for a specific thread/HTTP call.
 	 *
 	 * @param name
 	 * @param value
 	 */
 	final void setURLParameter(String name, String value) {
 		URLParameter urlParam = new URLParameter(name, value);
 		// The list is per thread and keeps duplicates in insertion order.
 		ArrayList<URLParameter> params = mUrlParameters.get();
 		if (params == null) {
 			params = new ArrayList<IFSCloudClient.URLParameter>();
 			mUrlParameters.set(params);
 		}
 		params.add(urlParam);
 	}

 	/**
 	 * Remove all registered URL parameters for current thread.
 	 */
 	final void clearURLParameters() {
 		mUrlParameters.remove();
 	}

 	final void disableCompression() {
 		mCompress = false;
 		// The gzip request interceptor is registered only when the client is built, so the client
 		// must be rebuilt for the change to take effect.
 		createClient(true); // Need to "get a new" SClient right away
 	}

 	private void validatePutParams(String target, Object outRec) {
 		if (target == null || target.length() < 1)
			throw new IllegalArgumentException("Invalid cloud target");
		if (outRec == null) {
			throw new IllegalArgumentException("Null record is not allowed");
		}
 	}

 	private void validateGetParams(String target, Object outRec) {
 		if (target == null || target.length() < 1)
			throw new IllegalArgumentException("Invalid cloud target");
 	}

 	/**
 	 * The Communication engine.
 	 */
 	private Object getOrPutOrPostWithRetry(int doWhat, String target, Object outRec, Class<?> inRecord, IFSAccount account) throws UnauthorizedException, OfflineException, CloudException {
 		// Fails fast before any token is requested when there is no active network.
 		if (!isOnline()) {
 			throw new OfflineException();
 		}

 		// Try to get a authToken if an account was passed
 		Context context;
 		synchronized (mContextLock) {
 			context = mContext;
 		}
 		String authToken = null;
 		if (account != null) {
 			// A null token fails here before any network request.
 			authToken = account.getAuthToken(true);
 			if (authToken == null) {
 				throw new UnauthorizedException(String.format(context.getString(R.string.ifscloudclient_invalid_auth_token), account.getName()));
 			}
 		}

 		// Do the actual request
 		try {
			// The SecuritySessionTimeoutException catch must stay ahead of the
			// UnauthorizedException catch because it is a subclass. checkStatus has already
			// dropped the stored session, so the single retry sends the "authenticate:" token
			// instead. A second timeout thrown from inside this catch propagates without the token
			// being invalidated.
			return (doWhat == DO_BINARY_GET)
				? internalBinaryGet(target, account, authToken)
				: internalPutOrPost(doWhat, target, outRec, inRecord, account, authToken);
		} catch (SecuritySessionTimeoutException e) {
			// Did a request and the session timed out. Try doing it again.
			return (doWhat == DO_BINARY_GET)
				? internalBinaryGet(target, account, authToken)
				: internalPutOrPost(doWhat, target, outRec, inRecord, account, authToken);
		} catch (UnauthorizedException e) {
			if (account != null) {
				// Auth token was bad. Throw it away
				account.invalidateAuthToken(authToken);
				// Account Manager versions with versionCode up to
				// ACCOUNT_COMPATIBILITY_MODE_VERSION need an explicit fetch after invalidation to
				// get a fresh token.
				if (accountManagerVersion <= ACCOUNT_COMPATIBILITY_MODE_VERSION) {
					// Old versions of Account Manager also need a new token to be fetched.
					account.getAuthToken(true);
				}
			}
			throw e;
		}
 	}

 	private HttpEntity internalBinaryGet(String target, IFSAccount account, String authToken)
 		throws UnauthorizedException, OfflineException, CloudException {
 		createClient(false);
		int cnt = 1;
		while (true) {
			HttpGet get = new HttpGet(target);
			try {
				get.setHeader("Accept-Encoding", "gzip");
				get.setHeader("Connection", "Keep-Alive");
				if (mCompress) {
					get.setHeader("Content-Encoding", "gzip");
				}
				addAuthHeaders(get, account, authToken);
				addLocaleHeader(get);
				// Connectivity is rechecked on every attempt, so a retry can end in
				// OfflineException.
				if (!isOnline()) {
					throw new OfflineException();
				}
				HttpResponse httpResponse = sClient.execute(get);
				httpResponse = checkStatus(target, httpResponse, null, false, account);
				return httpResponse.getEntity();
			} catch (ClientProtocolException e) {
				Log.e(TAG, "internalBinaryGet: ClientProtocolException calling " + target, e);
				throw new CloudException(e);
			} catch (IOException e) {
				Log.e(TAG, "internalBinaryGet: IOException calling " + target, e);
				// cnt starts at 1, so the first IOException makes it 2 and the loop retries, and
				// the second makes it 3 and gives up. That is two attempts in all.
				// ClientProtocolException is an IOException, so its catch must stay first; it is
				// never retried.
				if (++cnt > 2) {
					throw new CloudException(e);
				}
			}
		}
	}

 	private Object internalPutOrPost(int doWhat, String target, Object outRec, Class<?> inRecord,
 		IFSAccount account, String authToken) throws UnauthorizedException, OfflineException, CloudException {
 		createClient(false);
		int cnt = 1;
		boolean doConnection = true; // True until a call has succeeded
		while(doConnection) {
			// A fresh request and entity are built on every attempt, so a retry never reuses a
			// consumed request.
			HttpEntityEnclosingRequestBase post = (doWhat == DO_PUT)
				? new HttpPut(target)
				: new HttpPost(target);
			try {
				post.setEntity(new EntityTemplate(new CloudRecordProducer(outRec)));
				post.setHeader("Accept-Encoding", "gzip");
				// Only CloudRecord payloads are labelled as JSON; plain objects go without a
				// Content-Type.
				if (outRec instanceof CloudRecord) {
					post.setHeader("Content-Type", "application/json");
				}
				post.setHeader("Connection", "Keep-Alive");
				if (mCompress) {
					post.setHeader("Content-Encoding", "gzip");
				}
				addAuthHeaders(post, account, authToken);
				addLocaleHeader(post);
				if (!isOnline()) {
					throw new OfflineException();
				}
				HttpResponse httpResponse = sClient.execute(post);
				httpResponse = checkStatus(target, httpResponse, inRecord, outRec instanceof CloudRecord, account);
				Object resultObj = createResultObject(httpResponse, inRecord, (outRec instanceof CloudRecord));
				doConnection = false; // Call successful!
				return resultObj;
			} catch (ClientProtocolException e) {
				Log.e(TAG, "internalPutOrPost: ClientProtocolException calling " + target, e);
				throw new CloudException(e);
			} catch (IOException e) {
				Log.e(TAG, "internalPutOrPost: IOException calling " + target, e);
				if (++cnt > 2) {
					throw new CloudException(e);
				}
			}
		}
		return null; // Most unlikly to happen..
	}

 	/**
 	 * Replaces each Date(millis) token with the formatted date followed by the original millis.
 	 */
 	private static String replaceDates(String json) {
 		// The shared SimpleDateFormat is not thread-safe, hence the lock.
 		synchronized (simpleDateTimeFormat) {
 			Pattern pattern = Pattern.compile("Date\\([0-9]+\\)");
 			Matcher matcher = pattern.matcher(json);
 			StringBuffer newJson = new StringBuffer();
 			while (matcher.find()) {
 				String match = matcher.group(); // Date(12345) form..
 				String dateStr = match.substring(match.indexOf('(') + 1, match.indexOf(')')); // cut out integer.
 				String newDateStr = simpleDateTimeFormat.format(new Date(Long.parseLong(dateStr)));
 				// For example, "Date(0)" becomes the short formatted date followed by " 0", so the
 				// original millis stay readable after the date.
 				matcher.appendReplacement(newJson, newDateStr + " " + dateStr); // append modifed date
 			}
 			matcher.appendTail(newJson);
 			return newJson.toString();
 		}
 	}

 	private Object createResultObject(HttpResponse httpResponse, Class<?> inRecord, boolean isCloudRecord)
 		throws IOException {
        InputStream stream = httpResponse.getEntity().getContent();
	    try {
	    	Gson gson = createJsonParser(false);
	    	Object returnObject;
	        try {
		    	// CloudRecord responses are JSON-encoded twice: the body is a JSON string whose
		    	// text is itself JSON. It is parsed first to a String, then, if inRecord is set,
		    	// into inRecord.
		    	if (isCloudRecord) {
	        		String str = gson.fromJson(new InputStreamReader(stream), String.class);
	        		if (inRecord == null) {
	            		returnObject = str;
	        		} else {
	        			returnObject = gson.fromJson(str, inRecord);
	        		}
	        	} else {
	        		returnObject = gson.fromJson(new InputStreamReader(stream), inRecord);
	            }
	        } catch (JsonSyntaxException e) {
	            // A JsonSyntaxException caused by a read failure is rethrown as the IOException,
	            // so the retry loop in internalPutOrPost sends the whole request again. Real
	            // syntax errors propagate unchanged.
	            Throwable cause = e.getCause();
	            if (cause != null && (cause instanceof IOException)) {
	                throw (IOException) cause;
	            }
	            throw e;
	        }
	        return returnObject;
	    } finally {
	        if (stream != null) {
	            try {
	                stream.close();
	            } catch (Exception ignore) {
	            }
	        }
	    }
 	}

	/**
     * On status 200 the returned session token is stored for the account.
     * Other status codes are mapped to the application specific exceptions.
     */
    private HttpResponse checkStatus(String url, HttpResponse response, Class<?> successType, boolean isCloudRecord, IFSAccount account)
    	throws UnauthorizedException, CloudException {

    	int statusCode = response.getStatusLine().getStatusCode();
    	// Only exactly 200 counts as success. Any other status, including other 2xx codes, drops
    	// the account's session and throws.
    	if (statusCode == HttpStatus.SC_OK) {
    		if (response.containsHeader(AUTH_HEADER) && account != null) {
    			synchronized (mSessionLock) {
	    			String val = response.getFirstHeader(AUTH_HEADER).getValue();
	    			// The stored value is whatever follows the last "session:". For example,
	    			// "session:abc" stores "abc". A value without that prefix is stored whole. The
	    			// token is kept per account unique id.
	    			int pos = val.lastIndexOf(SEND_SESSION);
	    			if (val.contains(SEND_SESSION)) {
	    				val = val.substring(pos + SEND_SESSION.length());
	    			}
	    			sessionTable.put(account.getUniqueId(), val);
    			}
    		}
    	} else {
    		switch (statusCode) {
	    		case HttpStatus.SC_UNAUTHORIZED: {
			    	synchronized (mSessionLock) {
			    		if (account != null) {
			    			sessionTable.remove(account.getUniqueId());
			    		}
			    	}
					// Throw away rest of entity content
	    			try {
	    				// The body is drained before throwing so the pooled connection can be
	    				// released and reused.
	    				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    				while (reader.readLine() != null) {
	    				}
	    			} catch (IOException e) {
	    				throw new CloudException("Unexpected cloud response.");
	    			}
	    			if (response.containsHeader(AUTHORIZATION_ERROR_HEADER)) {
						String val = response.getFirstHeader(AUTHORIZATION_ERROR_HEADER).getValue();
						if (!TextUtils.isEmpty(val)) {
							String[] arr = val.split(":");
							// The header has the form "CODE:text". split drops a trailing empty
							// part, so "ERROR_SESSION_TIMEOUT:" alone gives length 1 and is
							// treated as a plain 401, not a timeout.
							if (arr.length >= 2 && ERROR_SESSION_TIMEOUT.equals(arr[0])) {
    		    				throw new SecuritySessionTimeoutException();
    		    			}
						}
					}
    				throw new UnauthorizedException(
    					"Invalid Credentials : You have entered an invalid username and/ or password, or you do not have authorization to perform the requested action. Hint : Passwords are case sensitive.");
	    		}
	    		case HttpStatus.SC_NOT_FOUND: {
	    			// Error bodies are not read; consuming them releases the pooled connection.
	    			EntityUtils.consumeQuietly(response.getEntity());
			    	synchronized (mSessionLock) {
			    			if (account != null) {
			    				sessionTable.remove(account.getUniqueId());
			    			}
			    	}

					if (response.containsHeader(CLOUD_APP_ERROR)) {
						String appError = response.getFirstHeader(CLOUD_APP_ERROR).getValue();
						if (!TextUtils.isEmpty(appError)) {
							// The detail passed to the exception is only the text up to the next
							// colon. For example, "ERROR_APP_VERSION:2:1" yields "2". An unknown
							// code falls through to the generic resource-not-found message.
							String[] arr = appError.split(":");
							if (arr.length >= 2) {
								if (ERROR_APP_RESOURCE_NOT_FOUND.equals(arr[0])) {
									throw new AppResourceNotFoundException(arr[1]);
								} else if (ERROR_APP_CONFIG_NOT_FOUND.equals(arr[0])) {
									throw new AppConfigException(arr[1]);
								} else if (ERROR_APP_NOT_FOUND.equals(arr[0])) {
									throw new AppNotFoundException(arr[1]);
								} else if (ERROR_APP_VERSION.equals(arr[0])) {
									throw new AppVersionException(arr[1]);
								}
							}
						}
					}
					// Most possible cause is a bad url. Don't throw UnauthorizedException!
	    			Context context;
	    			synchronized (mContextLock) {
						context = mContext;
	    			}
	    			throw new AppResourceNotFoundException(
	    					context.getString(R.string.ifscloudclient_resource_not_found, url));
	    		}
	    		default: {
	    			EntityUtils.consumeQuietly(response.getEntity());
			    	synchronized (mSessionLock) {
			    		if (account != null) {
			    			sessionTable.remove(account.getUniqueId());
			    		}
			    	}

			    	String errMsg = null;
	    			// CLOUD_ERROR_HEADER wins when both error headers are present. The header text
	    			// is appended to the message after a newline.
	    			if (response.containsHeader(CLOUD_ERROR_HEADER)) {
		    			errMsg = response.getFirstHeader(CLOUD_ERROR_HEADER).getValue();
		    			Log.d(TAG, errMsg);
	    			} else if (response.containsHeader(CLOUD_RESOURCE_ERROR_HEADER)) {
		    			errMsg = response.getFirstHeader(CLOUD_RESOURCE_ERROR_HEADER).getValue();
		    			Log.d(TAG, errMsg);
		    		}
	    			throw new CloudException("Unexpected http status code: " + statusCode
	    				+ (TextUtils.isEmpty(errMsg) ? "" : ("\n" + errMsg)));
	    		}
    		}
    	}

    	return response;
    }

    private String createFinalTarget(String cloudAddress, String resourceType, String target) {
		StringBuilder finalTarget = new StringBuilder(cloudAddress);
		if (!cloudAddress.endsWith("/")) {
			finalTarget.append("/");
		}
		while(target.startsWith("/")) {
			target = target.substring(1);
		}
		finalTarget.append(resourceType);
		finalTarget.append(target);

		// Attach URL parameters
		ArrayList<URLParameter> params = mUrlParameters.get();
		// The list exists only after setURLParameter, so it is never empty here. Parameters follow
		// in insertion order, after a '?', or after an '&' when the target has a query already.
		if (params != null) {
			finalTarget.append(target.indexOf('?') < 0 ? "?" : "&");
			int size = params.size();
			for (int i=0; i<size; i++) {
				URLParameter param = params.get(i);
				if (i > 0) {
					finalTarget.append("&");
				}
				finalTarget.append(urlEncode(param.name));
				finalTarget.append("=");
				finalTarget.append(urlEncode(param.value));
			}
		}

		return finalTarget.toString();
	}

    private String urlEncode(String value) {
    	try {
			// This is form encoding, so a space becomes '+'. For example, "a b&c" becomes
			// "a+b%26c". If encoding fails, the raw value is returned.
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.wtf(TAG, "Invalid character set", e);
		}
    	return value;
	}

    private void validateTarget(String target) {
    	// These are plain substring checks anywhere in the URL. "pageSize=" does not contain
    	// "page=", so both are required separately.
    	if (target.indexOf("pageSize=") < 0)
			throw new IllegalStateException("URL parameter pageSize is mandatory.");
		if (target.indexOf("page=") < 0)
			throw new IllegalStateException("URL parameter page is mandatory.");
	}

    private void addAuthHeaders(HttpRequest postOrGet, IFSAccount account, String authToken) {
    	synchronized (mSessionLock) {
			// A stored session token takes precedence over the account auth token. With neither,
			// no authorization header is sent.
			if (account != null && sessionTable.containsKey(account.getUniqueId())) {
				postOrGet.addHeader(AUTH_HEADER, SEND_SESSION + sessionTable.get(account.getUniqueId()));
			} else if (authToken != null) {
				 postOrGet.addHeader(AUTH_HEADER, SEND_AUTHENTICATE + authToken);
			}
    	}
		Context ctx;
		synchronized (mContextLock) {
			ctx = mContext;
		}
		if (ctx instanceof ICloudClientApplication) {
			// Identifies the calling application
			ICloudClientApplication application = (ICloudClientApplication)ctx;
			// Fields are joined with '^', for example "Name^id^Android^osVersion^appVersion".
			postOrGet.addHeader(APP_HEADER, application.getAppName()
				+ "^" + application.getAppID()
				+ "^Android^"
				+ application.getOsVersion()
				+ "^" + application.getAppVersion());
			// The protocol header is sent only when the manifest meta-data held a value; the
			// constructor stores "" otherwise.
			if (appProtocolVersion != null && appProtocolVersion.length() > 0) {
				postOrGet.addHeader(APP_PROTOCOL_HEADER, appProtocolVersion);
			}
		}
	}

    private void addLocaleHeader(HttpRequest postOrGet) {
    	Context ctx;
		synchronized (mContextLock) {
			ctx = mContext;
		}

		Locale locale = Locale.getDefault();
		StringBuilder sb = new StringBuilder();
		// The language may come from the application, but the country always comes from the
		// default locale. For example, "en" and "US" give "en-US". With no country, only the
		// language is sent.
		if (ctx instanceof ICloudClientApplication) {
			sb.append(((ICloudClientApplication)ctx).getCommsLanguageCode());
		} else {
			sb.append(locale.getLanguage());
		}
		String country = locale.getCountry();
		if (!TextUtils.isEmpty(country)) {
			sb.append("-").append(country);
		}

		postOrGet.setHeader(LOCALE_HEADER, sb.toString());
    }

    /**
     * Simple static inner class for holding parameters.
     */
    private static final class URLParameter {
    	String name;
    	String value;

    	URLParameter(String name, String value) {
    		this.name = name;
    		this.value = value;
    	}
    }

	private final class CloudRecordProducer implements ContentProducer {
		Object record;
		public CloudRecordProducer(Object record) {
			// A null record is sent as a plain Object, which Gson writes as "{}".
			if (record == null) {
				this.record = new Object();
			} else {
				this.record = record;
			}
		}
		@Override
		public void writeTo(OutputStream out) throws IOException {
			Writer writer = null;
			if (mCompress) {
				GZIPOutputStream gzipOut = new GZIPOutputStream(out);
				writer = new OutputStreamWriter(gzipOut, "UTF-8");
			} else {
				writer = new OutputStreamWriter(out, "UTF-8");
			}
			Gson gson = createJsonParser(true);
			gson.toJson(record, writer);
			writer.flush();
		}
	}

	private static final class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// The decompressed length is unknown, so -1 is reported.
			return -1;
		}
	}

	private static final class GzipHttpResponseInterceptor implements HttpResponseInterceptor {
		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			Header header = entity.getContentEncoding();

			if (header != null) {
				HeaderElement[] codecs = header.getElements();
				for (HeaderElement codec : codecs) {
					// Any gzip element in Content-Encoding switches the entity to decompression.
					if (codec.getName().equalsIgnoreCase("gzip")) {
						response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						return;
					}
				}
			}
		}
	}

	private static final class GzipHttpRequestInterceptor implements HttpRequestInterceptor {
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			// An existing Accept-Encoding header is left untouched.
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}
	}

	private synchronized void createClient(boolean doReCreate) {
		if (sClient == null || doReCreate) {
			HttpParams httpParams = new BasicHttpParams();

			// Expect: 100-continue is disabled, so the body is sent without waiting for an interim
			// response.
			HttpProtocolParams.setUseExpectContinue(httpParams, false);
			HttpProtocolParams.setUserAgent(httpParams, USER_AGENT);
			HttpConnectionParams.setConnectionTimeout(httpParams, GENERAL_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, GENERAL_TIMEOUT);

			// Max total connections
			ConnManagerParams.setTimeout(httpParams, GENERAL_TIMEOUT);
			ConnManagerParams.setMaxTotalConnections(httpParams, MAX_TOTAL_CONNECTIONS);
			// Max connections per route
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE);
			ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			DefaultHttpClient client = new DefaultHttpClient(cm, httpParams);
			if (mCompress) {
				client.addRequestInterceptor(new GzipHttpRequestInterceptor());
			}
			// The response interceptor is always added because every request asks for gzip.
			client.addResponseInterceptor(new GzipHttpResponseInterceptor());
			sClient = client;
		}
	}
	private static Gson createJsonParser(boolean isTx) {
		return GsonParser.createGsonParser(isTx);
	}

	/**
	 * As a subclass, a timeout is handled as unauthorized by any caller that does not catch it
	 * specifically.
	 */
	private static final class SecuritySessionTimeoutException extends UnauthorizedException {
		private static final long serialVersionUID = 2445957028817150991L;
	}

	private static final class AuthenticationDummy extends CloudResource {
		/**
		 * The field name must match the server's JSON key.
		 */
		String Status;
	}
}
