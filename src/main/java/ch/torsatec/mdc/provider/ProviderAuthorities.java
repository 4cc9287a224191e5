/*
 * Builds content URIs for the app's providers from an authority and a collection path.
 */
package ch.torsatec.mdc.provider;

import android.net.Uri;

public final class ProviderAuthorities {
	private ProviderAuthorities() {}

	/** content://authority/path */
	public static Uri contentUri(String authority, String path) {
		return Uri.parse("content://" + authority + "/" + path);
	}
}
