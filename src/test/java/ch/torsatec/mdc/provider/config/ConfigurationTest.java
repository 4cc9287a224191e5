/*
 * Drives the Configuration content provider through the ContentResolver under Robolectric. The
 * tests check which URIs address rows by _id or by serverId, which row sets a query returns, how
 * deletes cascade to child rows and files, and which URIs and missing values are rejected. The
 * helpers build URIs and ContentValues and read one column or a row count, so each test is a run
 * of insert, query, update and delete calls with asserts on the results and on the last notified
 * URI.
 */
package ch.torsatec.mdc.provider.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;

import ch.torsatec.mdc.provider.config.Configuration.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import net.amacos.model.interface1.cci.ReportType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.NotifiedUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * A type is found by the serverId in its path, and config rows inserted under it get the
	 * type's _id. Updates and deletes notify the row's own URI, a config query under an unknown
	 * type throws SQLException, and deleting a type removes its config rows too.
	 */
	@Test
	public void contractTypeAndConfigByServerId() {
		Uri type = ins(ContractType.CONTENT_URI, ContractType.NAME, "LS", ContractType.SERVER_ID, "CT1");
		assertEquals("LS", get(u("contractType/CT1"), ContractType.NAME, null));
		assertEquals("CT1", get(type, ContractType.SERVER_ID, null));
		Uri config = ins(u("contractType/CT1/config"), ConfigContractType.CONFIG_TYPE, "sig");
		assertEquals(type.getLastPathSegment(), get(u("contractType/CT1/config/sig"), ConfigContractType.CONTRACTTYPE_ID, null));

		assertEquals(1, resolver.update(u("contractTypeConfig/" + config.getLastPathSegment()), cv(ConfigContractType.LABEL, "Sign"), null, null));
		assertEquals("Sign", get(config, ConfigContractType.LABEL, null));
		assertEquals(config, lastNotified());
		assertEquals(1, upd(type, ContractType.NAME, "LS2"));
		assertEquals(type, lastNotified());
		assertEquals(1, resolver.delete(config, null, null));
		assertEquals(config, lastNotified());
		assertThrows(SQLException.class, () -> resolver.query(u("contractType/nope/config"), null, null, null, null));

		ins(ConfigContractType.contentUri(type), ConfigContractType.CONFIG_TYPE, "x");
		assertEquals(1, resolver.delete(type, null, null));
		assertEquals(0, count(ConfigContractType.contentUri(type), null));
	}

	/**
	 * Order a has no serverId, so the provider gives it one starting with mdc: and copies it into
	 * LOCAL_ID; PARTNER__ID holds the text of partnerId's String.hashCode.
	 */
	@Test
	public void ordersViewsPartnersAndChildRows() {
		Uri orders = Order.CONTENT_URI;
		Uri a = ins(orders, Order.PARTNER_ID, "P1", Order.NAME, "Alpha");
		Uri b = ins(orders, Order.PARTNER_ID, "P1", Order.NAME, "Bravo", Order.SERVER_ID, "B");
		ins(orders, Order.PARTNER_ID, "P2", Order.SERVER_ID, "C");
		String aId = get(a, Order.SERVER_ID, null);
		assertTrue(aId.startsWith("mdc:"));
		assertEquals(aId, get(a, Order.LOCAL_ID, null));
		assertEquals("" + "P1".hashCode(), get(a, Order.PARTNER__ID, null));

		for (String s : new String[] { aId, "B" })
			assign("G1", s);
		String rs = ResourceAssignment.RESOURCE_SERVER_ID;
		ins(ResourceAssignment.contentUri(a), rs, "R1");
		ins(ResourceAssignment.contentUri(b), rs, "R1");
		ins(ResourceAssignment.contentUri(b), rs, "R2");
		// Group G1 covers orders a and b. Their three resource assignments still count as 2 rows,
		// and only b has both G1 and R2.
		assertEquals(2, count(orders, "groupServerId = ?", "G1"));
		assertEquals(2, count(orders, "resourceServerId IS NOT NULL"));
		assertEquals("B", get(orders, Order.SERVER_ID, "groupServerId = ? AND resourceServerId = ?", "G1", "R2"));

		// P1 hashes to 2529 and P2 to 2530, so sorting partners by _id puts P1 first. Its
		// ORDER_KEYS and ORDER_NAMES must contain both of its orders.
		try (Cursor p = resolver.query(Partner.CONTENT_URI, new String[] { Partner.ID, Partner.ORDER_KEYS, Partner.ORDER_NAMES }, null, null, "_id")) {
			assertEquals(2, p.getCount());
			p.moveToFirst();
			assertEquals("P1".hashCode(), p.getInt(0));
			assertTrue(p.getString(1).contains(aId) && p.getString(1).contains("B"));
			assertTrue(p.getString(2).contains("Alpha") && p.getString(2).contains("Bravo"));
		}

		ins(OrderPosition.contentUri(a), OrderPosition.SERVER_ID, "POS1");
		assertEquals(a.getLastPathSegment(), get(u("orderpos/POS1"), OrderPosition.ORDER_ID, null));
		ins(Media.contentUri(a), Media.NAME, "m");
		ins(OrderCoordinates.contentUri(a), OrderCoordinates.LATITUDE, "47.1");
		// Deleting order a must leave none of its position, media, coordinate or resource rows.
		assertEquals(1, resolver.delete(a, null, null));
		for (String sub : new String[] { "position", "media", "coordinate", "resource" })
			assertEquals(sub, 0, count(Uri.withAppendedPath(a, sub), null));
	}

	@Test
	public void businessAndMediaFiles() throws Exception {
		Uri business = ins(Business.CONTENT_URI, Business.SERVER_ID, "B1");
		// A business's logo path uses its serverId as the file name inside the app's
		// businessImages directory.
		assertEquals(new File(context.getDir("businessImages", 0), "B1").getAbsolutePath(), get(business, Business.LOGO_FILE_NAME, null));
		File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		// Media files go into the external pictures directory with an extension taken from the
		// MIME type: text/plain gives .txt and image/png gives .png. The bmedia URI opens that
		// same file, and deleting an order media row deletes its file.
		Uri bmedia = ins(Media.BUSINESS_MEDIA_URI, Media.MIME_TYPE, "text/plain");
		File file = new File(get(bmedia, Media.MEDIA_FILE_NAME, null));
		assertEquals(pictures, file.getParentFile());
		assertTrue(file.getName().endsWith(".txt"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("logo".getBytes());
		}
		try (InputStream in = resolver.openInputStream(bmedia)) {
			assertEquals("logo", new String(in.readAllBytes()));
		}

		Uri media = ins(Media.contentUri(u("order/7")), Media.MIME_TYPE, "image/png");
		file = new File(get(media, Media.MEDIA_FILE_NAME, null));
		assertEquals(pictures, file.getParentFile());
		assertTrue(file.getName().endsWith(".png") && file.createNewFile());
		assertEquals(1, resolver.delete(media, null, null));
		assertFalse(file.exists());
	}

	/**
	 * Each of the seven URIs addresses exactly one row, whether by serverId, by _id or as a
	 * single-row table, and a delete through it removes that row. Updates through serverId paths
	 * such as orderGroup/G1 must hit one row.
	 */
	@Test
	public void groupsResourcesKeywordsCoordinatesAndNumberSpecs() {
		Uri group = ins(OrderGroup.CONTENT_URI, OrderGroup.SERVER_ID, "G1");
		Uri assignment = assign("G1", null);
		Uri resource = ins(Resource.CONTENT_URI, Resource.SERVER_ID, "R1");
		Uri keywords = ins(Keywords.CONTENT_URI, Keywords.NAME, "k");
		Uri coordinate = ins(OrderCoordinates.contentUri(u("order/7")), OrderCoordinates.LATITUDE, "47.5");
		ins(BusinessCoordinates.CONTENT_URI, BusinessCoordinates.LATITUDE, "46.9");
		ins(NumberSpec.CONTENT_URI, NumberSpec.FORMAT, "000");
		assertEquals(1, upd(u("orderGroup/G1"), OrderGroup.NAME, "Tour"));
		assertEquals(1, upd(assignment, OrderGroupAssignment.SEQUENCE_NUMBER, "3"));
		assertEquals(1, upd(u("resource/R1"), Resource.NAME, "LKW"));
		assertEquals(1, upd(keywords, Keywords.KEYWORDLIST, "a,b"));
		assertEquals(1, upd(coordinate, OrderCoordinates.LONGITUDE, "8.5"));
		assertEquals("a,b", get(keywords, Keywords.KEYWORDLIST, null));
		Uri direct = u("orderCoordinate/" + coordinate.getLastPathSegment());
		assertEquals("8.5", get(direct, OrderCoordinates.LONGITUDE, null));
		Uri[] all = { group, assignment, resource, keywords, direct, BusinessCoordinates.CONTENT_URI, NumberSpec.CONTENT_URI };
		for (Uri uri : all) {
			assertEquals(1, count(uri, null));
			assertEquals(1, resolver.delete(uri, null, null));
			assertEquals(0, count(uri, null));
		}
	}

	/**
	 * The resolver reports the config directory type for both listed tables, while the provider
	 * itself, called directly, must throw IllegalArgumentException for bmedia and unknown paths.
	 */
	@Test
	public void getTypeOnlyForCodesUpToGroupAssignment() {
		String dir = "vnd.android.cursor.dir/vnd.torsatec.config";
		assertEquals(dir, resolver.getType(ContractType.CONTENT_URI));
		assertEquals(dir, resolver.getType(OrderGroupAssignment.CONTENT_URI));
		try (ContentProviderClient client = resolver.acquireContentProviderClient(Configuration.AUTHORITY)) {
			ContentProvider provider = client.getLocalContentProvider();
			assertThrows(IllegalArgumentException.class, () -> provider.getType(Media.BUSINESS_MEDIA_URI));
			assertThrows(IllegalArgumentException.class, () -> provider.getType(u("unknown")));
		}
	}

	/**
	 * hasTransportationReports becomes true only once a TRANSPORTATION_UNLOAD type exists, with
	 * REPORT_TYPE inserted as the ordinal's text. getResourceName falls back to ??? for an unknown
	 * serverId.
	 */
	@Test
	public void transportationReportsAndResourceName() {
		ins(ContractType.CONTENT_URI, ContractType.REPORT_TYPE, "" + ReportType.STANDARD.ordinal());
		assertFalse(Configuration.hasTransportationReports(context));
		ins(ContractType.CONTENT_URI, ContractType.REPORT_TYPE, "" + ReportType.TRANSPORTATION_UNLOAD.ordinal());
		assertTrue(Configuration.hasTransportationReports(context));
		ins(Resource.CONTENT_URI, Resource.SERVER_ID, "R1", Resource.NAME, "LKW");
		assertEquals("LKW", Configuration.getResourceName("R1", context));
		assertEquals("???", Configuration.getResourceName("R9", context));
	}

	/**
	 * Item URIs accept no insert, and the partner view accepts no insert, update or delete.
	 * NumberSpec accepts no update, and unknown paths fail to query. An order without partnerId
	 * and a business without serverId both throw NullPointerException.
	 */
	@Test
	public void rejectedUrisAndMissingValues() {
		Class<IllegalArgumentException> iae = IllegalArgumentException.class;
		assertThrows(iae, () -> ins(u("contractType/1")));
		assertThrows(iae, () -> ins(Partner.CONTENT_URI));
		assertThrows(iae, () -> resolver.update(Partner.CONTENT_URI, cv(), null, null));
		assertThrows(iae, () -> resolver.delete(Partner.CONTENT_URI, null, null));
		assertThrows(iae, () -> resolver.update(NumberSpec.CONTENT_URI, cv(), null, null));
		assertThrows(iae, () -> resolver.query(u("nothing"), null, null, null, null));
		assertThrows(NullPointerException.class, () -> ins(Order.CONTENT_URI, Order.NAME, "no partner"));
		assertThrows(NullPointerException.class, () -> ins(Business.CONTENT_URI, Business.NAME, "no serverId"));
		assertThrows(SQLException.class, () -> ins(u("contractType/nope/config")));
	}

	/**
	 * A quote in a serverId segment is matched literally, while an all-digit segment such as 123
	 * is read as _id and finds no row. A non-numeric order segment in a child path throws
	 * NumberFormatException.
	 */
	@Test
	public void pathSegmentsAreIdsOrEscapedServerIdsAndConfigRules() {
		Uri type = ins(ContractType.CONTENT_URI, ContractType.SERVER_ID, "a'b");
		ins(ContractType.CONTENT_URI, ContractType.SERVER_ID, "123");
		assertEquals(1, count(u("contractType/a'b"), null));
		assertEquals(0, count(u("contractType/123"), null));
		assertThrows(NumberFormatException.class, () -> count(u("order/B/position"), null));

		// Both rows land under this type despite the CONTRACTTYPE_ID of 99 supplied, and duplicate
		// config types are kept. An item update ignores the selection 0, which as SQL would match
		// nothing, and deleting by config type removes both duplicates.
		Uri config = ins(ConfigContractType.contentUri(type), ConfigContractType.CONFIG_TYPE, "sig", ConfigContractType.CONTRACTTYPE_ID, "99");
		ins(ConfigContractType.contentUri(type), ConfigContractType.CONFIG_TYPE, "sig");
		assertEquals(2, count(u("contractType/a'b/config/sig"), null));
		assertEquals(1, resolver.update(u("contractTypeConfig/" + config.getLastPathSegment()), cv(ConfigContractType.LABEL, "l"), "0", null));
		assertEquals(2, resolver.delete(u("contractType/a'b/config/sig"), null, null));
	}

	/**
	 * An order inserted with a serverId gets no LOCAL_ID and is found at order/S. A plain query
	 * counts 2 orders and the selection naming groupId counts 1. Projecting groupServerId gives 2
	 * rows, while GroupServerId, differing only in case, gives 1.
	 */
	@Test
	public void orderIdsViewChoiceAndGrouping() {
		Uri order = ins(Order.CONTENT_URI, Order.PARTNER_ID, "P", Order.SERVER_ID, "S");
		assertNull(get(order, Order.LOCAL_ID, null));
		assertEquals(order.getLastPathSegment(), get(u("order/S"), Order.ID, null));
		for (String g : new String[] { "G1", "G2" })
			assign(g, "S");
		ins(Order.CONTENT_URI, Order.PARTNER_ID, "P", Order.SERVER_ID, "T");
		assertEquals(2, count(Order.CONTENT_URI, null));
		assertEquals(1, count(Order.CONTENT_URI, "name IS NOT 'groupId'"));
		for (String column : new String[] { "groupServerId", "GroupServerId" }) {
			try (Cursor c = resolver.query(Order.CONTENT_URI, new String[] { column }, null, null, null)) {
				assertEquals(column, column.startsWith("g") ? 2 : 1, c.getCount());
			}
		}
	}

	/**
	 * Builds a content URI under the provider's authority from a relative path such as order/7.
	 */
	private static Uri u(String path) {
		return Uri.parse("content://" + Configuration.AUTHORITY + "/" + path);
	}

	/**
	 * Takes alternating column names and values; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static ContentValues cv(String... kv) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			values.put(kv[i], kv[i + 1]);
		return values;
	}

	private Uri ins(Uri uri, String... kv) {
		return resolver.insert(uri, cv(kv));
	}

	private int upd(Uri uri, String... kv) {
		return resolver.update(uri, cv(kv), null, null);
	}

	private Uri assign(String group, String order) {
		return ins(OrderGroupAssignment.CONTENT_URI, OrderGroupAssignment.GROUP_SERVER_ID, group, OrderGroupAssignment.ORDER_SERVER_ID, order);
	}

	/**
	 * Returns the column of the first matching row, or null when no row matches.
	 */
	private String get(Uri uri, String column, String selection, String... args) {
		try (Cursor c = resolver.query(uri, new String[] { column }, selection, args, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private int count(Uri uri, String selection, String... args) {
		try (Cursor c = resolver.query(uri, new String[] { "_id" }, selection, args, null)) {
			return c.getCount();
		}
	}

	/**
	 * Reads the URI of the latest change notification recorded by Robolectric's resolver shadow;
	 * it throws IndexOutOfBoundsException when nothing has been notified yet.
	 */
	private Uri lastNotified() {
		List<NotifiedUri> uris = shadowOf(resolver).getNotifiedUris();
		return uris.get(uris.size() - 1).uri;
	}
}
