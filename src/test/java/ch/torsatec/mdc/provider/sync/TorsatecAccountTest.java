/*
 * Robolectric tests for TorsatecAccount, the static helper that owns the app's sync account and
 * the resets of its local data. The helpers seed one contract type, one contract, one products
 * media row, one contacts media row and three preferences. rows() then reads the four store
 * counts, so each test compares whole before and after arrays. The tests cover account creation
 * with periodic and manual syncs, password updates on the first account, the wipes done by
 * replaceFromQr, purge, truncate and truncatDownloads, the runSync gate that waits on the private
 * PROFILE_LOCK, and the sync-age arithmetic that sets and clears a data lock. Each test relies on
 * the runner starting from an empty application state.
 */
package ch.torsatec.mdc.provider.sync;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;

import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.DbHelper;
import ch.torsatec.mdc.reporting.BuildConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class TorsatecAccountTest {
	/**
	 * TYPE is the account type that TorsatecAccount registers. CT, PR and CO are the contract,
	 * product and contact sync authorities the tests match against recorded sync requests and
	 * change notifications.
	 */
	private static final String TYPE = TorsatecAccount.ACCOUNT_TYPE, CT = "ch.torsatec.content.contract.test",
			PR = "ch.torsatec.content.product.test", CO = "ch.torsatec.content.contact.test";
	/**
	 * User-data keys the resets must remove. configRefreshPeriod is kept out of this list because
	 * the resets must leave it in place.
	 */
	private static final String[] KEYS = { "contactsGeneration", "productsGeneration", "lastSyncContracts", "ordersSyncFeed", "lockDataAt" };
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = ctx.getContentResolver();
	private final AccountManager am = AccountManager.get(ctx);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	/**
	 * Registers an account with password "pw" straight through AccountManager, without going
	 * through TorsatecAccount.create, so no sync is requested or configured for it.
	 */
	private Account add(String name) {
		Account a = new Account(name, TYPE);
		am.addAccountExplicitly(a, "pw", null);
		return a;
	}

	/**
	 * Passing true makes the shadow create an empty status when none exists, so an authority that
	 * was never requested yields 0 instead of failing on a null status.
	 */
	private static int requests(Account a, String authority) {
		return ShadowContentResolver.getStatus(a, authority, true).syncRequests;
	}

	private int count(Uri uri) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	/**
	 * The try-with-resources closes the helper after the insert, so each call needs a fresh
	 * DbHelper; callers always pass a new instance.
	 */
	private static void putMedia(DbHelper h, String path) {
		ContentValues v = new ContentValues();
		v.put("_data", path);
		try (h) {
			h.getWritableDatabase().insert("media", null, v);
		}
	}

	private static long mediaRows(DbHelper h) {
		try (h) {
			return DatabaseUtils.queryNumEntries(h.getReadableDatabase(), "media");
		}
	}

	/**
	 * The contacts helper has the same simple name as the products DbHelper and is returned as
	 * that type, so the same media helpers work on both databases.
	 */
	private DbHelper contacts() {
		return new ch.torsatec.mdc.provider.contacts.DbHelper(ctx);
	}

	/** Row counts of config (contract types), contracts, products and contacts. */
	private long[] rows() {
		// The order is fixed as config, contracts, products media, contacts media; the expected
		// arrays in the tests follow this order.
		return new long[] { count(Configuration.ContractType.CONTENT_URI), count(Contracts.Contract.CONTENT_URI), mediaRows(new DbHelper(ctx)),
				mediaRows(contacts()) };
	}

	/**
	 * The closing assert fixes the baseline at one row per store, so a later zero shows a deletion
	 * and not an insert that never happened.
	 */
	private void fill() {
		ContentValues t = new ContentValues();
		t.put(Configuration.ContractType.SERVER_ID, "CT1");
		resolver.insert(Configuration.ContractType.CONTENT_URI, t);
		ContentValues c = new ContentValues();
		c.put(Contracts.Contract.SERVER_ID, "C1");
		resolver.insert(Contracts.Contract.CONTENT_URI, c);
		putMedia(new DbHelper(ctx), "p");
		putMedia(contacts(), "c");
		// commit() writes synchronously, so the values are already visible when TorsatecAccount
		// reads or clears them.
		prefs.edit().putString("reporterId", "r").putString("resourceId", "s").putStringSet("hiddenReporttypes", Set.of("x")).commit();
		assertArrayEquals(new long[] { 1, 1, 1, 1 }, rows());
	}

	private Account withKeys(String name) {
		Account a = add(name);
		for (String k : KEYS) am.setUserData(a, k, "1");
		am.setUserData(a, "configRefreshPeriod", "9");
		return a;
	}

	private void assertKeysCleared(Account a) {
		for (String k : KEYS) assertNull(k, am.getUserData(a, k));
		assertEquals("9", am.getUserData(a, "configRefreshPeriod"));
	}

	private boolean notified(String authority) {
		for (ShadowContentResolver.NotifiedUri n : Shadows.shadowOf(resolver).getNotifiedUris())
			if (n.uri.equals(Uri.parse("content://" + authority))) return true;
		return false;
	}

	/**
	 * create must register exactly one account that stores the token as its password. For each of
	 * the three authorities it must make the account syncable, turn on automatic sync, add one
	 * periodic sync with the build's period and issue one manual sync request.
	 */
	@Test
	public void createAddsAccountWithPeriodicAndManualSyncs() {
		TorsatecAccount.create(ctx, "acc", "tok");
		Account a = new Account("acc", TYPE);
		assertArrayEquals(new Account[] { a }, am.getAccountsByType(TYPE));
		assertEquals("tok", am.getPassword(a));
		assertEquals(String.valueOf(BuildConfig.SYNC_CONFIG_PERIOD), am.getUserData(a, "configRefreshPeriod"));
		// The authority and period arrays are paired by index: contacts, products, then contracts.
		String[] auth = { CO, PR, CT };
		long[] period = { BuildConfig.SYNC_CONTACTS_PERIOD, BuildConfig.SYNC_PRODUCTS_PERIOD, BuildConfig.SYNC_CONTRACTS_PERIOD };
		for (int i = 0; i < 3; i++) {
			assertEquals(1, ContentResolver.getIsSyncable(a, auth[i]));
			assertTrue(ContentResolver.getSyncAutomatically(a, auth[i]));
			List<PeriodicSync> p = ContentResolver.getPeriodicSyncs(a, auth[i]);
			assertEquals(1, p.size());
			assertEquals(period[i], p.get(0).period);
			ShadowContentResolver.Status s = ShadowContentResolver.getStatus(a, auth[i]);
			assertEquals(1, s.syncRequests);
			assertTrue(s.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
		}
	}

	/**
	 * With no account, setPassword does nothing and getAccountId returns null. With accounts "a"
	 * and "b", only the first, "a", gets the new password, and "b" keeps "pw".
	 */
	@Test
	public void setPasswordAndGetAccountIdUseFirstAccountOrNone() {
		TorsatecAccount.setPassword(ctx, "t");
		assertNull(TorsatecAccount.getAccountId(ctx));
		Account a = add("a"), b = add("b");
		TorsatecAccount.setPassword(ctx, "t2");
		assertEquals("a", TorsatecAccount.getAccountId(ctx));
		assertEquals("t2", am.getPassword(a));
		assertEquals("pw", am.getPassword(b));
	}

	/**
	 * replaceFromQr must remove both old accounts, leave only "new" with the token, empty all four
	 * stores, and notify each authority root.
	 */
	@Test
	public void replaceFromQrWipesDataCreatesAccountAndNotifies() {
		add("old1");
		add("old2");
		fill();
		TorsatecAccount.replaceFromQr(ctx, "new", "tok");
		Account a = new Account("new", TYPE);
		assertArrayEquals(new Account[] { a }, am.getAccountsByType(TYPE));
		assertEquals("tok", am.getPassword(a));
		// new long[4] is an all-zero array, so every store must be empty.
		assertArrayEquals(new long[4], rows());
		assertFalse(prefs.contains("reporterId") || prefs.contains("resourceId"));
		// hiddenReporttypes is kept as an empty set and not removed, unlike the two id
		// preferences.
		assertTrue(prefs.getStringSet("hiddenReporttypes", null).isEmpty());
		for (String auth : new String[] { CT, PR, CO }) assertTrue(auth, notified(auth));
	}

	@Test
	public void runSyncRunsOnlyForCurrentAccountAndAfterReplace() throws Exception {
		Account old = add("old"), next = new Account("next", TYPE);
		List<String> ran = new ArrayList<>();
		TorsatecAccount.runSync(ctx, old, () -> ran.add("old"));
		TorsatecAccount.runSync(ctx, next, () -> ran.add("next too early"));
		Field f = TorsatecAccount.class.getDeclaredField("PROFILE_LOCK");
		f.setAccessible(true);
		ReentrantReadWriteLock lock = (ReentrantReadWriteLock) f.get(null);
		AtomicReference<Throwable> error = new AtomicReference<>();
		Thread t = new Thread(() -> {
			try {
				TorsatecAccount.replaceFromQr(ctx, "next", "tok");
			} catch (Throwable e) {
				error.set(e);
			}
		});
		t.start();
		while (!lock.isWriteLocked() && t.isAlive()) Thread.sleep(5);
		assertTrue(lock.isWriteLocked());
		// blocks until replaceFromQr releases the lock; "old" is gone by then
		TorsatecAccount.runSync(ctx, old, () -> ran.add("old after replace"));
		// the notifications are replaceFromQr's last step under the lock
		TorsatecAccount.runSync(ctx, next, () -> ran.add("next, replaced: " + notified(CO)));
		t.join();
		assertNull(error.get());
		assertEquals(List.of("old", "next, replaced: true"), ran);
	}

	/**
	 * purge returns false when there is no account. With "a" and "b" it removes only the first
	 * account, "a", and empties config, contracts and products media. The contacts media row
	 * stays, which gives the expected 0, 0, 0, 1.
	 */
	@Test
	public void purgeRemovesFirstAccountAndThreeStores() {
		assertFalse(TorsatecAccount.purge(ctx));
		add("a");
		Account b = add("b");
		fill();
		assertTrue(TorsatecAccount.purge(ctx));
		assertArrayEquals(new Account[] { b }, am.getAccountsByType(TYPE));
		assertArrayEquals(new long[] { 0, 0, 0, 1 }, rows());
	}

	/**
	 * truncate empties all four stores and the preferences, removes the KEYS user data, and
	 * requests one sync for each of the three authorities.
	 */
	@Test
	public void truncateClearsStoresUserDataAndRequestsSyncs() {
		Account a = withKeys("a");
		fill();
		TorsatecAccount.truncate(ctx);
		assertArrayEquals(new long[4], rows());
		assertFalse(prefs.contains("reporterId"));
		assertKeysCleared(a);
		for (String auth : new String[] { CT, PR, CO }) assertEquals(auth, 1, requests(a, auth));
	}

	@Test
	public void truncatDownloadsRemovesDownloadRowsAndFiles() throws Exception {
		Account a = withKeys("a");
		ContentValues o = new ContentValues();
		o.put(Configuration.Order.PARTNER_ID, "p");
		Uri order = resolver.insert(Configuration.Order.CONTENT_URI, o);
		Uri orderMedia = Configuration.Media.contentUri(order);
		// File order matters: order media, business media, then the products file at index 2 and
		// the contacts file at index 3, which are written into the media tables below.
		List<File> files = new ArrayList<>();
		for (Uri u : new Uri[] { orderMedia, Configuration.Media.BUSINESS_MEDIA_URI }) {
			ContentValues m = new ContentValues();
			m.put(Configuration.Media.MIME_TYPE, "image/png");
			// insert returns the new row's URI. Querying its _data column gives the file path the
			// provider assigned to that row.
			try (Cursor c = resolver.query(resolver.insert(u, m), new String[] { "_data" }, null, null, null)) {
				c.moveToNext();
				files.add(new File(c.getString(0)));
			}
		}
		files.add(new File(ctx.getFilesDir(), "p.png"));
		files.add(new File(ctx.getFilesDir(), "c.png"));
		putMedia(new DbHelper(ctx), files.get(2).getPath());
		putMedia(contacts(), files.get(3).getPath());
		for (File f : files) {
			// The provider only records a path, so the parent folders are created here.
			// createNewFile returning true proves each file did not exist beforehand.
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		TorsatecAccount.truncatDownloads(ctx);
		assertEquals(0, count(orderMedia) + count(Configuration.Media.BUSINESS_MEDIA_URI) + mediaRows(new DbHelper(ctx)) + mediaRows(contacts()));
		assertEquals(1, count(order));
		for (File f : files) assertFalse(f.getPath(), f.exists());
		assertKeysCleared(a);
		assertEquals(1, requests(a, CT));
		assertEquals(1, requests(a, PR));
		assertEquals(0, requests(a, CO));
	}

	@Test
	public void resetsWithoutAccountStillClearData() {
		fill();
		TorsatecAccount.truncatDownloads(ctx);
		assertArrayEquals(new long[] { 1, 1, 0, 0 }, rows());
		TorsatecAccount.truncate(ctx);
		assertArrayEquals(new long[4], rows());
		assertFalse(prefs.contains("reporterId"));
	}

	@Test
	public void syncAgeAndDataLock() throws Exception {
		assertEquals(Long.MAX_VALUE, TorsatecAccount.lastSyncSince(ctx));
		assertTrue(TorsatecAccount.isDataCurrent(ctx, true));
		assertNull(TorsatecAccount.getLockAt(ctx));
		assertEquals(new Date(0), TorsatecAccount.lastSyncProducts(ctx));
		Account a = add("a");
		// h is one hour in milliseconds, 3,600,000, and week is 168 h, which is 604,800,000 ms.
		long h = 3600_000L, week = 168 * h, now = System.currentTimeMillis();
		am.setUserData(a, "lastSyncContracts", "" + (now - h));
		am.setUserData(a, "lastSyncProducts", "" + (now - 5 * h));
		assertEquals(Long.MAX_VALUE, TorsatecAccount.lastSyncSince(ctx));
		assertEquals(new Date(0), TorsatecAccount.lastSyncProducts(ctx));
		am.setUserData(a, "lastSynchedProducts", "12345");
		assertEquals(new Date(12345), TorsatecAccount.lastSyncProducts(ctx));
		am.setUserData(a, "lastSyncContacts", "" + (now - 48 * h));
		long since = TorsatecAccount.lastSyncSince(ctx);
		// The ages are 1 h, 5 h and 48 h, so the result is about 48 h. The 5,000 ms margin allows
		// for clock time passing since now was taken.
		assertTrue(since >= 48 * h && since < 48 * h + 5000);
		assertTrue(TorsatecAccount.isDataCurrent(ctx, true));
		assertNull(TorsatecAccount.getLockAt(ctx));
		am.setUserData(a, "lastSyncContacts", "" + (now - 73 * h));
		// At 73 h the data is stale, but passing false only reports it and sets no lock.
		assertFalse(TorsatecAccount.isDataCurrent(ctx, false));
		assertNull(TorsatecAccount.getLockAt(ctx));
		long before = System.currentTimeMillis();
		assertFalse(TorsatecAccount.isDataCurrent(ctx, true));
		// The lock is set to the current time plus one week, bounded by the clock readings taken
		// before and after the call.
		long lock = TorsatecAccount.getLockAt(ctx);
		assertTrue(lock >= before + week && lock <= System.currentTimeMillis() + week);
		// After the 5 ms pause, a newly computed lock would be later. Equality shows an existing
		// lock is kept and not moved forward.
		Thread.sleep(5);
		assertFalse(TorsatecAccount.isDataCurrent(ctx, true));
		assertEquals(lock, (long) TorsatecAccount.getLockAt(ctx));
		am.setUserData(a, "lastSyncContacts", "" + now);
		assertTrue(TorsatecAccount.isDataCurrent(ctx, true));
		assertNull(TorsatecAccount.getLockAt(ctx));
		am.setUserData(a, "lastSyncContacts", "x");
		// A non-numeric timestamp is not caught, so parsing it throws NumberFormatException out of
		// lastSyncSince.
		assertThrows(NumberFormatException.class, () -> TorsatecAccount.lastSyncSince(ctx));
	}
}
