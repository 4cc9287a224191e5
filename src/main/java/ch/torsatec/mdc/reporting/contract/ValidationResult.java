/*
 * Immutable pair of a validity flag and a message; StandardValidation leaves the message empty
 * when valid.
 */
package ch.torsatec.mdc.reporting.contract;

public class ValidationResult {
	private final boolean valid;
	private final String message;

	public ValidationResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}
}
