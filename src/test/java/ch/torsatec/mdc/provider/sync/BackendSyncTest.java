/*
 * Runs BackendStandIn as an HTTP server on port 8080 with a temporary data folder and the token
 * secret, then checks DownloadUtil connections, SyncConfig runs and ProgressHelper broadcasts
 * against it. Each test adds or changes the reporter account, whose password serves as the token.
 * It then asserts on HTTP results, Configuration provider rows and the account's user data. The
 * server is started before every test and stopped after it, so each test gets a fresh server on
 * the same port.
 */
package ch.torsatec.mdc.provider.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.config.sync.rest.SyncConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import net.amacos.download.BackendStandIn;
import net.amacos.model.interface1.cci.SyncStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {
	/**
	 * Backend config with two contract types holding two and one config entries, one business, two
	 * business media, and one order with two positions and one media file. The media serverIds
	 * match the file names written under media.
	 */
	private static final String CONFIG = "{\"contractType\":["
			+ "{\"serverId\":\"CT1\",\"name\":\"Standard\",\"reportType\":0,\"config\":[{\"configType\":\"sig\",\"need\":\"REQUIRED\"},{\"configType\":\"note\"}]},"
			+ "{\"serverId\":\"CT2\",\"name\":\"Laden\",\"reportType\":1,\"config\":[{\"configType\":\"weight\"}]}],"
			+ "\"business\":[{\"serverId\":\"B1\",\"name\":\"Torsatec\"}],"
			+ "\"bmedia\":[{\"serverId\":\"M1\",\"name\":\"AGB\",\"mimeType\":\"text/plain\"},{\"serverId\":\"M2\",\"name\":\"Plan\",\"mimeType\":\"image/png\"}],"
			+ "\"order\":[{\"serverId\":\"O1\",\"name\":\"Auftrag\",\"partnerId\":\"P1\",\"position\":[{\"serverId\":\"OP1\",\"quantity\":2.5},{\"serverId\":\"OP2\"}],"
			+ "\"media\":[{\"serverId\":\"OM1\",\"name\":\"Lieferplan\",\"mimeType\":\"text/plain\"}]}]}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final AccountManager accountManager = AccountManager.get(context);
	private final Account account = new Account("reporter", TorsatecAccount.ACCOUNT_TYPE);
	private Path data;
	private HttpServer server;

	@Before
	public void startBackend() throws Exception {
		// The folder layout is what the server serves: config.json, media files named by serverId,
		// and product pages under product-sync-pages, then the feed, then the sequence number as
		// the JSON file name.
		data = folder.getRoot().toPath();
		Files.createDirectories(data.resolve("media"));
		Files.createDirectories(data.resolve("product-sync-pages/feedA"));
		Files.writeString(data.resolve("config.json"), CONFIG);
		Files.writeString(data.resolve("media/M1"), "Bedingungen");
		Files.write(data.resolve("media/M2"), new byte[] { 1, 2, 3 });
		Files.writeString(data.resolve("media/OM1"), "Lieferung");
		Files.writeString(data.resolve("product-sync-pages/feedA/3.json"), "{\"page\":3}");
		server = BackendStandIn.start(data, "secret", 8080);
	}

	@After
	public void stopBackend() {
		server.stop(0);
	}

	/**
	 * The account password is the token sent to the backend; an empty one makes the download
	 * helpers return no connection.
	 */
	private void addAccount(String token) {
		Bundle userdata = new Bundle();
		userdata.putString(TorsatecAccount.USERDATA_CONFIG_REFRESH_PERIOD_KEY, "3600");
		accountManager.addAccountExplicitly(account, token, userdata);
	}

	private static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private int count(String path) {
		try (Cursor c = resolver.query(Uri.parse("content://" + Configuration.AUTHORITY + "/" + path), null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void mediaConnectionNeedsAnAccountAndReadsTheFile() throws Exception {
		// Without an account no media connection is made. With one, the URL carries the serverId
		// as identity and the Date's milliseconds as since, and an unknown serverId yields 404.
		assertNull(DownloadUtil.createMediaConnection("M1", new Date(5), context));
		addAccount("secret");
		HttpURLConnection connection = DownloadUtil.createMediaConnection("M1", new Date(5), context);
		assertEquals("http://localhost:8080/amacos-download2-TORSATEC/media?identity=M1&since=5", connection.getURL().toString());
		assertEquals("Bedingungen", read(connection));
		assertEquals(404, DownloadUtil.createMediaConnection("M9", new Date(5), context).getResponseCode());
	}

	@Test
	public void productPagesConnectionSendsTheFeedAndNeedsAToken() throws Exception {
		addAccount("");
		// feedA appears nowhere in the URL, yet the page stored under feedA is served, so the feed
		// reaches the server outside the query string. An empty token gives null and a wrong one
		// gives 401.
		assertNull(DownloadUtil.createProductSyncPagesConnection(context, account, "feedA", 1, new Date(7), 3));
		accountManager.setPassword(account, "secret");
		HttpURLConnection connection = DownloadUtil.createProductSyncPagesConnection(context, account, "feedA", 1, new Date(7), 3);
		assertTrue(connection.getURL().toString().endsWith("product-sync-pages?lastGeneration=1&lastSyncTime=7&sequenceNumber=3"));
		assertEquals("{\"page\":3}", read(connection));
		accountManager.setPassword(account, "wrong");
		assertEquals(401, DownloadUtil.createProductSyncPagesConnection(context, account, "feedA", 1, new Date(7), 3).getResponseCode());
	}

	/**
	 * Before the sync, an OLD contract type exists and the account holds an earlier message. A
	 * forced sync must replace the types with CT1 and CT2, fill the configs, order positions and
	 * media, store the last sync time and clear the message.
	 */
	@Test
	public void configSyncReplacesTheConfigurationAndDownloadsMedia() throws Exception {
		addAccount("secret");
		ContentValues old = new ContentValues();
		old.put(Configuration.ContractType.SERVER_ID, "OLD");
		resolver.insert(Configuration.ContractType.CONTENT_URI, old);
		accountManager.setUserData(account, TorsatecAccount.USERDATA_CONFIG_MESSAGE_KEY, "earlier failure");

		assertTrue(new SyncConfig(context).performSync(account, true));

		assertEquals(2, count("contractType"));
		assertEquals(2, count("contractType/CT1/config"));
		assertEquals(1, count("contractType/CT2/config"));
		assertEquals(1, count("business"));
		try (Cursor c = resolver.query(Configuration.Order.CONTENT_URI, new String[] { Configuration.Order.ID }, null, null, null)) {
			c.moveToNext();
			assertEquals(2, count("order/" + c.getLong(0) + "/position"));
			Uri orderMedia = Configuration.Media.contentUri(ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, c.getLong(0)));
			try (Cursor m = resolver.query(orderMedia, new String[] { Configuration.Media.ID }, null, null, null)) {
				m.moveToNext();
				// Order media is read through the provider, so the downloaded bytes must land in
				// the file its row names.
				try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(orderMedia, m.getLong(0)))) {
					assertEquals("Lieferung", new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
		// Sorted by SERVER_ID, the rows come as M1 then M2: the text file, then the three-byte
		// image.
		try (Cursor c = resolver.query(Configuration.Media.BUSINESS_MEDIA_URI, new String[] { Configuration.Media.MEDIA_FILE_NAME },
				null, null, Configuration.Media.SERVER_ID)) {
			c.moveToNext();
			assertEquals("Bedingungen", Files.readString(Path.of(c.getString(0))));
			c.moveToNext();
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(Path.of(c.getString(0))));
		}
		assertNotNull(accountManager.getUserData(account, TorsatecAccount.USERDATA_LAST_SYNC_CONFIG_KEY));
		assertNull(accountManager.getUserData(account, TorsatecAccount.USERDATA_CONFIG_MESSAGE_KEY));
	}

	/**
	 * A 401 fails the sync and stores a message naming it. Truncated JSON also fails, but it
	 * leaves OLD as the only type and sets no last sync time.
	 */
	@Test
	public void failedConfigSyncKeepsTheDataAndStoresTheReason() throws Exception {
		addAccount("wrong");
		ContentValues old = new ContentValues();
		old.put(Configuration.ContractType.SERVER_ID, "OLD");
		resolver.insert(Configuration.ContractType.CONTENT_URI, old);

		assertFalse(new SyncConfig(context).performSync(account, true));
		assertTrue(accountManager.getUserData(account, TorsatecAccount.USERDATA_CONFIG_MESSAGE_KEY).contains("401"));

		accountManager.setPassword(account, "secret");
		Files.writeString(data.resolve("config.json"), "{\"contractType\":");
		assertFalse(new SyncConfig(context).performSync(account, true));
		assertEquals(1, count("contractType"));
		assertNull(accountManager.getUserData(account, TorsatecAccount.USERDATA_LAST_SYNC_CONFIG_KEY));
	}

	/**
	 * Within the refresh period an unforced sync succeeds without a request, which the stopped
	 * server proves, and writes no message. Forced, it fails and writes one, and an account other
	 * than the added one is refused.
	 */
	@Test
	public void configSyncWithinTheRefreshPeriodIsSkippedUnlessForced() {
		addAccount("secret");
		accountManager.setUserData(account, TorsatecAccount.USERDATA_LAST_SYNC_CONFIG_KEY, Long.toString(System.currentTimeMillis()));
		server.stop(0);

		assertTrue(new SyncConfig(context).performSync(account, false));
		assertNull(accountManager.getUserData(account, TorsatecAccount.USERDATA_CONFIG_MESSAGE_KEY));
		assertFalse(new SyncConfig(context).performSync(account, true));
		assertNotNull(accountManager.getUserData(account, TorsatecAccount.USERDATA_CONFIG_MESSAGE_KEY));
		assertFalse("not the current account", new SyncConfig(context).performSync(new Account("other", TorsatecAccount.ACCOUNT_TYPE), true));
	}

	/**
	 * reportMissingFeedAtStart sends nothing for a null status. For MUST_RESTART it returns true
	 * and sends one progress broadcast with the feed title in its message, the provider name and a
	 * positive timestamp.
	 */
	@Test
	public void progressIsBroadcastAndTheMissingFeedOnlyOnRestart() {
		assertFalse(ProgressHelper.reportMissingFeedAtStart(context, null, R.string.app_name, R.string.business_media_title));
		assertTrue(Shadows.shadowOf(context).getBroadcastIntents().isEmpty());

		assertTrue(ProgressHelper.reportMissingFeedAtStart(context, SyncStatus.MUST_RESTART, R.string.app_name, R.string.business_media_title));
		List<Intent> intents = Shadows.shadowOf(context).getBroadcastIntents();
		assertEquals(1, intents.size());
		Intent intent = intents.get(0);
		assertEquals(TorsatecAccount.SYNC_PROGRESS_ACTION, intent.getAction());
		assertEquals(context.getString(R.string.progress_sync_feed_missing, context.getString(R.string.business_media_title)),
				intent.getStringExtra(TorsatecAccount.SYNC_PROGRESS_MESSAGE));
		assertEquals(context.getString(R.string.app_name), intent.getStringExtra(TorsatecAccount.SYNC_PROGRESS_PROVIDER));
		assertTrue(intent.getLongExtra(TorsatecAccount.SYNC_PROGRESS_TIMESTAMP, 0) > 0);
	}
}
