package ch.torsatec.mdc.provider.contracts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;

import ch.torsatec.mdc.provider.ProviderAuthorities;

import java.util.List;

/**
 * Content provider for the contracts (reports) on the device, their positions and their config
 * values. Rows below a contract are reached through its numeric _id:
 * contract/#/position, contract/#/position/# and contract/#/value.
 */
public class Contracts extends ContentProvider
{
    /** This must equal the authority this provider is registered under in the manifest. */
    public static final String AUTHORITY = "ch.torsatec.content.contract.test";

    private static final int CONTRACT_FIND = 0;
    private static final int CONTRACT_GET = 1;
    private static final int POSITION_FIND = 2;
    private static final int POSITION_GET = 3;
    private static final int VALUE_FIND = 4;

    private static final UriMatcher uriMatcher;

    private DbHelper dbHelper;

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "contract", CONTRACT_FIND);
        uriMatcher.addURI(AUTHORITY, "contract/#", CONTRACT_GET);
        uriMatcher.addURI(AUTHORITY, "contract/#/position", POSITION_FIND);
        uriMatcher.addURI(AUTHORITY, "contract/#/position/#", POSITION_GET);
        uriMatcher.addURI(AUTHORITY, "contract/#/value", VALUE_FIND);
    }

    // Konstanten und Spalten der Contracts-Tabelle
    public static final class Contract
    {
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "contract");

        public static final String ID = "_id";
        public static final String SERVER_ID = "serverId";
        /** The serverId of the contract type in the Configuration provider. */
        public static final String CONTRACT_TYPE = "contractType";
        /** The name of a ContractState. */
        public static final String STATE = "state";
        public static final String COMMENT = "comment";
        public static final String SIGNATURE_REQUIRED = "signatureRequired";

        public enum ContractState
        {
            OPEN, CLOSED, CANCELED, LOCKED
        }
    }

    // Konstanten und Spalten der Positions-Tabelle
    public static final class Position
    {
        public static final String ID = "_id";
        public static final String PRODUCT_NAME = "productName";
        public static final String QUANTITY = "quantity";
        public static final String MIN_QUANTITY = "minQuantity";
        public static final String MAX_QUANTITY = "maxQuantity";
        /** The name of a PositionState. */
        public static final String STATE = "state";

        public enum PositionState
        {
            OPEN, CLOSED
        }

        /** For example, contract/3 becomes contract/3/position. */
        public static Uri contentUri(final Uri contractUri)
        {
            return Uri.withAppendedPath(contractUri, "position");
        }
    }

    // Konstanten und Spalten der ContractValues-Tabelle: the values entered for the config of the
    // contract's type
    public static final class Value
    {
        public static final String CONFIG_TYPE = "configType";
        public static final String VALUE = "value";

        /** For example, contract/3 becomes contract/3/value. */
        public static Uri contentUri(final Uri contractUri)
        {
            return Uri.withAppendedPath(contractUri, "value");
        }
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public String getType(final Uri uri)
    {
        table(uri);
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torsatec.contract";
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        final Cursor c = dbHelper.getWritableDatabase().query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Inserts on the collection URIs. Below a contract, its _id from the path is stored as
     * contractId; the returned URI extends the request URI by the new row's _id.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        final int match = uriMatcher.match(uri);
        if (match == POSITION_FIND || match == VALUE_FIND)
        {
            values.put("contractId", Long.parseLong(uri.getPathSegments().get(1)));
        }
        else if (match != CONTRACT_FIND)
        {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        final long id = dbHelper.getWritableDatabase().insert(table(uri), null, values);
        if (id > 0)
        {
            final Uri rowUri = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        final int count = dbHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        final int count = dbHelper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * "close" sets the state of the contract or position that extras' "uri" names to CLOSED.
     * "checkSignatureRequired" answers needsSignature from that contract's signatureRequired.
     */
    @Override
    public Bundle call(final String method, final String arg, final Bundle extras)
    {
        final Uri uri = extras.getParcelable("uri");
        final int match = uriMatcher.match(uri);
        final Bundle result = new Bundle();
        if ("close".equals(method) && (match == CONTRACT_GET || match == POSITION_GET))
        {
            final ContentValues values = new ContentValues();
            values.put(Contract.STATE, match == CONTRACT_GET ? Contract.ContractState.CLOSED.name() : Position.PositionState.CLOSED.name());
            update(uri, values, null, null);
            return result;
        }
        if ("checkSignatureRequired".equals(method) && match == CONTRACT_GET)
        {
            try (Cursor c = query(uri, new String[]
            { Contract.SIGNATURE_REQUIRED }, null, null, null))
            {
                result.putBoolean("needsSignature", c.moveToNext() && c.getInt(0) != 0);
            }
            return result;
        }
        throw new IllegalArgumentException("Unsupported call " + method + " on " + uri);
    }

    private static String table(final Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
        case CONTRACT_FIND:
        case CONTRACT_GET:
            return "contracts";
        case POSITION_FIND:
        case POSITION_GET:
            return "positions";
        case VALUE_FIND:
            return "contractValues";
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /** The caller's selection, restricted to the rows that the path names. */
    private static String where(final Uri uri, final String selection)
    {
        String path = null;
        switch (uriMatcher.match(uri))
        {
        case CONTRACT_GET:
            path = Contract.ID + " = ?";
            break;
        case POSITION_GET:
            path = Position.ID + " = ? AND contractId = ?";
            break;
        case POSITION_FIND:
        case VALUE_FIND:
            path = "contractId = ?";
            break;
        }
        return DatabaseUtils.concatenateWhere(path, selection);
    }

    /** The ids from the path that where's condition takes, followed by the caller's arguments. */
    private static String[] whereArgs(final Uri uri, final String[] selectionArgs)
    {
        final List<String> pathSegments = uri.getPathSegments();
        String[] path = null;
        switch (uriMatcher.match(uri))
        {
        case CONTRACT_GET:
        case POSITION_FIND:
        case VALUE_FIND:
            path = new String[] { pathSegments.get(1) };
            break;
        case POSITION_GET:
            path = new String[] { pathSegments.get(3), pathSegments.get(1) };
            break;
        }
        return selectionArgs == null ? path : DatabaseUtils.appendSelectionArgs(path, selectionArgs);
    }
}
