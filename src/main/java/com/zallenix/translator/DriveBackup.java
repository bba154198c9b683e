/*
 * Backs up and restores the translator's word history and bookmarks to the Google Drive
 * appDataFolder through the Drive v3 REST API, using a bearer token given to the constructor.
 * Local lists are read from default SharedPreferences as "|"-joined strings. buildContent wraps
 * them with device metadata, and save uploads a multipart body whose metadata repeats those fields
 * as appProperties, so list can find and sort backups without downloading them. Restoring runs
 * download, then parseContent, which rejects other packages, newer schemas and malformed items,
 * then writeLocalData. Every network call goes through request, which turns 401 into AuthException
 * and any other non-2xx status into IOException.
 */
package com.zallenix.translator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class DriveBackup {
	public static final String SCOPE_DRIVE_APPDATA =
			"https://www.googleapis.com/auth/drive.appdata";
	/** The API root; the system property "drive.api.root" points it elsewhere. */
	private static final String API_ROOT = System.getProperty("drive.api.root", "https://www.googleapis.com");
	private static final String FILES_URL =
			API_ROOT + "/drive/v3/files";
	private static final String UPLOAD_URL =
			API_ROOT + "/upload/drive/v3/files";
	/**
	 * Separates the metadata part from the content part in the multipart body that save builds.
	 */
	private static final String BOUNDARY = "vt_backup_boundary";
	/**
	 * Upper bound in UTF-8 bytes for key plus value, which fitAppProperty enforces on the device
	 * model and name.
	 */
	private static final int APP_PROPERTY_MAX_BYTES = 124;

	/**
	 * parseContent refuses any backup whose stored schema is greater than this value.
	 */
	public static final int BACKUP_SCHEMA = 1;
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_CREATED_AT = "created_at";
	public static final String KEY_DEVICE_MODEL = "device_model";
	public static final String KEY_DEVICE_NAME = "device_name";
	public static final String KEY_SCHEMA = "schema";
	public static final String KEY_UUID = "backup_uuid";
	private static final String KEY_HISTORY = "history";
	private static final String KEY_BOOKMARKS = "bookmarks";


	/**
	 * A separate subclass lets callers tell an HTTP 401 apart from other IOExceptions thrown by
	 * request.
	 */
	public static class AuthException extends IOException {
		public AuthException(String message) {
			super(message);
		}
	}

	/**
	 * list fills this from a file's appProperties, and createLocalInfo fills it from the device;
	 * only list sets fileId.
	 */
	public static class BackupInfo {
		public String fileId;
		public String uuid;
		public long createdAt;
		public String deviceModel;
		public String deviceName;
		public String packageName;
		public int schema;
	}

	public static class BackupData {
		public ArrayList<String> history = new ArrayList<String>();
		public ArrayList<String> bookmarks = new ArrayList<String>();
	}

	private final String token;

	public DriveBackup(String token) {
		this.token = token;
	}


	// Lists this app's backups (this package only), newest first.
	public ArrayList<BackupInfo> list(String packageName) throws IOException {
		ArrayList<BackupInfo> backups = new ArrayList<BackupInfo>();
		String pageToken = null;
		// Drive returns at most pageSize files per response plus a nextPageToken while more
		// remain, so the loop ends on the first response without one.
		do {
			String url = FILES_URL
					+ "?spaces=appDataFolder"
					+ "&pageSize=1000"
					+ "&fields=" + enc("nextPageToken,files(id,appProperties)")
					+ "&q=" + enc("appProperties has"
						+ " { key='" + KEY_PACKAGE + "' and value='" + packageName + "' }");
			if (pageToken != null) {
				url += "&pageToken=" + enc(pageToken);
			}
			String response = request("GET", url, null, null);
			JsonObject json = JsonParser.parseString(response).getAsJsonObject();

			if (json.has("files")) {
				JsonArray files = json.getAsJsonArray("files");
				for (JsonElement element : files) {
					JsonObject file = element.getAsJsonObject();
					// Files without appProperties carry no metadata to read, so they are left out
					// of the result.
					if (!file.has("appProperties")) {
						continue;
					}

					JsonObject props = file.getAsJsonObject("appProperties");
					BackupInfo info = new BackupInfo();
					info.fileId = file.get("id").getAsString();
					info.uuid = getString(props, KEY_UUID);
					info.deviceModel = getString(props, KEY_DEVICE_MODEL);
					info.deviceName = getString(props, KEY_DEVICE_NAME);
					info.packageName = getString(props, KEY_PACKAGE);
					// A missing value comes back from getString as "", which fails to parse and
					// leaves createdAt at 0, so that backup sorts last.
					try {
						info.createdAt = Long.parseLong(getString(props, KEY_CREATED_AT));
					} catch (Exception e) {
						info.createdAt = 0;
					}
					// An unreadable schema becomes Integer.MAX_VALUE, which compares above
					// BACKUP_SCHEMA.
					try {
						info.schema = Integer.parseInt(getString(props, KEY_SCHEMA));
					} catch (Exception e) {
						info.schema = Integer.MAX_VALUE;
					}
					backups.add(info);
				}
			}

			if (json.has("nextPageToken")) {
				pageToken = json.get("nextPageToken").getAsString();

			} else {
				pageToken = null;
			}

		} while (pageToken != null);

		// For example, backups with createdAt 2000, 0 and 1000 come out in the order 2000, 1000,
		// 0.
		Collections.sort(backups, new Comparator<BackupInfo>() {
			public int compare(BackupInfo a, BackupInfo b) {
				return Long.compare(b.createdAt, a.createdAt); // newest first
			}
		});
		return backups;
	}


	// Creates a new backup file (fileId == null) or replaces one's content and metadata.
	public void save(String fileId, BackupInfo info, String content) throws IOException {
		JsonObject metadata = new JsonObject();
		metadata.add("appProperties", toAppProperties(info));

		String url;
		String method;
		// Only a new file gets a name and the appDataFolder parent; a PATCH sends appProperties
		// alone, so the name and location stay as they were.
		if (fileId == null) {
			metadata.addProperty("name", "backup_" + info.uuid + ".json");
			JsonArray parents = new JsonArray();
			parents.add("appDataFolder");
			metadata.add("parents", parents);
			url = UPLOAD_URL + "?uploadType=multipart&fields=id";
			method = "POST";

		} else {
			url = UPLOAD_URL + "/" + fileId + "?uploadType=multipart&fields=id";
			method = "PATCH";
		}

		// multipart/related layout: the metadata JSON comes first, the file content second, each
		// after a boundary line, and "--boundary--" closes the body.
		String body = "--" + BOUNDARY + "\r\n"
				+ "Content-Type: application/json; charset=UTF-8\r\n\r\n"
				+ metadata.toString() + "\r\n"
				+ "--" + BOUNDARY + "\r\n"
				+ "Content-Type: application/json; charset=UTF-8\r\n\r\n"
				+ content + "\r\n"
				+ "--" + BOUNDARY + "--";

		// The body is encoded once to UTF-8 bytes, so the fixed length set in request matches what
		// is written.
		request(method, url, "multipart/related; boundary=" + BOUNDARY, body.getBytes("UTF-8"));
	}

	public String download(String fileId) throws IOException {
		// alt=media makes Drive return the file's content instead of its metadata JSON.
		return request("GET", FILES_URL + "/" + fileId + "?alt=media", null, null);
	}

	public void delete(String fileId) throws IOException {
		request("DELETE", FILES_URL + "/" + fileId, null, null);
	}


	private String request(String method, String url, String contentType, byte[] body)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

		try {
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			// HttpURLConnection does not accept PATCH; send POST with an override header.
			if (method.equals("PATCH")) {
				conn.setRequestMethod("POST");
				conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");

			} else {
				conn.setRequestMethod(method);
			}
			conn.setRequestProperty("Authorization", "Bearer " + token);

			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length mode sends the exact Content-Length and streams the body without
				// buffering it again.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}

			// Reading the status sends the request if it has not gone out yet and waits for the
			// response.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new AuthException("Drive 401");

			} else if (status < 200 || status >= 300) {
				// getErrorStream can return null, and readAll then yields "", so the message still
				// carries the status.
				String error = readAll(conn.getErrorStream());
				throw new IOException("Drive error " + status + ": " + error);
			}

			return readAll(conn.getInputStream());

		} finally {
			// Runs on success and on every exception, releasing the connection either way.
			conn.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[8192];
		int read;
		while ((read = in.read(bytes)) != -1) {
			buffer.write(bytes, 0, read);
		}
		in.close();
		// Decoding only after all bytes are collected keeps multi-byte characters intact when they
		// straddle two reads.
		return buffer.toString("UTF-8");
	}

	private static String enc(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Missing keys and JSON nulls become "", so callers can treat both as empty or let a parse
	 * fail into a default.
	 */
	private static String getString(JsonObject json, String key) {
		JsonElement element = json.get(key);
		if (element == null || element.isJsonNull()) {
			return "";
		}

		return element.getAsString();
	}


	/**
	 * fileId stays null, so passing this info to save creates a new file.
	 */
	public static BackupInfo createLocalInfo(Context context) {
		BackupInfo info = new BackupInfo();
		info.uuid = getUUID(context);
		info.createdAt = System.currentTimeMillis();
		info.deviceModel = getDeviceModel();
		info.deviceName = getDeviceName(context);
		info.packageName = context.getPackageName();
		info.schema = BACKUP_SCHEMA;
		return info;
	}

	public static BackupData readLocalData(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		BackupData data = new BackupData();
		// splitList drops blank entries, so an unset preference gives an empty list.
		data.history = splitList(prefs.getString(MainActivity.WORD_LIST, ""));
		data.bookmarks = splitList(prefs.getString(MainActivity.FAV_WORD_LIST, ""));
		return data;
	}

	public static void writeLocalData(Context context, BackupData data) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(MainActivity.WORD_LIST, joinList(data.history));
		editor.putString(MainActivity.FAV_WORD_LIST, joinList(data.bookmarks));
		// commit writes synchronously, so the restored lists are stored before this method
		// returns.
		editor.commit();
	}

	public static String buildContent(BackupInfo info, BackupData data) {
		JsonObject json = new JsonObject();
		json.addProperty(KEY_UUID, info.uuid);
		json.addProperty(KEY_CREATED_AT, info.createdAt);
		json.addProperty(KEY_DEVICE_MODEL, info.deviceModel);
		json.addProperty(KEY_DEVICE_NAME, info.deviceName);
		json.addProperty(KEY_PACKAGE, info.packageName);
		json.addProperty(KEY_SCHEMA, info.schema);
		json.add(KEY_HISTORY, toJsonArray(data.history));
		json.add(KEY_BOOKMARKS, toJsonArray(data.bookmarks));
		return json.toString();
	}

	/**
	 * Returns null for content from another package, a newer schema, malformed JSON or a missing
	 * key; a missing key makes json.get return null and the resulting exception is caught.
	 */
	public static BackupData parseContent(String content, String localPackage) {
		try {
			JsonObject json = JsonParser.parseString(content).getAsJsonObject();

			if (!localPackage.equals(json.get(KEY_PACKAGE).getAsString())) {
				return null;

			} else if (json.get(KEY_SCHEMA).getAsInt() > BACKUP_SCHEMA) {
				return null;
			}

			BackupData data = new BackupData();
			// Invalid items are dropped one by one instead of failing the whole restore.
			for (JsonElement entry : json.getAsJsonArray(KEY_HISTORY)) {
				String item = entry.getAsString();
				if (isValidItem(item)) {
					data.history.add(item);
				}
			}

			for (JsonElement entry : json.getAsJsonArray(KEY_BOOKMARKS)) {
				String item = entry.getAsString();
				if (isValidItem(item)) {
					data.bookmarks.add(item);
				}
			}

			return data;

		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isValidItem(String item) {
		try {
			if (item.trim().length() == 0) {
				return false;
			}

			// Each item must Base64-decode to "|"-separated pieces. With limit -1, trailing empty
			// pieces are kept, so decoded text "a|b" passes but "a|" gives pieces "a" and "" and
			// is rejected.
			byte[] decoded = Base64.decode(item.getBytes("UTF-8"), Base64.DEFAULT);
			String decoded_item = new String(decoded, "UTF-8");
			String[] pieces = decoded_item.split("\\|", -1);
			// Every piece must be non-empty after URL-decoding.
			for (String piece : pieces) {
				String value = URLDecoder.decode(piece, "UTF-8").trim();
				if (value.length() == 0) {
					return false;
				}
			}
			return true;

		} catch (Exception e) {
			return false;
		}
	}

	private static JsonArray toJsonArray(ArrayList<String> list) {
		JsonArray array = new JsonArray();
		for (String item : list) {
			array.add(item);
		}
		return array;
	}

	private static JsonObject toAppProperties(BackupInfo info) {
		JsonObject props = new JsonObject();
		props.addProperty(KEY_UUID, info.uuid);
		// appProperties values are strings, so the numeric fields are converted with "" +.
		props.addProperty(KEY_CREATED_AT, "" + info.createdAt);
		// Only the device model and name pass through fitAppProperty; the other values are stored
		// as given.
		props.addProperty(KEY_DEVICE_MODEL, fitAppProperty(KEY_DEVICE_MODEL, info.deviceModel));
		props.addProperty(KEY_DEVICE_NAME, fitAppProperty(KEY_DEVICE_NAME, info.deviceName));
		props.addProperty(KEY_PACKAGE, info.packageName);
		props.addProperty(KEY_SCHEMA, "" + info.schema);
		return props;
	}

	// Truncates the value until key + value fit in 124 UTF-8 bytes,
	// without splitting a surrogate pair.
	private static String fitAppProperty(String key, String value) {
		try {
			// For device_name, an 11-byte key, the value may use at most 113 bytes, so a
			// 120-character ASCII name loses its last 7 characters.
			while (value.length() > 0
					&& (key + value).getBytes("UTF-8").length > APP_PROPERTY_MAX_BYTES) {
				int keep = value.length() - 1;
				// If the character before the cut is a high surrogate, the char being removed is
				// its low half, so the high half is dropped as well.
				if (keep > 0 && Character.isHighSurrogate(value.charAt(keep - 1))) {
					keep -= 1;
				}
				value = value.substring(0, keep);
			}

		} catch (Exception e) {
			// UTF-8 is always available; leave the value untouched on the impossible failure.
		}

		return value;
	}

	static ArrayList<String> splitList(String value) {
		ArrayList<String> list = new ArrayList<String>();
		// String.split drops trailing empty strings and the trim check skips blank items, so
		// "a||b|" gives [a, b].
		for (String item : value.split("\\|")) {
			if (item.trim().length() > 0) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * An empty list gives "". Reading the result back with splitList restores the list only when
	 * no item contains "|"; Base64 text never does.
	 */
	private static String joinList(ArrayList<String> list) {
		String value = "";
		for (String item : list) {
			if (value.length() > 0) {
				value += "|";
			}

			value += item;
		}
		return value;
	}

	public static String getUUID(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = prefs.getString("UUID", "");
		// A blank or "unknown" value is replaced by a random UUID, which is stored so later calls
		// return the same one.
		if (uuid.trim().length() == 0 || uuid.equals("unknown")) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("UUID", uuid);
			editor.commit();
		}

		return uuid;
	}

	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive; it keeps the manufacturer from appearing twice when the
		// model already starts with it.
		if (model.startsWith(manufacturer)) {
			return MainActivity.capitalize(model);
		}

		return MainActivity.capitalize(manufacturer) + " " + model;
	}

	public static String getDeviceName(Context context) {
		String name = null;

		try {
			// Settings.Global.DEVICE_NAME exists only from API 25 (N_MR1); on older versions, or
			// when it is blank, the Bluetooth name is tried next, then the model.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				name = Settings.Global.getString(
						context.getContentResolver(),
						Settings.Global.DEVICE_NAME
				);
			}

		} catch (Exception e) {
			name = null;
		}

		if (name == null || name.trim().length() == 0) {
			try {
				name = Settings.Secure.getString(
						context.getContentResolver(),
						"bluetooth_name"
				);

			} catch (Exception e) {
				name = null;
			}
		}

		if (name == null || name.trim().length() == 0) {
			return getDeviceModel().trim();
		}

		return name.trim();
	}
}
