/*
 * Downloads the backend's config as one JSON document and rebuilds the Configuration provider's
 * collections from it. performSync runs sync inside TorsatecAccount.runSync and carries the result
 * back through a one-element array. sync checks the refresh period, downloads the document, and
 * for each top-level path deletes that collection and inserts its rows; insertRows recurses into
 * child arrays and calls downloadMedia after each media row. Success records the sync time and
 * clears the account's config message, while any exception stores its text there.
 */
package ch.torsatec.mdc.provider.config.sync.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.torsatec.mdc.common.util.AcoLog;
import ch.torsatec.mdc.provider.ProviderAuthorities;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.sync.DownloadUtil;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the Configuration provider's data with the backend's config. The config is a JSON
 * object from collection paths (contractType, business, bmedia, order, ...) to arrays of rows; a
 * row's array fields are child collections below the inserted row (contractType/7/config,
 * order/3/position, ...). The files of business and order media rows are downloaded into their
 * paths.
 */
public class SyncConfig {
	private static final String TAG = SyncConfig.class.getSimpleName();

	private final Context context;

	public SyncConfig(Context context) {
		this.context = context;
	}

	/**
	 * Returns whether the config is current. Unless force is set, a sync within the account's
	 * refresh period (seconds) of the last one is skipped. A failure is stored as the account's
	 * config message.
	 */
	public boolean performSync(final Account account, final boolean force) {
		// A lambda cannot assign a captured local, hence the array; it stays false if the lambda
		// is not run.
		final boolean[] success = { false };
		TorsatecAccount.runSync(context, account, () -> success[0] = sync(account, force));
		return success[0];
	}

	private boolean sync(Account account, boolean force) {
		AccountManager accountManager = AccountManager.get(context);
		String lastSync = accountManager.getUserData(account, TorsatecAccount.USERDATA_LAST_SYNC_CONFIG_KEY);
		// A missing last sync becomes time 0, and that value is passed as since to every media
		// download.
		Date since = new Date(lastSync == null ? 0 : Long.parseLong(lastSync));
		String period = accountManager.getUserData(account, TorsatecAccount.USERDATA_CONFIG_REFRESH_PERIOD_KEY);
		// For example, with period "3600" and the last sync ten minutes ago, 600000 ms < 3600000
		// ms, so nothing is fetched and true is returned; a missing time or period always syncs.
		if (!force && lastSync != null && period != null
				&& System.currentTimeMillis() - since.getTime() < Long.parseLong(period) * 1000) {
			return true;
		}
		try {
			// The account's password is passed on as the access token for the download.
			JSONObject config = new JSONObject(download(accountManager.getPassword(account)));
			// Every collection is read as an array before anything is deleted, so a non-array
			// value fails with JSONException while the provider is still untouched; LinkedHashMap
			// keeps the key order.
			Map<String, JSONArray> collections = new LinkedHashMap<>();
			for (Iterator<String> paths = config.keys(); paths.hasNext();) {
				String path = paths.next();
				collections.put(path, config.getJSONArray(path));
			}
			for (Map.Entry<String, JSONArray> collection : collections.entrySet()) {
				Uri uri = ProviderAuthorities.contentUri(Configuration.AUTHORITY, collection.getKey());
				// Each listed collection is replaced, not merged; a collection absent from the
				// config keeps its old rows.
				context.getContentResolver().delete(uri, null, null);
				insertRows(uri, collection.getValue(), since);
			}
			// Set only after every insert, so after a failure the period check keeps measuring
			// from the last successful sync.
			accountManager.setUserData(account, TorsatecAccount.USERDATA_LAST_SYNC_CONFIG_KEY, Long.toString(System.currentTimeMillis()));
			accountManager.setUserData(account, TorsatecAccount.USERDATA_CONFIG_MESSAGE_KEY, null);
			return true;
		} catch (Exception e) {
			AcoLog.w(TAG, "config sync failed", e);
			// toString gives the class and message, for example "java.io.IOException: HTTP 401
			// from " followed by the URL.
			accountManager.setUserData(account, TorsatecAccount.USERDATA_CONFIG_MESSAGE_KEY, e.toString());
			return false;
		}
	}

	private String download(String accessToken) throws IOException {
		HttpURLConnection connection = DownloadUtil.connect(DownloadUtil.downloadUri(context, "config"), accessToken);
		try (InputStream in = open(connection)) {
			// The whole body is read into memory and decoded as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static InputStream open(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		// Any status other than 200 is an error, including other 2xx codes; the connection is
		// disconnected here because no stream reaches a caller that could close it.
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " from " + connection.getURL());
		}
		return connection.getInputStream();
	}

	/**
	 * Maps each row's JSON values onto columns: for example
	 * {"name":"A","qty":2,"price":1.5,"position":[...]} stores name as text, qty as long 2, price
	 * as double 1.5, and inserts position afterwards as a child collection; nested objects are
	 * stored as their JSON text.
	 */
	private void insertRows(Uri collectionUri, JSONArray rows, Date since) throws JSONException, IOException {
		ContentResolver resolver = context.getContentResolver();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			ContentValues values = new ContentValues();
			Map<String, JSONArray> children = new LinkedHashMap<>();
			for (Iterator<String> keys = row.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = row.get(key);
				if (value instanceof JSONArray) children.put(key, (JSONArray) value);
				else if (value == JSONObject.NULL) values.putNull(key);
				else if (value instanceof Boolean) values.put(key, (Boolean) value);
				else if (value instanceof Integer || value instanceof Long) values.put(key, ((Number) value).longValue());
				else if (value instanceof Number) values.put(key, ((Number) value).doubleValue());
				else values.put(key, value.toString());
			}
			// The row goes in before its children because their URIs are built from the returned
			// row URI, for example order/3 gives order/3/position.
			Uri rowUri = resolver.insert(collectionUri, values);
			// Business media is matched by its exact URI and order media by a last segment of
			// "media", as in order/3/media; downloadMedia reads the serverId and file path back
			// from the inserted row.
			if (collectionUri.equals(Configuration.Media.BUSINESS_MEDIA_URI) || "media".equals(collectionUri.getLastPathSegment())) downloadMedia(rowUri, since);
			for (Map.Entry<String, JSONArray> child : children.entrySet()) {
				// Children are inserted recursively in key order, so grandchild collections are
				// handled the same way.
				insertRows(Uri.withAppendedPath(rowUri, child.getKey()), child.getValue(), since);
			}
		}
	}

	private void downloadMedia(Uri mediaUri, Date since) throws IOException {
		String serverId;
		String path;
		try (Cursor c = context.getContentResolver().query(mediaUri,
				new String[] { Configuration.Media.SERVER_ID, Configuration.Media.MEDIA_FILE_NAME }, null, null, null)) {
			c.moveToNext();
			serverId = c.getString(0);
			path = c.getString(1);
		}
		HttpURLConnection connection = DownloadUtil.createMediaConnection(serverId, since, context);
		// A null connection becomes an IOException, so it fails the whole sync like any other
		// error.
		if (connection == null) throw new IOException("no account for media " + serverId);
		// FileOutputStream replaces any existing file at the path; the try closes both streams.
		try (InputStream in = open(connection); OutputStream out = new FileOutputStream(path)) {
			in.transferTo(out);
		}
	}
}
