/*
 * Manages the app's sync account in AccountManager and the per-feed sync state stored as that
 * account's user data. Most methods act on the first account returned for the account type. A fair
 * read-write lock keeps account replacement, which takes the write lock, apart from sync runs,
 * which take the read lock. runSync also skips the work when its account is no longer the current
 * one. Other methods create the account with periodic syncs, wipe local databases and user data
 * and then request fresh syncs, and turn the last sync times into a staleness verdict and a lock
 * deadline.
 */
package ch.torsatec.mdc.provider.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.torsatec.mdc.common.BuildConfigUtil;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.util.AcoLog;
import ch.torsatec.mdc.provider.config.DbHelper;
import ch.torsatec.mdc.provider.media.MediaMaintenance;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class TorsatecAccount {
	public static final String TAG = TorsatecAccount.class.getSimpleName();

	/**
	 * Also the prefix of the progress broadcast action, so every SYNC_PROGRESS_* key derives from
	 * it.
	 */
	public static final String ACCOUNT_TYPE = "ch.torsatec.account.test";

	/**
	 * Three days in milliseconds, 259,200,000. isDataCurrent treats an older sync as stale.
	 */
	public static final long WARN_DELAY = 3L * 24 * 60 * 60 * 1000;
	/**
	 * Seven days in milliseconds, 604,800,000. It is added to the current time when data first
	 * turns stale, giving the stored lock time.
	 */
	private static final long LOCK_DELAY = 7L * 24 * 60 * 60 * 1000;
	
	/**
	 * Fair mode grants the lock roughly in arrival order. A waiting replaceFromQr is therefore not
	 * starved by a steady stream of read-lock syncs.
	 */
	private static final ReentrantReadWriteLock PROFILE_LOCK = new ReentrantReadWriteLock(true);
	
	/**
	 * Any number of syncs can hold the read lock at once. The runnable runs only if account still
	 * matches the current account id; otherwise it is skipped silently. An exception from r
	 * propagates, but the lock is released first.
	 */
	public static void runSync(Context context, Account account, Runnable r) {
		PROFILE_LOCK.readLock().lock();
		try  {
			if (account.name.equals(TorsatecAccount.getAccountId(context)) ) {
				r.run();
			}
		} finally {
			PROFILE_LOCK.readLock().unlock();
		}
	}
	
	/**
	 * Replaces the current account for QR onboarding: removes the existing
	 * accounts and their data, recreates the account with the given password
	 * and notifies content observers, all under the profile write lock.
	 */
	public static void replaceFromQr(Context context,
									 String accountId,
									 String accessToken) {
		// Cancelling first asks running syncs to stop. The write lock below waits for every
		// read-lock holder, so this lets it be taken sooner.
		for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
			ContentResolver.cancelSync(account, null);
		}
		PROFILE_LOCK.writeLock().lock();
		try {
			AccountManager am = AccountManager.get(context);
			// Repeated under the lock because a sync may have started in between. A failed removal
			// throws before any database is touched, and finally still releases the lock.
			for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
				ContentResolver.cancelSync(account, null);
				if (!am.removeAccountExplicitly(account)) throw new IllegalStateException("QR account replacement failed");
			}
			// Deletes all four databases and clears the profile preferences, so no data of the old
			// account outlives the switch.
			new DbHelper(context).deleteDatabase();
			new ch.torsatec.mdc.provider.contracts.DbHelper(context).deleteDatabase();
			new ch.torsatec.mdc.provider.products.DbHelper(context).deleteDatabase();
			new ch.torsatec.mdc.provider.contacts.DbHelper(context).deleteDatabase();
			Preferences.getEditor(context).setReporterId(null).setResourceId(null)
					.setHiddenReporttypes(Collections.<String>emptySet()).apply();
			// create sleeps about two seconds while the write lock is held. Any sync wrapped in
			// runSync waits until the lock is released and then checks the new account id.
			create(context, accountId, accessToken);
			// Confirms that the new account is now the first one found, since create does not
			// report success itself.
			if (!accountId.equals(getAccountId(context))) throw new IllegalStateException("Account creation failed");
			// Notifies each authority's root URI so observers reload their now empty data.
			for (String authority : new String[] { "ch.torsatec.content.contract.test","ch.torsatec.content.product.test","ch.torsatec.content.contact.test" })
				context.getContentResolver().notifyChange(Uri.parse("content://" + authority), null);
			AcoLog.i(TAG, "event=mobile_qr_business_switch outcome=applied");
		} finally {
			PROFILE_LOCK.writeLock().unlock();
		}
	}
	
	private TorsatecAccount() {
	}

	/**
	 * Returns the milliseconds since the oldest of the contracts, contacts and products sync
	 * times. Example: now 10,000 with times 9,000, 7,000 and 8,000 gives 3,000. With no account,
	 * or with any of the three times missing, it returns Long.MAX_VALUE, which isDataCurrent reads
	 * as stale. A non-numeric stored value throws NumberFormatException.
	 */
	public static long lastSyncSince(Context context) {
		final long now = System.currentTimeMillis();
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length==0) return Long.MAX_VALUE;
		Account account = accounts[0];

		Long lastSyncContracts = null;
		if (accountManager.getUserData(account, USERDATA_LAST_SYNC_CONTRACTS_KEY)!=null) {
			lastSyncContracts = Long.parseLong(accountManager.getUserData(account, USERDATA_LAST_SYNC_CONTRACTS_KEY));
		}
		Long lastSyncContacts = null;
		if (accountManager.getUserData(account, USERDATA_CONTACTS_LAST_SYNCFEED_TIME_KEY)!=null) {
			lastSyncContacts = Long.parseLong(accountManager.getUserData(account, USERDATA_CONTACTS_LAST_SYNCFEED_TIME_KEY));
		}
		Long lastSyncProducts = null;
		if (accountManager.getUserData(account, USERDATA_PRODUCTS_LAST_SYNCFEED_TIME_KEY)!=null) {
			lastSyncProducts = Long.parseLong(accountManager.getUserData(account, USERDATA_PRODUCTS_LAST_SYNCFEED_TIME_KEY));
		}

		if (lastSyncContracts==null || lastSyncContacts==null || lastSyncProducts==null) return Long.MAX_VALUE;
		
		// time since the oldest of the three syncs
		long oldest = lastSyncContracts;
		if (lastSyncContacts < oldest) oldest = lastSyncContacts;
		if (lastSyncProducts < oldest) oldest = lastSyncProducts;
		return now - oldest;
	}

	/**
	 * Reads a different key from the products feed time that lastSyncSince uses. It returns the
	 * epoch, new Date(0), when there is no account or no value.
	 */
	public static Date lastSyncProducts(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length==0) return new Date(0);
		Account account = accounts[0];

		if (accountManager.getUserData(account, USERDATA_PRODUCTS_LAST_SYNC_TIME_KEY)!=null) {
			return new Date(Long.parseLong(accountManager.getUserData(account, USERDATA_PRODUCTS_LAST_SYNC_TIME_KEY)));
		}
		return new Date(0);
	}

	/**
	 * Names of the user-data entries on the account. Most feeds keep a last time, a generation, a
	 * current sequence number and a feed value.
	 */
	public static final String USERDATA_PRODUCTS_MESSAGE_KEY = "productsMessage";
	public static final String USERDATA_PRODUCTS_SYNC_RUN_KEY = "productsSyncRun";
	public static final String USERDATA_PRODUCTS_SYNC_PAGE_CURSOR_KEY = "productsSyncPageCursor";
	public static final String USERDATA_PRODUCTS_LAST_SYNCFEED_TIME_KEY = "lastSyncProducts";
	public static final String USERDATA_PRODUCTS_LAST_SYNC_TIME_KEY = "lastSynchedProducts";
	public static final String USERDATA_PRODUCTS_GENERATION_KEY = "productsGeneration";
	public static final String USERDATA_PRODUCTS_CURRENT_SEQUENCE_NUMBER = "productsCurrentSequenceNumber";
	public static final String USERDATA_PRODUCTS_SYNC_FEED = "productsSyncFeed";
	public static final String USERDATA_CONTACTS_MESSAGE_KEY = "contactsMessage";
	public static final String USERDATA_CONTACTS_LAST_SYNCFEED_TIME_KEY = "lastSyncContacts";
	public static final String USERDATA_CONTACTS_GENERATION_KEY = "contactsGeneration";
	public static final String USERDATA_CONTACTS_CURRENT_SEQUENCE_NUMBER = "contactsCurrentSequenceNumber";
	public static final String USERDATA_CONTACTS_SYNC_FEED = "contactsSyncFeed";
	public static final String USERDATA_LOCATIONS_LAST_SYNCFEED_TIME_KEY = "lastSyncLocations";
	public static final String USERDATA_LOCATIONS_GENERATION_KEY = "locationsGeneration";
	public static final String USERDATA_LOCATIONS_CURRENT_SEQUENCE_NUMBER = "locationsCurrentSequenceNumber";
	public static final String USERDATA_LOCATIONS_SYNC_FEED = "locationsSyncFeed";
	public static final String USERDATA_ORDERGROUPS_LAST_SYNCFEED_TIME_KEY = "lastSyncOrderGroup";
	public static final String USERDATA_ORDERGROUPS_GENERATION_KEY = "orderGroupsGeneration";
	public static final String USERDATA_ORDERGROUPS_CURRENT_SEQUENCE_NUMBER = "orderGroupsCurrentSequenceNumber";
	public static final String USERDATA_ORDERGROUPS_SYNC_FEED = "orderGroupsSyncFeed";
	public static final String USERDATA_PRODUCTFILTER_LAST_SYNCFEED_TIME_KEY = "lastSyncProductfilter";
	public static final String USERDATA_PRODUCTFILTER_GENERATION_KEY = "productfilterGeneration";
	public static final String USERDATA_PRODUCTFILTER_CURRENT_SEQUENCE_NUMBER = "productfilterCurrentSequenceNumber";
	public static final String USERDATA_PRODUCTFILTER_SYNC_FEED = "productfilterSyncFeed";
	public static final String USERDATA_ORDERS_LAST_SYNCFEED_TIME_KEY = "lastSyncOrder";
	public static final String USERDATA_ORDERS_GENERATION_KEY = "ordersGeneration";
	public static final String USERDATA_ORDERS_CURRENT_SEQUENCE_NUMBER = "ordersCurrentSequenceNumber";
	public static final String USERDATA_ORDERS_SYNC_FEED = "ordersSyncFeed";
	public static final String USERDATA_LAST_SYNC_CONTRACTS_KEY = "lastSyncContracts";
	public static final String USERDATA_LAST_SYNC_CONFIG_KEY = "lastSyncConfig";
	public static final String USERDATA_CONFIG_REFRESH_PERIOD_KEY = "configRefreshPeriod";
	public static final String USERDATA_CONFIG_MESSAGE_KEY = "configMessage";
	public static final String USERDATA_CONTRACTS_MESSAGE_KEY = "contractsMessage";
	private static final String USERDATA_CURRENT_DATA = "currentData";
	private static final String USERDATA_LOCK_DATA_AT = "lockDataAt";
	public static final String CONTACTS_FEED_UNAVAILABLE = "contactsFeedUnavailable";

	public static final String SYNC_PROGRESS_ACTION = ACCOUNT_TYPE + ".syncProgress";
	public static final String SYNC_PROGRESS_MESSAGE = SYNC_PROGRESS_ACTION + ".message";
	public static final String SYNC_PROGRESS_TIMESTAMP = SYNC_PROGRESS_ACTION + ".timestamp";
	public static final String SYNC_PROGRESS_PROVIDER = SYNC_PROGRESS_ACTION + ".provider";

	/**
	 * The entries that truncate and truncatDownloads clear. It includes one literal key with no
	 * constant. USERDATA_CONFIG_REFRESH_PERIOD_KEY and CONTACTS_FEED_UNAVAILABLE are not listed,
	 * so both survive a clear.
	 */
	private static List<String> USERDATA_KEYS = Arrays.asList(
			USERDATA_CURRENT_DATA,
			USERDATA_LOCK_DATA_AT,
			USERDATA_PRODUCTS_MESSAGE_KEY,
			USERDATA_PRODUCTS_SYNC_RUN_KEY,
			USERDATA_PRODUCTS_SYNC_PAGE_CURSOR_KEY,
			"productsSyncProgress",
			USERDATA_PRODUCTS_LAST_SYNCFEED_TIME_KEY,
			USERDATA_PRODUCTS_GENERATION_KEY,
			USERDATA_PRODUCTS_CURRENT_SEQUENCE_NUMBER,
			USERDATA_PRODUCTS_SYNC_FEED,
			USERDATA_CONTACTS_MESSAGE_KEY,
			USERDATA_CONTACTS_LAST_SYNCFEED_TIME_KEY,
			USERDATA_CONTACTS_GENERATION_KEY,
			USERDATA_CONTACTS_CURRENT_SEQUENCE_NUMBER,
			USERDATA_CONTACTS_SYNC_FEED,
			USERDATA_LOCATIONS_LAST_SYNCFEED_TIME_KEY,
			USERDATA_LOCATIONS_GENERATION_KEY,
			USERDATA_LOCATIONS_CURRENT_SEQUENCE_NUMBER,
			USERDATA_LOCATIONS_SYNC_FEED,
			USERDATA_ORDERGROUPS_LAST_SYNCFEED_TIME_KEY,
			USERDATA_ORDERGROUPS_GENERATION_KEY,
			USERDATA_ORDERGROUPS_CURRENT_SEQUENCE_NUMBER,
			USERDATA_ORDERGROUPS_SYNC_FEED,
			USERDATA_PRODUCTFILTER_LAST_SYNCFEED_TIME_KEY,
			USERDATA_PRODUCTFILTER_GENERATION_KEY,
			USERDATA_PRODUCTFILTER_CURRENT_SEQUENCE_NUMBER,
			USERDATA_PRODUCTFILTER_SYNC_FEED,
			USERDATA_ORDERS_LAST_SYNCFEED_TIME_KEY,
			USERDATA_ORDERS_GENERATION_KEY,
			USERDATA_ORDERS_CURRENT_SEQUENCE_NUMBER,
			USERDATA_ORDERS_SYNC_FEED,
			USERDATA_LAST_SYNC_CONTRACTS_KEY,
			USERDATA_LAST_SYNC_CONFIG_KEY,
			USERDATA_CONTRACTS_MESSAGE_KEY,
			USERDATA_CONFIG_MESSAGE_KEY
	);

	/**
	 * Removes the first account and blocks on the future for the result. Only after confirmed
	 * removal does it delete three databases; the contacts database is not among them. It returns
	 * false when there is no account, when getResult throws, or when removal is refused.
	 */
	public static boolean purge(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length>0) {
			String accountId = accounts[0].name;
			AccountManagerFuture<Boolean> res = accountManager.removeAccount(accounts[0], null, null);
			boolean removed;
			try {
				removed = res.getResult();
			} catch (Exception e) {
				AcoLog.w(TAG,"could not purge "+accountId, e);
				return false;
			}
			if (removed) {
				new DbHelper(context).deleteDatabase();
				new ch.torsatec.mdc.provider.contracts.DbHelper(context).deleteDatabase();
				new ch.torsatec.mdc.provider.products.DbHelper(context).deleteDatabase();
				AcoLog.d(TAG, accountId+" purged");
				return true;
			} else {
				AcoLog.w(TAG, accountId+" not removed");
				return false;
			}
		} else {
			AcoLog.w(TAG,"Account not found");
			return false;
		}
	}

	/**
	 * The four databases and the reporter id are wiped even when no account exists. With an
	 * account, its user data is cleared and manual syncs for the contract, product and contact
	 * authorities are requested one second apart. The pauses block the calling thread for about
	 * two seconds, and an interruption only shortens a pause.
	 */
	public static void truncate(Context context) {
		new DbHelper(context).deleteDatabase();
		new ch.torsatec.mdc.provider.contracts.DbHelper(context).deleteDatabase();
		new ch.torsatec.mdc.provider.products.DbHelper(context).deleteDatabase();
		new ch.torsatec.mdc.provider.contacts.DbHelper(context).deleteDatabase();
		Preferences.Editor editor = Preferences.getEditor(context);
		editor.setReporterId(null);
		editor.apply();
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length<1) {
			AcoLog.w(TAG,"account not found");
			return;
		}
		Account account = accounts[0];
		// A null value removes the entry. lastSyncSince therefore returns Long.MAX_VALUE until all
		// three feeds have synced again.
		for (String key : USERDATA_KEYS)
			accountManager.setUserData(account, key, null);
		Bundle extras = new Bundle();
		// Marks the requests as manual and asks the framework not to retry them on failure.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
		ContentResolver.requestSync(account, "ch.torsatec.content.contract.test", extras);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		ContentResolver.requestSync(account, "ch.torsatec.content.product.test", extras);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		ContentResolver.requestSync(account, "ch.torsatec.content.contact.test", extras);
	}

	/**
	 * The exclusive media scope is held while three databases clear their download records and the
	 * returned files are deleted. try-with-resources closes the helpers and then the scope,
	 * including on the early return when there is no account. Afterwards only the contract and
	 * product syncs are requested, not the contact sync.
	 */
	public static void truncatDownloads(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		final Account account;
		try (MediaMaintenance.Scope ignored = MediaMaintenance.exclusiveOperation();
				DbHelper locDbhelper = new DbHelper(context);
				ch.torsatec.mdc.provider.products.DbHelper prodDbhelper = new ch.torsatec.mdc.provider.products.DbHelper(context);
				ch.torsatec.mdc.provider.contacts.DbHelper contDbhelper = new ch.torsatec.mdc.provider.contacts.DbHelper(context)) {
			MediaMaintenance.deleteFiles(context, locDbhelper.clearDownloads());
			MediaMaintenance.deleteFiles(context, prodDbhelper.clearDownloads());
			MediaMaintenance.deleteFiles(context, contDbhelper.clearDownloads());

			final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
			if (accounts.length<1) {
				AcoLog.w(TAG,"account not found");
				return;
			}
			account = accounts[0];
			// Cleared inside the scope, so the reset sync state and the deleted downloads change
			// together before any new sync is requested.
			for (String key : USERDATA_KEYS) accountManager.setUserData(account, key, null);
		}
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
		ContentResolver.requestSync(account,"ch.torsatec.content.contract.test", extras);
		ContentResolver.requestSync(account,"ch.torsatec.content.product.test",  extras);
	}

	/**
	 * Adds the account with the token as its password and the config refresh period as user data.
	 * It turns on the device-wide automatic sync setting. Each of the three authorities is made
	 * syncable, automatic and periodic, with a period from build config in seconds; the (Long)
	 * casts require those values to be Long. It then requests immediate manual syncs.
	 */
	public static void create(Context context, String accountId, String accessToken) {
		AcoLog.d(TAG,"create Account");
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account(accountId, ACCOUNT_TYPE);
		Bundle userdata = new Bundle();
		// Only the refresh period is seeded; every other user-data entry starts absent.
		// lastSyncSince therefore reports Long.MAX_VALUE until the first syncs finish.
		userdata.putString(USERDATA_CONFIG_REFRESH_PERIOD_KEY, BuildConfigUtil.getBuildConfigValue(context, "SYNC_CONFIG_PERIOD").toString());
		accountManager.addAccountExplicitly(account, accessToken, userdata);
		ContentResolver.setMasterSyncAutomatically(true);
		ContentResolver.setIsSyncable(account, "ch.torsatec.content.contact.test", 1);
		ContentResolver.setSyncAutomatically(account, "ch.torsatec.content.contact.test", true);
		ContentResolver.addPeriodicSync(account, "ch.torsatec.content.contact.test", new Bundle(),
				(Long) BuildConfigUtil.getBuildConfigValue(context, "SYNC_CONTACTS_PERIOD"));
		ContentResolver.setIsSyncable(account, "ch.torsatec.content.product.test", 1);
		ContentResolver.setSyncAutomatically(account, "ch.torsatec.content.product.test", true);
		ContentResolver.addPeriodicSync(account, "ch.torsatec.content.product.test", new Bundle(),
				(Long) BuildConfigUtil.getBuildConfigValue(context, "SYNC_PRODUCTS_PERIOD"));
		ContentResolver.setIsSyncable(account, "ch.torsatec.content.contract.test", 1);
		ContentResolver.setSyncAutomatically(account, "ch.torsatec.content.contract.test", true);
		ContentResolver.addPeriodicSync(account, "ch.torsatec.content.contract.test", new Bundle(),
				(Long) BuildConfigUtil.getBuildConfigValue(context, "SYNC_CONTRACTS_PERIOD"));

		// Same order and one-second spacing as truncate: contract, then product, then contact.
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
		ContentResolver.requestSync(account,"ch.torsatec.content.contract.test", extras);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		ContentResolver.requestSync(account,"ch.torsatec.content.product.test", extras);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		ContentResolver.requestSync(account,"ch.torsatec.content.contact.test", extras);
	}
	
	/**
	 * Replaces the token that DownloadUtil sends as the Bearer value. It does nothing when no
	 * account exists.
	 */
	public static void setPassword(Context context, String accessToken) {
		AcoLog.d(TAG,"set password");
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length>0) {
			accountManager.setPassword(accounts[0], accessToken);
		}
	}

	/**
	 * runSync and replaceFromQr compare against this id. It returns null when there is no account.
	 */
	public static String getAccountId(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length>0) return accounts[0].name;
		return null;
	}
	
	/**
	 * Data counts as current when lastSyncSince is below WARN_DELAY, so exactly three days is
	 * already stale. With no account it returns true. With resynchronize, only transitions are
	 * written: a missing flag counts as current. Going from current to stale stores false and a
	 * lock time of now plus seven days; going from stale to current stores true and clears the
	 * lock time. Example: stale first seen at T gives a lock time of T + 604,800,000, and later
	 * stale checks leave it unchanged.
	 */
	public static boolean isDataCurrent(Context context, boolean resynchronize) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length==0) return true;
		boolean current = TorsatecAccount.lastSyncSince(context)<WARN_DELAY;
		if (resynchronize) {
			String currenAccountData = accountManager.getUserData(accounts[0], USERDATA_CURRENT_DATA);
			if (currenAccountData!=null ? Boolean.parseBoolean(currenAccountData) : true) {
				if (!current) {
					accountManager.setUserData(accounts[0], USERDATA_CURRENT_DATA, Boolean.FALSE.toString());
					accountManager.setUserData(accounts[0], USERDATA_LOCK_DATA_AT, Long.toString(System.currentTimeMillis() + LOCK_DELAY));
				}
			} else {
				if (current) {
					accountManager.setUserData(accounts[0], USERDATA_CURRENT_DATA, Boolean.TRUE.toString());
					accountManager.setUserData(accounts[0], USERDATA_LOCK_DATA_AT, null);
				}
			}
		}
		return current;
	}

	/**
	 * Returns the stored lock time in epoch milliseconds. It returns null when there is no account
	 * or when no stale transition is on record.
	 */
	public static Long getLockAt(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length==0) return null;
		String locked = accountManager.getUserData(accounts[0], USERDATA_LOCK_DATA_AT);
		if (locked!=null) return Long.parseLong(locked);
		return null;
	}
}
