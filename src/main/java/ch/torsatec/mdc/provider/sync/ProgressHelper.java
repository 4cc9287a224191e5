/*
 * Broadcasts readable sync progress messages as intents that any listener can pick up. The action
 * and extra keys come from TorsatecAccount.
 */
package ch.torsatec.mdc.provider.sync;

import android.content.Context;
import android.content.Intent;

import ch.torsatec.mdc.provider.R;

import net.amacos.model.interface1.cci.SyncStatus;

public class ProgressHelper {
	private ProgressHelper() {}

	/**
	 * Broadcasts the missing-feed message and returns true only for MUST_RESTART. Any other status
	 * sends nothing and returns false. feedName is a string resource id, resolved and passed in as
	 * the format argument.
	 */
	public static boolean reportMissingFeedAtStart(Context context, SyncStatus status, int providerName, int feedName) {
		if  (status!=SyncStatus.MUST_RESTART) return false;

		publishProgress(context,
				providerName,
				R.string.progress_sync_feed_missing,
		context.getString(feedName));
		return true;
	}
	
	/**
	 * messageResource is formatted with params. The provider name is resolved from its resource
	 * id. The timestamp is the wall-clock milliseconds at send time.
	 */
	public static void publishProgress(Context context, int providerName, int messageResource, Object... params) {
		String msg = context.getString(messageResource, params);
		String provider = context.getString(providerName);
		Intent progressIntent = new Intent(TorsatecAccount.SYNC_PROGRESS_ACTION);
		progressIntent.putExtra(TorsatecAccount.SYNC_PROGRESS_MESSAGE, msg);
		progressIntent.putExtra(TorsatecAccount.SYNC_PROGRESS_TIMESTAMP, System.currentTimeMillis());
		progressIntent.putExtra(TorsatecAccount.SYNC_PROGRESS_PROVIDER, provider);
		context.sendBroadcast(progressIntent);
	}

}
