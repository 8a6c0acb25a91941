/*
 * STAND-IN for the cloud back end that IFSCloudClient talks to, which can't be had here. A small
 * working replacement: an HTTP server on 127.0.0.1 at a free port that serves the ScanIt targets
 * from the data file stubs/cloud-data.json (sites, menus, processes, documents) and keeps
 * sessions and blobs in memory. It speaks the client's protocol (resources, resource and
 * binaryresource paths, the authorization headers and the error headers).
 */
package com.draterio.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class CloudStandIn {

	private static final String AUTH = "X-IFSCloud-Authorization";
	private static final String SERVER_DATE = "yyyy-MM-dd-HH.mm.ss";
	/** Targets that work on the user's own data and so need a signed-in caller. */
	private static final List<String> USER_TARGETS = List.of("ScanIt.ProcessMenu", "ScanIt.ParkedSession",
			"ScanIt.Session", "ScanIt.Lov", "ScanIt.BlobResource");

	private final Gson gson = new Gson();
	private final JsonObject data;
	private final String token;
	private final HttpServer server;
	private final Map<String, Boolean> sessionTokens = new HashMap<>();
	private final Map<Integer, Session> sessions = new LinkedHashMap<>();
	private final Map<Integer, JsonObject> blobs = new HashMap<>();
	private int nextSessionId = 1;
	private int nextBlobId = 1;
	private int logins;

	/** Serves the data file for callers that authenticate with the given auth token. */
	public CloudStandIn(String token) throws IOException {
		this.token = token;
		data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/cloud-data.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to use as the account's cloud_address. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets every session token, as a server restart or a session timeout would. */
	public synchronized void expireSessionTokens() {
		sessionTokens.clear();
	}

	/** How many times a caller signed in with its auth token. */
	public synchronized int logins() {
		return logins;
	}

	private static final class Session {
		int id;
		String site;
		String processId;
		String configId;
		JsonObject process;
		int index;
		int objversion;
		String status = "ACTIVE";
		String date;
		final List<String> values = new ArrayList<>();
	}

	private static final class CloudError extends Exception {
		final int status;
		final String header;
		final String value;

		CloudError(int status, String header, String value) {
			super(value);
			this.status = status;
			this.header = header;
			this.value = value;
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			int at = path.indexOf("Downlink.svc/");
			String[] kindAndTarget = path.substring(at + "Downlink.svc/".length()).split("/", 2);
			String kind = kindAndTarget[0];
			String target = kindAndTarget[1];
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			authorize(exchange, target);

			if ("binaryresource".equals(kind)) {
				reply(exchange, 200, document(query.get("Name")));
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonElement parsed = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
			Map<String, String> params = "resources".equals(kind) ? recordParams(parsed) : pojoParams(parsed);
			boolean write = "PUT".equals(exchange.getRequestMethod());
			JsonArray result = serve(target, params, write);
			String json = gson.toJson(result);
			// records come back as a JSON string that holds the array; plain objects as the array
			reply(exchange, 200, ("resources".equals(kind) ? gson.toJson(json) : json).getBytes(StandardCharsets.UTF_8));
		} catch (CloudError e) {
			if (e.header != null) {
				exchange.getResponseHeaders().add(e.header, e.value);
			}
			reply(exchange, e.status, new byte[0]);
		} catch (RuntimeException e) {
			exchange.getResponseHeaders().add("X-IFSCloud-ResourceError", String.valueOf(e));
			reply(exchange, 500, new byte[0]);
		}
	}

	private void authorize(HttpExchange exchange, String target) throws CloudError {
		String auth = exchange.getRequestHeaders().getFirst(AUTH);
		if (auth == null) {
			if (USER_TARGETS.contains(target)) {
				throw new CloudError(401, null, null);
			}
		} else if (auth.startsWith("authenticate:")) {
			if (!token.equals(auth.substring("authenticate:".length()))) {
				throw new CloudError(401, null, null);
			}
			logins++;
			String session = UUID.randomUUID().toString();
			sessionTokens.put(session, true);
			exchange.getResponseHeaders().add(AUTH, "session:" + session);
		} else if (!sessionTokens.containsKey(auth.substring(auth.indexOf(':') + 1))) {
			throw new CloudError(401, "X-IFSCloud-AuthorizationError", "ERROR_SESSION_TIMEOUT:Session has timed out");
		}
	}

	private JsonArray serve(String target, Map<String, String> params, boolean write) throws CloudError {
		switch (target) {
		case "Ifs.Cloud.BaseResources.AuthenticationDummy":
			JsonObject status = new JsonObject();
			status.addProperty("Status", "ok");
			return array(status);
		case "ScanIt.ProcessMenu":
			return array(menu(params));
		case "ScanIt.SwitchSite":
			JsonArray sites = new JsonArray();
			for (JsonElement site : data.getAsJsonArray("sites")) {
				JsonObject row = new JsonObject();
				row.addProperty("Contract", site.getAsJsonObject().get("contract").getAsString());
				row.addProperty("Description", site.getAsJsonObject().get("description").getAsString());
				sites.add(row);
			}
			return sites;
		case "ScanIt.ParkedSession":
			return parkedSessions(params);
		case "ScanIt.Session":
			return array(session(params));
		case "ScanIt.Lov":
			return lov(params);
		case "ScanIt.BlobResource":
			return array(write ? storeBlob(params) : findBlob(params));
		case "ScanIt.Document":
			JsonObject doc = new JsonObject();
			doc.addProperty("FileName", params.get("Name"));
			doc.addProperty("Data", Base64.getEncoder().encodeToString(document(params.get("Name"))));
			return array(doc);
		default:
			throw new CloudError(404, "X-IFSCloud-AppError", "ERROR_APP_RESOURCE_NOT_FOUND:" + target);
		}
	}

	private JsonObject menu(Map<String, String> params) {
		String site = blankToNull(params.get("Site"));
		if (site == null) {
			site = data.get("defaultSite").getAsString();
		}
		JsonObject siteMenu = data.getAsJsonObject("menus").getAsJsonObject(site);
		String processId = blankToNull(params.get("ProcessId"));
		JsonObject menu = new JsonObject();
		menu.addProperty("Site", site);
		menu.addProperty("Processid", processId);
		menu.add("Features", siteMenu == null ? new JsonArray() : siteMenu.get("features"));
		JsonElement items = processId != null ? data.getAsJsonObject("subMenus").get(processId)
				: siteMenu == null ? null : siteMenu.get("items");
		menu.add("Items", items == null ? new JsonArray() : items);
		return menu;
	}

	private JsonArray parkedSessions(Map<String, String> params) throws CloudError {
		JsonArray rows = new JsonArray();
		String id = blankToNull(params.get("Id"));
		if (id != null && Boolean.parseBoolean(params.get("Activate"))) {
			Session session = existing(id);
			session.status = "ACTIVE";
			JsonObject row = sessionRow(session);
			row.addProperty("Activate", "true");
			rows.add(row);
			return rows;
		}
		for (Session session : sessions.values()) {
			if ("PARKED".equals(session.status) && session.site.equals(params.get("Site"))) {
				rows.add(sessionRow(session));
			}
		}
		return rows;
	}

	private JsonObject sessionRow(Session session) {
		JsonObject row = new JsonObject();
		row.addProperty("Id", session.id);
		row.addProperty("ConfigId", session.configId);
		row.addProperty("ProcessId", session.processId);
		row.addProperty("ProcessName", session.process.get("name").getAsString());
		row.addProperty("Status", session.status);
		row.addProperty("Date", session.date);
		row.addProperty("Site", session.site);
		return row;
	}

	private Session existing(String id) throws CloudError {
		Session session = sessions.get((int) Double.parseDouble(id));
		if (session == null) {
			throw new CloudError(500, "X-IFSCloud-ResourceError", "No session " + id);
		}
		return session;
	}

	private JsonObject session(Map<String, String> params) throws CloudError {
		String action = blankToNull(params.get("Actions"));
		String id = blankToNull(params.get("SessionId"));
		if (action == null) {
			if (id != null) {
				return line(existing(id), null);
			}
			JsonObject process = data.getAsJsonObject("processes").getAsJsonObject(params.get("ProcessId"));
			if (process == null) {
				throw new CloudError(500, "X-IFSCloud-ResourceError", "No process " + params.get("ProcessId"));
			}
			Session session = new Session();
			session.id = nextSessionId++;
			session.site = params.get("Site");
			session.processId = params.get("ProcessId");
			session.configId = params.get("ConfigId");
			session.process = process;
			session.date = new SimpleDateFormat(SERVER_DATE, Locale.ROOT).format(new Date());
			sessions.put(session.id, session);
			return line(session, null);
		}
		if (id == null) {
			throw new CloudError(500, "X-IFSCloud-ResourceError", "No session given for " + action);
		}
		Session session = existing(id);
		switch (action) {
		case "SAVE":
			return save(session, params);
		case "UNDO":
			if (session.index == 0) {
				return line(session, "ORA-20111: ScanItSession.Undo: Nothing to undo");
			}
			session.index--;
			session.values.remove(session.index);
			session.objversion++;
			return line(session, null);
		case "NEXT":
			if (!item(session).get("actions").getAsString().contains("NEXT")) {
				return line(session, "ORA-20112: ScanItSession.Next: " + description(session) + " cannot be skipped");
			}
			return advance(session, null);
		case "REMOVE":
			JsonObject removed = new JsonObject();
			removed.addProperty("SessionId", session.id);
			if ("COMPLETED".equals(session.status) || session.values.stream().allMatch(v -> v == null)) {
				sessions.remove(session.id);
				removed.addProperty("Info", "Session removed");
			} else {
				session.status = "PARKED";
				removed.addProperty("Info", "Session parked");
			}
			return removed;
		default:
			throw new CloudError(500, "X-IFSCloud-ResourceError", "Unknown action " + action);
		}
	}

	private JsonObject save(Session session, Map<String, String> params) {
		JsonObject item = item(session);
		String type = item.get("dataType").getAsString();
		String value = params.get("DataItemValue") == null ? "" : params.get("DataItemValue").trim();
		String problem = null;
		if ("SIGNATURE".equals(type)) {
			String image = blankToNull(params.get("BinaryObject"));
			if (image == null) {
				problem = "A signature is needed";
			} else {
				JsonObject blob = new JsonObject();
				blob.addProperty("CaptureSessionId", session.id);
				blob.addProperty("CaptureSessionLineNo", session.index + 1);
				blob.addProperty("ContentType", "SIGNATURE");
				blob.addProperty("Blob", image);
				int blobId = keep(blob);
				value = session.id + "|" + (session.index + 1) + "|" + blobId;
			}
		} else if (value.isEmpty()) {
			problem = description(session) + " needs a value";
		} else if (item.has("casing") && "UPPER".equals(item.get("casing").getAsString())) {
			value = value.toUpperCase(Locale.ROOT);
		}
		if (problem == null && !value.isEmpty()) {
			problem = check(item, type, value);
		}
		if (problem != null) {
			return line(session, "ORA-20110: ScanItSession.Save: " + problem);
		}
		return advance(session, value);
	}

	private String check(JsonObject item, String type, String value) {
		try {
			if ("NUMBER".equals(type)) {
				Double.parseDouble(value);
			} else if ("DATE".equals(type) || "DATETIME".equals(type)) {
				SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE, Locale.ROOT);
				format.setLenient(false);
				format.parse(value);
			} else if ("EMAIL".equals(type) && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return value + " is not an e-mail address";
			}
		} catch (NumberFormatException | ParseException e) {
			return value + " is not a valid " + type.toLowerCase(Locale.ROOT);
		}
		if (item.has("values")) {
			for (JsonElement allowed : item.getAsJsonArray("values")) {
				if (allowed.getAsJsonObject().get("value").getAsString().equals(value)) {
					return null;
				}
			}
			return value + " does not exist for " + item.get("description").getAsString();
		}
		return null;
	}

	private JsonObject advance(Session session, String value) {
		session.values.add(value);
		session.index++;
		session.objversion++;
		if (session.index < items(session).size()) {
			return line(session, null);
		}
		// kept until the client's REMOVE, which it sends when the user leaves the screen
		session.status = "COMPLETED";
		JsonObject done = new JsonObject();
		done.addProperty("SessionId", session.id);
		done.addProperty("ProcessId", session.processId);
		done.addProperty("ProcessName", session.process.get("name").getAsString());
		done.addProperty("Site", session.site);
		done.addProperty("DataItemDescription", session.process.get("name").getAsString());
		done.addProperty("SessionCompleted", "TRUE");
		done.addProperty("Success", session.process.get("name").getAsString() + " completed");
		done.addProperty("ReturnToMenu", session.process.get("returnToMenu").getAsBoolean() ? "TRUE" : "FALSE");
		done.add("PreviousItems", previous(session));
		return done;
	}

	private JsonObject line(Session session, String error) {
		JsonObject item = item(session);
		JsonObject line = new JsonObject();
		line.addProperty("SessionId", session.id);
		line.addProperty("SessionLineNo", session.index + 1);
		line.addProperty("Objid", item.get("id").getAsString());
		line.addProperty("Objversion", Integer.toString(session.objversion));
		line.addProperty("ConfigId", session.configId);
		line.addProperty("ProcessId", session.processId);
		line.addProperty("ProcessName", session.process.get("name").getAsString());
		line.addProperty("Site", session.site);
		line.addProperty("DataItemDescription", description(session));
		line.addProperty("DataType", item.get("dataType").getAsString());
		line.addProperty("DataCasing", item.has("casing") ? item.get("casing").getAsString() : null);
		line.addProperty("DataItemDefault", item.has("default") ? item.get("default").getAsString() : null);
		line.addProperty("Actions", item.get("actions").getAsString());
		line.addProperty("LovEnabled", Boolean.toString(item.has("values")).toUpperCase(Locale.ROOT));
		line.addProperty("CameraEnabled", Boolean.toString(item.has("camera") && item.get("camera").getAsBoolean()));
		line.addProperty("SessionCompleted", "FALSE");
		line.addProperty("ReturnToMenu", "FALSE");
		line.addProperty("Error", error);
		line.add("PreviousItems", previous(session));
		return line;
	}

	private JsonArray previous(Session session) {
		JsonArray rows = new JsonArray();
		for (int i = session.values.size() - 1; i >= 0; i--) {
			JsonObject item = items(session).get(i).getAsJsonObject();
			JsonObject row = new JsonObject();
			row.addProperty("DataItemDescription", item.get("description").getAsString());
			row.addProperty("DataItemValue", session.values.get(i));
			row.addProperty("DataType", item.get("dataType").getAsString());
			rows.add(row);
		}
		return rows;
	}

	private JsonArray lov(Map<String, String> params) throws CloudError {
		JsonObject item = item(existing(params.get("SessionId")));
		String search = params.get("DataItemDescription") == null ? "" : params.get("DataItemDescription").toUpperCase(Locale.ROOT);
		JsonArray rows = new JsonArray();
		if (item.has("values")) {
			for (JsonElement element : item.getAsJsonArray("values")) {
				JsonObject value = element.getAsJsonObject();
				String code = value.get("value").getAsString();
				String text = value.get("description").getAsString();
				if (code.toUpperCase(Locale.ROOT).contains(search) || text.toUpperCase(Locale.ROOT).contains(search)) {
					JsonObject row = new JsonObject();
					// the list shows the code as title and the description below it
					row.addProperty("DataItemDescription", code);
					row.addProperty("DataItemValue", text);
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private int keep(JsonObject blob) {
		int id = nextBlobId++;
		blob.addProperty("BlobId", id);
		blobs.put(id, blob);
		return id;
	}

	private JsonObject storeBlob(Map<String, String> params) throws CloudError {
		String content = blankToNull(params.get("Blob"));
		if (content == null) {
			throw new CloudError(500, "X-IFSCloud-ResourceError", "No content to store");
		}
		JsonObject blob = new JsonObject();
		blob.addProperty("CaptureSessionId", (int) Double.parseDouble(params.get("CaptureSessionId")));
		blob.addProperty("CaptureSessionLineNo", (int) Double.parseDouble(params.get("CaptureSessionLineNo")));
		blob.addProperty("ContentType", params.containsKey("ContentTypeDb") ? params.get("ContentTypeDb") : params.get("ContentType"));
		blob.addProperty("Blob", content);
		keep(blob);
		return blob;
	}

	private JsonObject findBlob(Map<String, String> params) throws CloudError {
		JsonObject blob = blobs.get((int) Double.parseDouble(params.get("BlobId")));
		if (blob == null || !blob.get("CaptureSessionId").getAsString().equals(number(params.get("CaptureSessionId")))
				|| !blob.get("CaptureSessionLineNo").getAsString().equals(number(params.get("CaptureSessionLineNo")))) {
			throw new CloudError(500, "X-IFSCloud-ResourceError", "No blob " + params.get("BlobId"));
		}
		return blob;
	}

	private byte[] document(String name) throws CloudError {
		JsonElement text = name == null ? null : data.getAsJsonObject("documents").get(name);
		if (text == null) {
			throw new CloudError(500, "X-IFSCloud-ResourceError", "No document " + name);
		}
		return text.getAsString().getBytes(StandardCharsets.UTF_8);
	}

	private static JsonArray items(Session session) {
		return session.process.getAsJsonArray("items");
	}

	private static JsonObject item(Session session) {
		JsonArray items = items(session);
		return items.get(Math.min(session.index, items.size() - 1)).getAsJsonObject();
	}

	private static String description(Session session) {
		return item(session).get("description").getAsString();
	}

	private static String number(String value) {
		return Integer.toString((int) Double.parseDouble(value));
	}

	private static String blankToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	private static JsonArray array(JsonObject object) {
		JsonArray array = new JsonArray();
		array.add(object);
		return array;
	}

	/** A CloudRecord body: {"Parameters":[{"Name":..,"Value":..}]}. */
	private static Map<String, String> recordParams(JsonElement body) {
		Map<String, String> params = new HashMap<>();
		JsonObject object = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
		if (object.has("Parameters")) {
			for (JsonElement p : object.getAsJsonArray("Parameters")) {
				JsonElement value = p.getAsJsonObject().get("Value");
				params.put(p.getAsJsonObject().get("Name").getAsString(), value == null || value.isJsonNull() ? null : value.getAsString());
			}
		}
		return params;
	}

	/** A plain object body: its simple fields by name. */
	private static Map<String, String> pojoParams(JsonElement body) {
		Map<String, String> params = new HashMap<>();
		if (body.isJsonObject()) {
			for (Map.Entry<String, JsonElement> field : body.getAsJsonObject().entrySet()) {
				if (field.getValue().isJsonPrimitive()) {
					params.put(field.getKey(), field.getValue().getAsString());
				}
			}
		}
		return params;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
