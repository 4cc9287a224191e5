/*
 * Robolectric tests for ContractCloser.closeContract, which finds a contract by server id and
 * either closes it with its positions or leaves it open and writes the reason into its comment.
 * The helpers insert contract types with a report type, per-type config rows, contracts, positions
 * and values through the content provider, and read back a single column. Validation covers the
 * report type, signature config and flag, position quantities against their minimum and maximum,
 * and required config values. The first test shows that every call requests a manual, no-retry
 * contracts sync, even when nothing is changed.
 */
package ch.torsatec.mdc.reporting.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.R;

import net.amacos.base.codes.ConfigEditor;
import net.amacos.base.codes.Need;
import net.amacos.model.interface1.cci.ReportType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ContractCloserTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = ctx.getContentResolver();
	/**
	 * setUp registers this account so the sync requests made by closeContract have an account to
	 * be recorded against.
	 */
	private final Account account = new Account("a", "ch.torsatec.account.test");

	@Before
	public void setUp() {
		AccountManager.get(ctx).addAccountExplicitly(account, "t", null);
	}

	private void type(String serverId, ReportType reportType) {
		ContentValues v = new ContentValues();
		v.put(Configuration.ContractType.SERVER_ID, serverId);
		// The report type is stored as the enum's ordinal and not its name.
		v.put(Configuration.ContractType.REPORT_TYPE, reportType.ordinal());
		resolver.insert(Configuration.ContractType.CONTENT_URI, v);
	}

	/**
	 * Config rows are inserted under the type's "<typeId>/config" sub-URI. The label "L-" +
	 * configType lets the required-value message be checked.
	 */
	private void config(String typeId, String configType, ConfigEditor editor, Need need) {
		ContentValues v = new ContentValues();
		v.put(Configuration.ConfigContractType.CONFIG_TYPE, configType);
		v.put(Configuration.ConfigContractType.LABEL, "L-" + configType);
		v.put(Configuration.ConfigContractType.CONFIG_EDITOR, editor.name());
		v.put(Configuration.ConfigContractType.NEED, need.name());
		v.put(Configuration.ConfigContractType.PRIORITY, 1);
		resolver.insert(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, typeId + "/config"), v);
	}

	private Uri contract(String serverId, String type, String state, String comment, int signatureRequired) {
		ContentValues v = new ContentValues();
		v.put(Contracts.Contract.SERVER_ID, serverId);
		v.put(Contracts.Contract.CONTRACT_TYPE, type);
		v.put(Contracts.Contract.STATE, state);
		v.put(Contracts.Contract.COMMENT, comment);
		v.put(Contracts.Contract.SIGNATURE_REQUIRED, signatureRequired);
		return resolver.insert(Contracts.Contract.CONTENT_URI, v);
	}

	/**
	 * A null Double is stored as NULL. Every position starts in state OPEN.
	 */
	private Uri position(Uri contract, String name, Double qty, Double min, Double max) {
		ContentValues v = new ContentValues();
		v.put(Contracts.Position.PRODUCT_NAME, name);
		v.put(Contracts.Position.QUANTITY, qty);
		v.put(Contracts.Position.MIN_QUANTITY, min);
		v.put(Contracts.Position.MAX_QUANTITY, max);
		v.put(Contracts.Position.STATE, "OPEN");
		return resolver.insert(Contracts.Position.contentUri(contract), v);
	}

	/**
	 * Fails if the row is missing. Returns the column as a string, or null for a NULL value.
	 */
	private String get(Uri uri, String column) {
		try (Cursor c = resolver.query(uri, new String[] { column }, null, null, null)) {
			assertTrue(c.moveToNext());
			return c.getString(0);
		}
	}

	private String msg(int id) {
		return ctx.getString(id);
	}

	@Test
	public void missingUntypedOrFinishedContractsStayUnchangedButSync() {
		type("T", ReportType.STANDARD);
		ContractCloser.closeContract("none", ctx);
		String[][] cases = { { "c1", "UNKNOWN", "OPEN" }, { "c2", "T", "CLOSED" }, { "c3", "T", "CANCELED" }, { "c4", "T", "LOCKED" } };
		for (String[] c : cases) {
			Uri uri = contract(c[0], c[1], c[2], "old", 0);
			Uri pos = position(uri, "P", null, null, null);
			ContractCloser.closeContract(c[0], ctx);
			assertEquals("old", get(uri, "comment"));
			assertEquals(c[2], get(uri, "state"));
			assertNull(get(pos, "quantity"));
			assertEquals("OPEN", get(pos, "state"));
		}
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, Contracts.AUTHORITY);
		assertEquals(5, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
		assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY));
	}

	@Test
	public void nonStandardTypePutsMessageAboveComment() {
		// A report type other than STANDARD blocks closing. The message is placed before the old
		// comment, separated by a newline.
		type("T", ReportType.TRANSPORTATION_LOAD);
		Uri uri = contract("c", "T", "OPEN", "old", 0);
		ContractCloser.closeContract("c", ctx);
		assertEquals(msg(R.string.closer_invalid_contracttype) + "\nold", get(uri, "comment"));
		assertEquals("OPEN", get(uri, "state"));
	}

	@Test
	public void requiredOrFlaggedSignatureBlocksClosing() {
		type("REQ", ReportType.STANDARD);
		config("REQ", "sig", ConfigEditor.SIGNATURE_IMG, Need.REQUIRED);
		type("OPT", ReportType.STANDARD);
		config("OPT", "sig", ConfigEditor.SIGNATURE_IMG, Need.OPTIONAL);
		Uri required = contract("c1", "REQ", "OPEN", null, 0);
		Uri flagged = contract("c2", "OPT", "OPEN", null, 1);
		Uri pos = position(flagged, "P", 1.0, null, null);
		ContractCloser.closeContract("c1", ctx);
		ContractCloser.closeContract("c2", ctx);
		for (Uri uri : new Uri[] { required, flagged }) {
			assertEquals(msg(R.string.closer_signature_required), get(uri, "comment"));
			assertEquals("OPEN", get(uri, "state"));
		}
		assertEquals("OPEN", get(pos, "state"));
	}

	@Test
	public void optionalSignatureWithoutFlagCloses() {
		type("OPT", ReportType.STANDARD);
		config("OPT", "sig", ConfigEditor.SIGNATURE_IMG, Need.OPTIONAL);
		Uri uri = contract("c", "OPT", "OPEN", null, 0);
		ContractCloser.closeContract("c", ctx);
		assertNull(get(uri, "comment"));
		assertEquals("CLOSED", get(uri, "state"));
	}

	@Test
	public void invalidPositionsAreAllReportedAndLeftOpen() {
		type("T", ReportType.STANDARD);
		Uri uri = contract("c", "T", "OPEN", null, 0);
		Uri empty = position(uri, "A", null, 1.0, null);
		Uri negative = position(uri, "B", -1.0, null, null);
		Uri above = position(uri, "C", 5.0, null, 3.0);
		Uri valid = position(uri, "D", 2.0, 1.0, 3.0);
		ContractCloser.closeContract("c", ctx);
		assertEquals(msg(R.string.closer_validation_failure) + "\nA:" + msg(R.string.validation_quantity_below_min) + "\nB:"
				+ msg(R.string.validation_quantity_negative) + "\nC:" + msg(R.string.validation_quantity_above_max) + "\n",
				get(uri, "comment"));
		// The missing quantity was written back as 0.0 before the check.
		assertEquals(0.0, Double.parseDouble(get(empty, "quantity")), 0);
		for (Uri pos : new Uri[] { empty, negative, above, valid }) {
			assertEquals("OPEN", get(pos, "state"));
		}
		assertEquals("OPEN", get(uri, "state"));
	}

	@Test
	public void missingRequiredValueKeepsContractOpenAfterClosingPositions() {
		type("T", ReportType.STANDARD);
		config("T", "name", ConfigEditor.TEXT, Need.REQUIRED);
		Uri uri = contract("c", "T", "OPEN", null, 0);
		Uri pos = position(uri, "P", 1.0, null, null);
		ContractCloser.closeContract("c", ctx);
		assertEquals(msg(R.string.closer_validation_failure) + "\n" + ctx.getString(R.string.validation_required_values, "L-name"),
				get(uri, "comment"));
		assertEquals("OPEN", get(uri, "state"));
		assertEquals("CLOSED", get(pos, "state"));
	}

	@Test
	public void validContractAndPositionsAreClosed() {
		type("T", ReportType.STANDARD);
		config("T", "name", ConfigEditor.TEXT, Need.REQUIRED);
		Uri uri = contract("c", "T", "OPEN", null, 0);
		ContentValues value = new ContentValues();
		value.put(Contracts.Value.CONFIG_TYPE, "name");
		value.put(Contracts.Value.VALUE, "Muster");
		resolver.insert(Contracts.Value.contentUri(uri), value);
		Uri empty = position(uri, "A", null, null, null);
		Uri filled = position(uri, "B", 2.0, 1.0, 3.0);
		ContractCloser.closeContract("c", ctx);
		assertEquals(0.0, Double.parseDouble(get(empty, "quantity")), 0);
		assertEquals("CLOSED", get(empty, "state"));
		assertEquals("CLOSED", get(filled, "state"));
		assertEquals("CLOSED", get(uri, "state"));
		assertNull(get(uri, "comment"));
	}
}
