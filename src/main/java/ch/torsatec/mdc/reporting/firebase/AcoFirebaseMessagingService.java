/*
 * Handles data-only push messages for the app. It reads the message payload as JSON, shows an
 * optional notification, and dispatches on the messageType value to actions such as contract
 * closing, log submission, sync, data truncation or purge, and media maintenance scheduling. New
 * push tokens are saved in the app preferences.
 */
package ch.torsatec.mdc.reporting.firebase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.util.AcoLog;
import ch.torsatec.mdc.provider.config.sync.rest.SyncConfig;
import ch.torsatec.mdc.provider.media.MediaMaintenance;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.reporting.BusinessMediaActivity;
import ch.torsatec.mdc.reporting.contract.ContractCloser;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AcoFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "AcoFirebaseMessagingService";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		if (!message.getData().isEmpty()) {

			try {
				// The data map becomes a JSONObject. getString throws JSONException when
				// messageType is absent, and that exception is logged and submitted below. The
				// other fields are read with opt and may be null.
				final JSONObject map = new JSONObject(message.getData());

				final String messageType = map.getString("messageType");

				final String notificationTitle = (String)map.opt("notificationTitle");
				final String notificationBody = (String)map.opt("notificationBody");

				final String messageParameter = (String)map.opt("messageParameter");

				AcoLog.d(TAG, "got " + messageType);

				// A notification with id 4 is shown only when a title is present, before and
				// regardless of which action follows.
				if (notificationTitle != null) {
					NotificationHelper.notifiy(this, 4, notificationTitle, notificationBody);
				}

				// A messageType that matches no case is silently ignored after the log line.
				switch (messageType) {
					case "CLOSE_REPORT": {
						ContractCloser.closeContract(messageParameter, this);
						break;

					}

					case "LOGCAT": {

						// The last media maintenance report, if there is one, is logged before the
						// exception submission.
						String maintenaceReport = MediaMaintenance.getLastReport(this);
						if (maintenaceReport != null) {
							AcoLog.i("MediaMaintenance", maintenaceReport);
						}

						//hack to submit logcat
						AcoLog.submitException(new Exception());
						break;
					}

					case "SYNC_NOW": {

						Account account = AccountManager.get(this).getAccountsByType(TorsatecAccount.ACCOUNT_TYPE)[0];

						SyncConfig syncConfig = new SyncConfig(this);

						// A product sync is requested only when the configuration sync for the
						// first account reports success.
						if (syncConfig.performSync(account, true)) {

							final Bundle extras = new Bundle();
							extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
							extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);

							ContentResolver.requestSync(account, "ch.torsatec.content.product.test", extras);
						}
						break;
					}

					case "TRUNCATE_DOWNLOADS": {
						TorsatecAccount.truncatDownloads(this);
						break;
					}

					case "TRUNCATE": {
						TorsatecAccount.truncate(this);
						break;
					}

					case "PURGE": {
						TorsatecAccount.purge(this);
						break;
					}

					case "WEIGHTINGS_PROCESSED": {
						Account account = AccountManager.get(this).getAccountsByType(TorsatecAccount.ACCOUNT_TYPE)[0];

						SyncConfig syncConfig = new SyncConfig(this);

						if (syncConfig.performSync(account, true)) {

							Intent intent = new Intent(this, BusinessMediaActivity.class);
							// The activity is started from a service context, which is why
							// FLAG_ACTIVITY_NEW_TASK is added.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							startActivity(intent);

						}
						break;
					}

					case "CLEANUP_ORPHANED_MEDIA": {
						// Both orphaned-media messages schedule the same job. The boolean is true
						// for cleanup and false for a check.
						MediaMaintenanceJob.schedule(this, true);
						break;
					}

					case "CHECK_ORPHANED_MEDIA": {
						MediaMaintenanceJob.schedule(this, false);
						break;
					}

				}
			} catch (JSONException ex) {
				AcoLog.w(TAG, ex);
				AcoLog.submitException(ex);
			}
		}
	}

	@Override
	public void onNewToken(String token) {
		AcoLog.d(TAG, "token: " + token);

		// The token is stored through the preferences editor and committed with apply.
		Preferences.Editor edit = Preferences.getEditor(this);
		edit.setFirebaseInstanceToken(token);
		edit.apply();
	}

}
