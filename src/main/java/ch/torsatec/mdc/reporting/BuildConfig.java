package ch.torsatec.mdc.reporting;

/**
 * Build settings, written by hand where Gradle would generate them. BuildConfigUtil reads them by
 * name. The origin points at the backend stand-in on this machine (see README).
 */
public final class BuildConfig {
	public static final String AMACOS_ORIGIN = "http://localhost:8080";
	/** Sync periods in seconds. */
	public static final long SYNC_CONFIG_PERIOD = 3600L;
	public static final long SYNC_CONTACTS_PERIOD = 6L * 3600;
	public static final long SYNC_PRODUCTS_PERIOD = 6L * 3600;
	public static final long SYNC_CONTRACTS_PERIOD = 3600L;

	private BuildConfig() {}
}
