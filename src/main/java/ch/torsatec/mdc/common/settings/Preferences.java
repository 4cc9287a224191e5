/*
 * Stages setting changes on a chained Editor over the default shared preferences; nothing is
 * stored until apply is called on that same Editor, and each getEditor call starts a separate
 * edit.
 */
package ch.torsatec.mdc.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * The app's settings in the default shared preferences. A null value removes the key.
 */
public final class Preferences {
	private static final String FIREBASE_INSTANCE_TOKEN = "firebaseInstanceToken";
	private static final String REPORTER_ID = "reporterId";
	private static final String RESOURCE_ID = "resourceId";
	private static final String HIDDEN_REPORTTYPES = "hiddenReporttypes";

	private Preferences() {}

	public static Editor getEditor(Context context) {
		return new Editor(PreferenceManager.getDefaultSharedPreferences(context).edit());
	}

	public static final class Editor {
		private final SharedPreferences.Editor editor;

		private Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		public Editor setFirebaseInstanceToken(String token) {
			return put(FIREBASE_INSTANCE_TOKEN, token);
		}

		public Editor setReporterId(String reporterId) {
			return put(REPORTER_ID, reporterId);
		}

		public Editor setResourceId(String resourceId) {
			return put(RESOURCE_ID, resourceId);
		}

		public Editor setHiddenReporttypes(Set<String> reportTypes) {
			// SharedPreferences treats a null set like remove, so a null here also clears the key,
			// just as put does for the string settings.
			editor.putStringSet(HIDDEN_REPORTTYPES, reportTypes);
			return this;
		}

		public void apply() {
			// apply updates the in-memory preferences at once and writes them to disk in the
			// background, without reporting failure to the caller.
			editor.apply();
		}

		/**
		 * Backs the three string setters; returning this lets calls chain, for example
		 * getEditor(c).setReporterId(a).setResourceId(b).apply().
		 */
		private Editor put(String key, String value) {
			if (value == null) editor.remove(key);
			else editor.putString(key, value);
			return this;
		}
	}
}
