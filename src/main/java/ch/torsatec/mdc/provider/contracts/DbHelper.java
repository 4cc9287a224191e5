package ch.torsatec.mdc.provider.contracts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of contracts.db, the store behind the Contracts provider. contractType holds the contract
 * type's serverId; state holds the name of a ContractState or PositionState.
 */
public class DbHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "contracts.db";
    private static final int DATABASE_VERSION = 1;

    public DbHelper(final Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE contracts (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, contractType TEXT, state TEXT, comment TEXT, "
                + "signatureRequired INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE contractValues (_id INTEGER PRIMARY KEY AUTOINCREMENT, contractId INTEGER, configType TEXT, value TEXT)");
        db.execSQL("CREATE TABLE positions (_id INTEGER PRIMARY KEY AUTOINCREMENT, contractId INTEGER, serverId TEXT, productName TEXT, quantity REAL, "
                + "minQuantity REAL, maxQuantity REAL, state TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        for (final String table : new String[]
        { "contracts", "contractValues", "positions" })
        {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Drops and recreates the schema through this helper's connection, then closes the helper.
     */
    public void deleteDatabase()
    {
        try
        {
            onUpgrade(getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
        }
        finally
        {
            close();
        }
    }
}
