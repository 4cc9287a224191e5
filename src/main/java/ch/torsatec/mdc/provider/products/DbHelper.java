package ch.torsatec.mdc.provider.products;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema of products.db: the media table that the product feed fills with downloaded files.
 */
public class DbHelper extends SQLiteOpenHelper
{
    private static final int DATABASE_VERSION = 1;

    public DbHelper(final Context context)
    {
        this(context, "products.db");
    }

    protected DbHelper(final Context context, final String databaseName)
    {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, _data TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS media");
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

    /**
     * Deletes the media rows and returns the paths of their files.
     */
    public List<String> clearDownloads()
    {
        final SQLiteDatabase db = getWritableDatabase();
        final List<String> files = new ArrayList<>();
        try (Cursor c = db.query("media", new String[]
        { "_data" }, "_data IS NOT NULL", null, null, null, null))
        {
            while (c.moveToNext())
            {
                files.add(c.getString(0));
            }
        }
        db.delete("media", null, null);
        return files;
    }
}
