/*
 * Robolectric tests for AcoFirebaseMessagingService, which acts on the "messageType" data key of
 * an incoming message, and for the screen and job it starts. Messages are built from key/value
 * pairs. Sync tests start a local HTTP server on port 8080 that serves a temporary folder and
 * register the account whose password matches the server secret. The tests check the notification
 * and error logging, CLOSE_REPORT, LOGCAT, SYNC_NOW, the TRUNCATE_DOWNLOADS, TRUNCATE and PURGE
 * commands, WEIGHTINGS_PROCESSED, the orphaned-media job, token storage and BusinessMediaActivity.
 */
package ch.torsatec.mdc.reporting.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.media.MediaMaintenance;
import ch.torsatec.mdc.reporting.BusinessMediaActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.amacos.download.BackendStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AcoFirebaseMessagingServiceTest {
	private static final String TYPE = "ch.torsatec.account.test";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final Account account = new Account("reporter", TYPE);
	/**
	 * setupService creates the service and runs onCreate, so it is ready to receive messages.
	 */
	private final AcoFirebaseMessagingService service = Robolectric.setupService(AcoFirebaseMessagingService.class);

	/**
	 * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException when the
	 * last value is read.
	 */
	private static RemoteMessage message(String... keysAndValues) {
		Map<String, String> data = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
		return new RemoteMessage(data);
	}

	/**
	 * The folder holds config.json and media/M1. The account password "secret" must equal the
	 * server secret for the sync to authenticate. The caller must stop the returned server.
	 */
	private HttpServer backend(String config) throws Exception {
		Path data = folder.newFolder().toPath();
		Files.createDirectories(data.resolve("media"));
		Files.writeString(data.resolve("config.json"), config);
		Files.writeString(data.resolve("media/M1"), "Plan");
		AccountManager.get(context).addAccountExplicitly(account, "secret", null);
		return BackendStandIn.start(data, "secret", 8080);
	}

	@Test
	public void notificationComesFirstAndBadMessagesAreSubmitted() {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		service.onMessageReceived(message());
		service.onMessageReceived(message("notificationTitle", "no type"));
		assertEquals(0, Shadows.shadowOf(manager).size());
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("AcoLog").get(0).type);

		service.onMessageReceived(message("messageType", "SOMETHING_NEW", "notificationTitle", "Hallo", "notificationBody", "Welt"));
		Notification notification = Shadows.shadowOf(manager).getNotification(4);
		assertEquals("Hallo", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Welt", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void closeReportClosesTheContract() {
		AccountManager.get(context).addAccountExplicitly(account, "secret", null);
		ContentValues type = new ContentValues();
		type.put(Configuration.ContractType.SERVER_ID, "CT1");
		type.put(Configuration.ContractType.REPORT_TYPE, 0);
		resolver.insert(Configuration.ContractType.CONTENT_URI, type);
		ContentValues contract = new ContentValues();
		contract.put(Contracts.Contract.SERVER_ID, "R1");
		contract.put(Contracts.Contract.CONTRACT_TYPE, "CT1");
		contract.put(Contracts.Contract.STATE, Contracts.Contract.ContractState.OPEN.name());
		Uri uri = resolver.insert(Contracts.Contract.CONTENT_URI, contract);

		service.onMessageReceived(message("messageType", "CLOSE_REPORT", "messageParameter", "R1"));

		try (Cursor c = resolver.query(uri, new String[] { Contracts.Contract.STATE }, null, null, null)) {
			c.moveToNext();
			assertEquals("CLOSED", c.getString(0));
		}
	}

	@Test
	public void logcatLogsTheLastMaintenanceReport() {
		service.onMessageReceived(message("messageType", "LOGCAT"));
		assertTrue(ShadowLog.getLogsForTag("MediaMaintenance").isEmpty());
		assertEquals(1, ShadowLog.getLogsForTag("AcoLog").size());

		MediaMaintenance.run(context, false);
		ShadowLog.clear();
		service.onMessageReceived(message("messageType", "LOGCAT"));
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("MediaMaintenance").get(0);
		assertEquals(Log.INFO, item.type);
		assertEquals(MediaMaintenance.getLastReport(context), item.msg);
		assertEquals(1, ShadowLog.getLogsForTag("AcoLog").size());
	}

	@Test
	public void syncNowRequestsProductsOnlyAfterASuccessfulConfigSync() throws Exception {
		HttpServer server = backend("{\"contractType\":[]}");
		try {
			service.onMessageReceived(message("messageType", "SYNC_NOW"));
			assertEquals(1, ShadowContentResolver.getStatus(account, "ch.torsatec.content.product.test").syncRequests);
		} finally {
			server.stop(0);
		}
		service.onMessageReceived(message("messageType", "SYNC_NOW"));
		assertEquals(1, ShadowContentResolver.getStatus(account, "ch.torsatec.content.product.test").syncRequests);
	}

	@Test
	public void accountCommandsRunTheAccountJobs() {
		AccountManager.get(context).addAccountExplicitly(account, "secret", null);
		ContentValues media = new ContentValues();
		media.put(Configuration.Media.NAME, "Plan");
		resolver.insert(Configuration.Media.BUSINESS_MEDIA_URI, media);
		ContentValues contract = new ContentValues();
		contract.put(Contracts.Contract.SERVER_ID, "R1");
		resolver.insert(Contracts.Contract.CONTENT_URI, contract);

		service.onMessageReceived(message("messageType", "TRUNCATE_DOWNLOADS"));
		assertEquals(0, resolver.query(Configuration.Media.BUSINESS_MEDIA_URI, null, null, null, null).getCount());
		assertEquals(1, resolver.query(Contracts.Contract.CONTENT_URI, null, null, null, null).getCount());

		service.onMessageReceived(message("messageType", "TRUNCATE"));
		assertEquals(0, resolver.query(Contracts.Contract.CONTENT_URI, null, null, null, null).getCount());

		service.onMessageReceived(message("messageType", "PURGE"));
		assertEquals(0, AccountManager.get(context).getAccountsByType(TYPE).length);
	}

	@Test
	public void weightingsProcessedOpensTheMediaScreenAfterTheSync() throws Exception {
		HttpServer server = backend("{\"bmedia\":[{\"serverId\":\"M1\",\"name\":\"Plan\",\"mimeType\":\"application/pdf\"}]}");
		try {
			service.onMessageReceived(message("messageType", "WEIGHTINGS_PROCESSED"));
		} finally {
			server.stop(0);
		}
		Intent started = Shadows.shadowOf(context).getNextStartedActivity();
		assertEquals(BusinessMediaActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		service.onMessageReceived(message("messageType", "WEIGHTINGS_PROCESSED"));
		assertNull(Shadows.shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void mediaMaintenanceJobFindsAndCleansUpOrphanedFiles() throws Exception {
		ContentValues media = new ContentValues();
		media.put(Configuration.Media.MIME_TYPE, "text/plain");
		Uri mediaUri = resolver.insert(Configuration.Media.BUSINESS_MEDIA_URI, media);
		File known;
		try (Cursor c = resolver.query(mediaUri, new String[] { Configuration.Media.MEDIA_FILE_NAME }, null, null, null)) {
			c.moveToNext();
			known = new File(c.getString(0));
		}
		Files.writeString(known.toPath(), "known");
		File orphan = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "orphan.png");
		Files.writeString(orphan.toPath(), "orphan");

		runJob("CHECK_ORPHANED_MEDIA");
		assertTrue(orphan.exists());
		assertTrue(MediaMaintenance.getLastReport(context).startsWith("orphaned files: 1, bytes: 6, kept"));

		runJob("CLEANUP_ORPHANED_MEDIA");
		assertFalse(orphan.exists());
		assertTrue(known.exists());
		assertTrue(MediaMaintenance.getLastReport(context).startsWith("orphaned files: 1, bytes: 6, deleted"));
	}

	/**
	 * The message only schedules a job. The first pending job is then run directly on a new
	 * MediaMaintenanceJob with that job's id and extras. onStartJob returning true means the work
	 * goes on in the background, so the loop polls up to 100 × 50 ms = 5 s for jobFinished.
	 */
	private void runJob(String messageType) throws Exception {
		service.onMessageReceived(message("messageType", messageType));
		JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
		MediaMaintenanceJob jobService = Robolectric.setupService(MediaMaintenanceJob.class);
		assertTrue(jobService.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
		for (int i = 0; i < 100 && !Shadows.shadowOf(jobService).getIsJobFinished(); i++) Thread.sleep(50);
		assertTrue(Shadows.shadowOf(jobService).getIsJobFinished());
	}

	@Test
	public void newTokenIsStored() {
		// The new token is stored in default shared preferences under "firebaseInstanceToken".
		service.onNewToken("token-1");
		assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(context).getString("firebaseInstanceToken", null));
	}

	@Test
	public void businessMediaScreenListsTheMediaAndHandsOutTheirUri() throws Exception {
		ContentValues media = new ContentValues();
		media.put(Configuration.Media.NAME, "Plan");
		media.put(Configuration.Media.MIME_TYPE, "application/pdf");
		Uri uri = resolver.insert(Configuration.Media.BUSINESS_MEDIA_URI, media);
		try (Cursor c = resolver.query(uri, new String[] { Configuration.Media.MEDIA_FILE_NAME }, null, null, null)) {
			c.moveToNext();
			Files.writeString(Path.of(c.getString(0)), "PDF");
		}

		BusinessMediaActivity activity = Robolectric.setupActivity(BusinessMediaActivity.class);
		ListView list = activity.getListView();
		Shadows.shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertTrue(Shadows.shadowOf(list).performItemClick(0));

		Intent viewer = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(uri, viewer.getData());
		assertEquals("application/pdf", viewer.getType());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertNotNull(Shadows.shadowOf(list).findIndexOfItemContainingText("Plan"));
		try (InputStream in = resolver.openInputStream(viewer.getData())) {
			assertEquals("PDF", new String(in.readAllBytes()));
		}
	}
}
