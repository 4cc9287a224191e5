package ch.torsatec.mdc.provider.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import ch.torsatec.mdc.common.util.AcoLog;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the downloaded media files in the external pictures folder in line with the download
 * tables. Operations that remove rows and files, and the orphan check, run one at a time under
 * one lock.
 */
public final class MediaMaintenance {
	private static final String TAG = "MediaMaintenance";
	private static final String PREFS = "mediaMaintenance";
	private static final String LAST_REPORT = "lastReport";
	private static final ReentrantLock LOCK = new ReentrantLock();

	private MediaMaintenance() {}

	/** Held while rows and their files are removed; close releases the lock. */
	public static final class Scope implements AutoCloseable {
		private Scope() {
			LOCK.lock();
		}

		@Override
		public void close() {
			LOCK.unlock();
		}
	}

	public static Scope exclusiveOperation() {
		return new Scope();
	}

	/** Deletes the given files; missing ones are skipped. */
	public static void deleteFiles(Context context, List<String> paths) {
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) AcoLog.w(TAG, "could not delete " + path);
		}
	}

	/**
	 * Counts the files in the media folder that no download row names, deletes them when cleanup
	 * is set, and stores a one-line report for getLastReport.
	 */
	public static void run(Context context, boolean cleanup) {
		try (Scope ignored = exclusiveOperation()) {
			Set<String> known = new HashSet<>();
			collect(new ch.torsatec.mdc.provider.config.DbHelper(context), known, "media", "businessMedia");
			collect(new ch.torsatec.mdc.provider.products.DbHelper(context), known, "media");
			collect(new ch.torsatec.mdc.provider.contacts.DbHelper(context), known, "media");

			int count = 0;
			long bytes = 0;
			File[] files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
			for (File file : files != null ? files : new File[0]) {
				if (!file.isFile() || known.contains(file.getAbsolutePath())) continue;
				count++;
				bytes += file.length();
				if (cleanup) file.delete();
			}
			String report = "orphaned files: " + count + ", bytes: " + bytes + ", " + (cleanup ? "deleted" : "kept")
					+ ", at " + new java.util.Date();
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LAST_REPORT, report).apply();
		}
	}

	/** The report of the last run, or null before the first one. */
	public static String getLastReport(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LAST_REPORT, null);
	}

	private static void collect(SQLiteOpenHelper helper, Set<String> known, String... tables) {
		try (SQLiteOpenHelper h = helper) {
			for (String table : tables) {
				try (Cursor c = h.getReadableDatabase().query(table, new String[] { "_data" }, "_data IS NOT NULL", null, null, null, null)) {
					while (c.moveToNext()) known.add(c.getString(0));
				}
			}
		}
	}
}
