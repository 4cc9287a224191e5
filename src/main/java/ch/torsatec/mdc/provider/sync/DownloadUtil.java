/*
 * Builds authenticated HTTP connections to the backend's download endpoints. downloadUri resolves
 * the base origin from a build-config value and appends one path segment, and connect opens a
 * connection to the built URL with a Bearer Authorization header. The two factory methods add
 * their query parameters and return null when no credentials are available. Opening the connection
 * does not send a request, so callers can still set headers and must read the response themselves.
 */
package ch.torsatec.mdc.provider.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import ch.torsatec.mdc.common.BuildConfigUtil;
import ch.torsatec.mdc.provider.sync.rest.LocalBackendOrigin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class DownloadUtil {
	@SuppressWarnings("unused")
	final static String TAG = DownloadUtil.class.getSimpleName();

	/**
	 * Uses the first account of the account type, and its password as the token. Returns null when
	 * no such account exists. since is sent as epoch milliseconds, so new Date(1000) gives
	 * since=1000; a null since throws NullPointerException.
	 */
	static public final HttpURLConnection createMediaConnection(String identity, Date since, Context context) throws IOException {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(TorsatecAccount.ACCOUNT_TYPE);
		if (accounts.length==0) return null;
		Uri.Builder url = downloadUri(context, "media");
		url.appendQueryParameter("identity", identity);
		url.appendQueryParameter("since",Long.toString(since.getTime()));
		return connect(url, accountManager.getPassword(accounts[0]));
	}

	/**
	 * Returns null when the account has no token or an empty one. lastSyncTime travels as epoch
	 * milliseconds and must not be null.
	 */
	static public HttpURLConnection createProductSyncPagesConnection(
			Context context, Account account, String productFeed, int generation, Date lastSyncTime, int sequenceNumber) throws IOException {
		final AccountManager accountManager = AccountManager.get(context);
		String accessToken = accountManager.getPassword(account);
		if (accessToken != null && !accessToken.isEmpty()) {
			Uri.Builder url = downloadUri(context, "product-sync-pages");
			url.appendQueryParameter("lastGeneration", Integer.toString(generation));
			url.appendQueryParameter("lastSyncTime", Long.toString(lastSyncTime.getTime()));
			url.appendQueryParameter("sequenceNumber", Integer.toString(sequenceNumber));
			HttpURLConnection conn = connect(url, accessToken);
			// Setting this header after connect is fine because no request has been sent yet.
			conn.setRequestProperty("X-Amacos-Product-Feed", productFeed);
			return conn;
		}
		return null;
	}

	/**
	 * The resulting path is the configured origin, then amacos-download2-TORSATEC, then the given
	 * path segment.
	 */
	public static Uri.Builder downloadUri(Context context, String path) {
		// The build-config value is cast to String, so a value of another type throws
		// ClassCastException.
		return LocalBackendOrigin.from((String) BuildConfigUtil.getBuildConfigValue(context, "AMACOS_ORIGIN")).uriBuilder()
				.appendPath("amacos-download2-TORSATEC").appendPath(path);
	}

	/**
	 * A token of abc yields the header value "Bearer abc".
	 */
	public static HttpURLConnection connect(Uri.Builder url, String accessToken) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + accessToken);
		return connection;
	}
	
}
