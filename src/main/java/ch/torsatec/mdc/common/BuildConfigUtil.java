package ch.torsatec.mdc.common;

import android.content.Context;

public final class BuildConfigUtil {
	private BuildConfigUtil() {}

	/**
	 * Reads a static field of the BuildConfig class in the context's package. Returns null when
	 * the class or the field does not exist.
	 */
	public static Object getBuildConfigValue(Context context, String fieldName) {
		try {
			return Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
