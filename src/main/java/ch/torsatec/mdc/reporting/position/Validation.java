package ch.torsatec.mdc.reporting.position;

import android.content.Context;

import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.reporting.R;

/**
 * Checks a position's quantity: it may not be below 0, nor outside the position's minimum and
 * maximum where these are set. A missing quantity is not checked.
 */
public class Validation {

	public static class Result {
		public final boolean isValid;
		/** prefix, the reason and a line break; empty when valid. */
		public final String message;

		Result(boolean isValid, String message) {
			this.isValid = isValid;
			this.message = message;
		}
	}

	public static Result validate(String prefix, LoadPositionTask.PositionData position, LoadContractTask.ContractData contract, Context context) {
		Double quantity = position.getQuantity();
		int reason = 0;
		if (quantity != null) {
			if (quantity < 0) reason = R.string.validation_quantity_negative;
			else if (position.getMinQuantity() != null && quantity < position.getMinQuantity()) reason = R.string.validation_quantity_below_min;
			else if (position.getMaxQuantity() != null && quantity > position.getMaxQuantity()) reason = R.string.validation_quantity_above_max;
		}
		if (reason == 0) return new Result(true, "");
		return new Result(false, prefix + context.getString(reason) + "\n");
	}
}
