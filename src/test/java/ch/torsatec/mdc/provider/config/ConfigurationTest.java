package ch.torsatec.mdc.provider.config;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void contractTypeAndConfigByServerId() {
		ContentValues type = new ContentValues();
		type.put(Configuration.ContractType.NAME, "Lieferschein");
		type.put(Configuration.ContractType.SERVER_ID, "CT1");
		Uri typeUri = resolver.insert(Configuration.ContractType.CONTENT_URI, type);
		ContentValues config = new ContentValues();
		config.put(Configuration.ConfigContractType.CONFIG_TYPE, "sig");
		resolver.insert(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, "CT1/config"), config);

		try (Cursor c = resolver.query(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, "CT1/config/sig"),
				new String[] { Configuration.ConfigContractType.CONTRACTTYPE_ID }, null, null, null)) {
			c.moveToNext();
			assertEquals(Long.parseLong(typeUri.getLastPathSegment()), c.getLong(0));
		}
	}
}
