/*
 * Reads one contract's type serverId and state, finds the matching contract type in the
 * Configuration provider, and joins that type's config entries with the values stored on the
 * contract. Each call runs its queries in a fixed order: first the contract row, then the type by
 * serverId, then the contract's values and the type's config. The results come back as plain
 * immutable holders, with ConfigValues in the type's priority order.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;

import java.util.HashMap;
import java.util.Map;

import net.amacos.base.codes.ConfigEditor;
import net.amacos.base.codes.Need;
import net.amacos.model.interface1.cci.ReportType;

/**
 * Loads a contract with its type and config from the Contracts and Configuration providers.
 */
public class LoadContractTask {

	/**
	 * Returns a ContractData even when nothing is found: with no contract row the state and type
	 * id stay null, and with no matching type the contract type is null and the config list is
	 * empty.
	 */
	public static ContractData getContractData(Uri contractUri, Context context) {
		String contractTypeId = null;
		Contracts.Contract.ContractState state = null;
		try (Cursor c = context.getContentResolver().query(contractUri,
				new String[] { Contracts.Contract.CONTRACT_TYPE, Contracts.Contract.STATE }, null, null, null)) {
			if (c.moveToNext()) {
				contractTypeId = c.getString(0);
				// STATE holds a ContractState constant name, and valueOf throws
				// IllegalArgumentException on any other text, so a NULL column is checked first.
				state = c.isNull(1) ? null : Contracts.Contract.ContractState.valueOf(c.getString(1));
			}
		}

		// The contract names its type by serverId; a numeric serverId would be taken as _id in the
		// path, so the type is looked up by selection.
		ContractTypeData contractType = null;
		// Starts empty so callers such as StandardValidation can still iterate it when no contract
		// type matches.
		ConfigValues configValues = new ConfigValues();
		try (Cursor c = context.getContentResolver().query(Configuration.ContractType.CONTENT_URI,
				new String[] { Configuration.ContractType.ID, Configuration.ContractType.REPORT_TYPE },
				Configuration.ContractType.SERVER_ID + " = ?", new String[] { String.valueOf(contractTypeId) }, null)) {
			if (c.moveToNext()) {
				// REPORT_TYPE is read as an index into ReportType.values(): 0 yields the first
				// constant, and an index outside the array throws ArrayIndexOutOfBoundsException.
				contractType = new ContractTypeData(ReportType.values()[c.getInt(1)]);
				Uri typeUri = ContentUris.withAppendedId(Configuration.ContractType.CONTENT_URI, c.getLong(0));
				configValues = loadConfigValues(Configuration.ConfigContractType.contentUri(typeUri), contractUri, context);
			}
		}
		return new ContractData(contractUri, state, contractType, configValues);
	}

	/**
	 * Collects the contract's stored values keyed by config type, then walks the type's config
	 * rows sorted by PRIORITY and attaches the matching value to each. Values whose config type
	 * the contract type does not list are dropped, and a config type stored twice keeps the last
	 * row read, since HashMap.put replaces.
	 */
	private static ConfigValues loadConfigValues(Uri configUri, Uri contractUri, Context context) {
		Map<String, String> values = new HashMap<>();
		try (Cursor c = context.getContentResolver().query(Contracts.Value.contentUri(contractUri),
				new String[] { Contracts.Value.CONFIG_TYPE, Contracts.Value.VALUE }, null, null, null)) {
			while (c.moveToNext()) values.put(c.getString(0), c.getString(1));
		}
		ConfigValues configValues = new ConfigValues();
		try (Cursor c = context.getContentResolver().query(configUri,
				new String[] { Configuration.ConfigContractType.CONFIG_TYPE, Configuration.ConfigContractType.LABEL,
						Configuration.ConfigContractType.CONFIG_EDITOR, Configuration.ConfigContractType.NEED },
				null, null, Configuration.ConfigContractType.PRIORITY)) {
			while (c.moveToNext()) {
				// Editor and need are constant names parsed only when present; a config entry with
				// no stored value gets null.
				configValues.add(new ConfigData(c.getString(0), c.getString(1),
						c.isNull(2) ? null : ConfigEditor.valueOf(c.getString(2)),
						c.isNull(3) ? null : Need.valueOf(c.getString(3)), values.get(c.getString(0))));
			}
		}
		return configValues;
	}

	public static class ContractData {
		private final Uri contractUri;
		private final Contracts.Contract.ContractState contractState;
		private final ContractTypeData contractType;
		private final ConfigValues configValues;

		ContractData(Uri contractUri, Contracts.Contract.ContractState contractState, ContractTypeData contractType, ConfigValues configValues) {
			this.contractUri = contractUri;
			this.contractState = contractState;
			this.contractType = contractType;
			this.configValues = configValues;
		}

		public Uri getContractUri() {
			return contractUri;
		}

		public Contracts.Contract.ContractState getContractState() {
			return contractState;
		}

		/** Null when the Configuration provider has no contract type with the contract's serverId. */
		public ContractTypeData getContractType() {
			return contractType;
		}

		public ConfigValues getConfigValues() {
			return configValues;
		}
	}

	public static class ContractTypeData {
		private final ReportType reportType;

		ContractTypeData(ReportType reportType) {
			this.reportType = reportType;
		}

		public ReportType getReportType() {
			return reportType;
		}
	}
}
