package ch.torsatec.mdc.provider.sync.rest;

import android.net.Uri;

/**
 * The backend's origin (scheme, host, port and an optional base path), from the build settings.
 */
public final class LocalBackendOrigin {
	private final Uri origin;

	private LocalBackendOrigin(Uri origin) {
		this.origin = origin;
	}

	public static LocalBackendOrigin from(String origin) {
		return new LocalBackendOrigin(Uri.parse(origin));
	}

	/** A fresh builder holding the origin's scheme, authority and path. */
	public Uri.Builder uriBuilder() {
		return new Uri.Builder().scheme(origin.getScheme()).encodedAuthority(origin.getEncodedAuthority())
				.encodedPath(origin.getEncodedPath());
	}
}
