/*
 * Closes a contract on the device when given its server id. It finds the local contract row,
 * rejects contracts that are in a final or locked state or are not standard reports, and checks
 * whether a signature is still needed. Positions with no quantity get a zero, and then every
 * position is validated. If all pass, the open positions are closed, the whole contract is
 * validated, and the contract is closed through provider calls. Failures are written into the
 * contract's comment field. Every path through the finally block requests a contract sync.
 */
package ch.torsatec.mdc.reporting.contract;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import ch.torsatec.mdc.common.util.AcoLog;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.position.Validation;

import java.util.ArrayList;
import java.util.List;

import net.amacos.base.codes.ConfigEditor;
import net.amacos.base.codes.Need;
import net.amacos.model.interface1.cci.ReportType;

public class ContractCloser {

	private static final String TAG = "ContractCloser";

	/**
	 * Only the first row whose serverId matches is processed, because each branch inside the loop
	 * returns. If no row matches, a warning is logged. The finally block then closes the cursor
	 * and requests a manual, non-retrying sync for the first account of the app's account type,
	 * after either an early return or normal completion.
	 */
	public static void closeContract(String contractServerId, Context context) {

		Cursor idCursor = null;
		try {

			idCursor = context.getContentResolver().query(Contracts.Contract.CONTENT_URI,
					new String[] {
						BaseColumns._ID
					},
					"serverId = ?", new String[] {
							contractServerId
					}, null);

			while (idCursor.moveToNext()) {
				Uri uri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, idCursor.getLong(0));

				LoadContractTask.ContractData contractData = LoadContractTask.getContractData(uri, context);

				// A missing contract type or a CLOSED, CANCELED or LOCKED state only logs a
				// warning; no comment is written to the contract.
				if (contractData.getContractType() == null || contractData.getContractState() == Contracts.Contract.ContractState.CLOSED
						|| contractData.getContractState() == Contracts.Contract.ContractState.CANCELED
						|| contractData.getContractState() == Contracts.Contract.ContractState.LOCKED) {

					AcoLog.w(TAG, "invalid contractState");
					return;
				}

				if (contractData.getContractType().getReportType() != ReportType.STANDARD) {
					addMessageToContract(uri, context, context.getResources().getString(R.string.closer_invalid_contracttype));

					return;
				}

				ConfigData signatureEditor = contractData.getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_IMG);

				boolean signatureRequired;

				// Signature rule: with no signature editor in the config, no signature is needed.
				// An editor whose need is REQUIRED always needs one. For any other need level, the
				// provider's checkSignatureRequired call decides.
				if (signatureEditor != null) {

					if (signatureEditor.getNeed() == Need.REQUIRED) {
						signatureRequired = true;
					} else {

						Bundle arg = new Bundle();
						arg.putParcelable("uri", uri);
						Bundle result = context.getContentResolver().call(uri, "checkSignatureRequired", null, arg);
						signatureRequired = result.getBoolean("needsSignature");
					}
				} else {
					signatureRequired = false;
				}

				if (signatureRequired) {
					addMessageToContract(uri, context, context.getResources().getString(R.string.closer_signature_required));

					return;
				}

				LoadPositionTask.PositionData[] positions = LoadPositionTask.getPositions(contractData.getContractUri(),
						context);

				// Positions with a null quantity are set to 0.0 so they can pass validation. The
				// list is then loaded again, so the validation below sees the stored values rather
				// than the stale objects.
				boolean openedPositions = false;
				for (LoadPositionTask.PositionData pos : positions) {
					if (pos.getQuantity() == null) {
						ContentValues qtyValues = new ContentValues();
						qtyValues.put("quantity", 0.0);
						context.getContentResolver().update(pos.getPositionUri(), qtyValues, null, null);
						openedPositions = true;
					}
				}

				if (openedPositions) {
					positions = LoadPositionTask.getPositions(contractData.getContractUri(),
							context);
				}

				StringBuilder sb = new StringBuilder();

				List<Uri> openPositions = new ArrayList<>();
				// Every position is validated, so the message collects the failures of all invalid
				// positions, each prefixed with its product name. Valid positions still in state
				// OPEN are gathered to be closed, but only if no position failed.
				boolean valid = true;
				for (LoadPositionTask.PositionData pos : positions) {

					Validation.Result res = Validation.validate(pos.getProduct().getName() + ":", pos, contractData, context);

					if (!res.isValid) {
						valid = false;
						sb.append(res.message);

					} else if (pos.getPositionState() == Contracts.Position.PositionState.OPEN) {
						openPositions.add(pos.getPositionUri());
					}
				}

				if (!valid) {
					addMessageToContract(uri, context,
							context.getResources().getString(R.string.closer_validation_failure) + "\n" + sb.toString());
				} else {
					ContentValues stateValues = new ContentValues();

					// Open positions are closed before the contract-level validation runs. If that
					// validation then fails, the method returns with those positions already
					// closed and the contract still unclosed.
					for (Uri positionUri : openPositions) {
						Bundle arg = new Bundle();
						arg.putParcelable("uri", positionUri);
						context.getContentResolver().call(positionUri, "close", null, arg);
					}

					ValidationResult contractValid = StandardValidation.validateContract(contractData, context);
					if (!contractValid.isValid()) {
						addMessageToContract(uri, context, context.getResources().getString(R.string.closer_validation_failure) + "\n"
								+ contractValid.getMessage());

						return;
					}

					Bundle arg = new Bundle();
					arg.putParcelable("uri", contractData.getContractUri());
					context.getContentResolver().call(contractData.getContractUri(), "close", null, arg);
				}

				return;
			}

			AcoLog.w(TAG, "no contract " + contractServerId);
		} finally {
			try {
				idCursor.close();
			} catch (Exception ex) {
			}

			final Account acc = AccountManager.get(context).getAccountsByType(TorsatecAccount.ACCOUNT_TYPE)[0];
			final Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
			ContentResolver.requestSync(acc, "ch.torsatec.content.contract.test", extras);
		}
	}

	/**
	 * Puts the new message in front of any existing comment, separated by a newline. For example,
	 * an existing comment "A" and a message "B" are stored as "B\nA". A null comment is replaced
	 * by the message alone.
	 */
	private static void addMessageToContract(Uri contractUri, Context context, String message) {
		Cursor commentCursor = null;
		try {
			commentCursor = context.getContentResolver().query(contractUri,
					new String[] {
						"comment"
					}, null, null, null);

			commentCursor.moveToNext();

			if (!commentCursor.isNull(0)) {
				message = message + '\n' + commentCursor.getString(0);
			}

		} finally {
			try {
				commentCursor.close();
			} catch (Exception ex) {
			}
		}

		ContentValues commentValues = new ContentValues();
		commentValues.put("comment", message);
		context.getContentResolver().update(contractUri, commentValues, null, null);
	}
}
