/*
 * Collects the labels of REQUIRED config entries whose value is null or empty and reports them in
 * one message.
 */
package ch.torsatec.mdc.reporting.contract;

import android.content.Context;

import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.reporting.R;

import java.util.ArrayList;
import java.util.List;

import net.amacos.base.codes.Need;

/**
 * Checks a standard report: every config entry whose need is REQUIRED must have a value.
 */
public class StandardValidation {

	public static ValidationResult validateContract(LoadContractTask.ContractData contract, Context context) {
		List<String> missing = new ArrayList<>();
		for (ConfigData data : contract.getConfigValues()) {
			if (data.getNeed() == Need.REQUIRED && (data.getValue() == null || data.getValue().isEmpty())) {
				missing.add(data.getLabel());
			}
		}
		// Valid results carry an empty message. Otherwise the labels are joined in config order
		// inside the resource text, so Sign and Note become Sign, Note.
		if (missing.isEmpty()) return new ValidationResult(true, "");
		return new ValidationResult(false, context.getString(R.string.validation_required_values, String.join(", ", missing)));
	}
}
