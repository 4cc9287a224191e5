/*
 * Reads every position row of one contract, ordered by _id, into an array of PositionData, each
 * with its own item URI, product name, optional quantities and state.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.torsatec.mdc.provider.contracts.Contracts;

/** Loads the positions of a contract from the Contracts provider. */
public class LoadPositionTask {

	/**
	 * The array is sized from getCount before reading, so it holds one element per row and is
	 * empty when the contract has no positions.
	 */
	public static PositionData[] getPositions(Uri contractUri, Context context) {
		Uri positionsUri = Contracts.Position.contentUri(contractUri);
		try (Cursor c = context.getContentResolver().query(positionsUri,
				new String[] { Contracts.Position.ID, Contracts.Position.PRODUCT_NAME, Contracts.Position.QUANTITY,
						Contracts.Position.MIN_QUANTITY, Contracts.Position.MAX_QUANTITY, Contracts.Position.STATE },
				null, null, Contracts.Position.ID)) {
			PositionData[] positions = new PositionData[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				// Each position URI appends the row's _id to this contract's positions URI. STATE
				// is parsed as a constant name only when present, and an unknown name throws
				// IllegalArgumentException.
				positions[i] = new PositionData(ContentUris.withAppendedId(positionsUri, c.getLong(0)), new Product(c.getString(1)),
						getDouble(c, 2), getDouble(c, 3), getDouble(c, 4),
						c.isNull(5) ? null : Contracts.Position.PositionState.valueOf(c.getString(5)));
			}
			return positions;
		}
	}

	/**
	 * Keeps SQL NULL apart from a stored 0 by checking isNull first, so a missing quantity,
	 * minimum or maximum comes back as null.
	 */
	private static Double getDouble(Cursor c, int column) {
		return c.isNull(column) ? null : c.getDouble(column);
	}

	public static class PositionData {
		private final Uri positionUri;
		private final Product product;
		private final Double quantity;
		private final Double minQuantity;
		private final Double maxQuantity;
		private final Contracts.Position.PositionState positionState;

		PositionData(Uri positionUri, Product product, Double quantity, Double minQuantity, Double maxQuantity,
				Contracts.Position.PositionState positionState) {
			this.positionUri = positionUri;
			this.product = product;
			this.quantity = quantity;
			this.minQuantity = minQuantity;
			this.maxQuantity = maxQuantity;
			this.positionState = positionState;
		}

		public Uri getPositionUri() {
			return positionUri;
		}

		public Product getProduct() {
			return product;
		}

		/** Null when no quantity is stored. */
		public Double getQuantity() {
			return quantity;
		}

		public Double getMinQuantity() {
			return minQuantity;
		}

		public Double getMaxQuantity() {
			return maxQuantity;
		}

		public Contracts.Position.PositionState getPositionState() {
			return positionState;
		}
	}

	public static class Product {
		private final String name;

		Product(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
