/*
 * Creates the config store's schema and offers two ways to empty it. onCreate builds fifteen
 * tables, then four views over orders, then two delete triggers. onUpgrade ignores the versions:
 * it drops every view and table named in VIEWS and TABLES and calls onCreate again, so any schema
 * change discards all rows. deleteDatabase reuses that path to empty the store in place, while
 * clearDownloads empties only the two download tables and hands back their file paths for
 * deletion.
 */
package ch.torsatec.mdc.provider.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema of config.db, the store behind the Configuration provider: one table per collection,
 * the order views that Configuration picks by selection and projection, and triggers that remove
 * the child rows of a deleted order or contract type.
 */
public class DbHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "config.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing config.db, which discards
     * every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    // orders columns without groupServerId and resourceServerId, which the views take from the
    // assignments
    private static final String ORDER_COLUMNS = "o._id, o.name, o.partnerName, o.customerReference, o.serverId, o.localId, o.partnerId, o.relatedProductName, "
            + "o.relatedProductId, o.transportationGroup, o.typeId, o.orderDate, o.searchKey, o.plannedDurationHrs, o.notesText, o._partnerId";

    /**
     * Must name every table onCreate creates: a table left out survives onUpgrade, and the
     * following CREATE TABLE then fails because the table already exists.
     */
    private static final String[] TABLES =
    { "contracttype", "configContracttype", "orders", "orderPositions", "media", "business", "businessMedia", "orderGroups", "groupAssignments", "resources", "keywords",
            "orderCoordinates", "businessCoordinates", "resourceAssignments", "numberSpec" };
    /**
     * Must name every view onCreate creates, for the same reason as TABLES.
     */
    private static final String[] VIEWS =
    { "orderGroupView", "orderResourceView", "orderGroupAndResourceView", "orderPartners" };

    public DbHelper(final Context context)
    {
        // The file is opened lazily on the first getWritableDatabase or getReadableDatabase call,
        // which is when onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // Columns here match the keys of synced contractType rows, since SyncConfig's insertRows
        // turns every non-array key into a column; flags are INTEGER 0 or 1, as ContentValues
        // stores booleans.
        db.execSQL("CREATE TABLE contracttype (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, contractTypeType TEXT, reportType INTEGER, serverId TEXT, "
                + "thirdpartyLabel TEXT, partnerNavEnabled INTEGER, nonDelimitedProductSelection INTEGER, insertFromMemoList INTEGER, "
                + "partnerSpecificPositionSelection INTEGER, sticky INTEGER, orderingPriority INTEGER, orderProductClassificationId TEXT, "
                + "extendedProductClassificationId TEXT, positionTemplateId TEXT, calculationRule TEXT, timeLag INTEGER, relatedProductClassificationId TEXT, "
                + "relatedProdCustSpec INTEGER, transferToStore INTEGER, backdatingDays INTEGER, canReopenReport INTEGER, productClassificationId TEXT, "
                + "canCreateRelatedProduct INTEGER, canCreateOrder INTEGER, productsNewerThan INTEGER, productClassificationAutoId TEXT, addOns TEXT, "
                + "clientGroupName TEXT, clientGroupId TEXT, thirdpartyGroupName TEXT, thirdpartyGroupId TEXT, orderGroupName TEXT, orderGroupId TEXT, "
                + "createScheduledPositionsWithQuantity INTEGER, copyOrderPositions INTEGER, positionCreation TEXT, shortenedPositionCreation TEXT)");
        // contractType holds the _id of the parent contracttype row, which is what the
        // contractTypeDeleted trigger matches on.
        db.execSQL("CREATE TABLE configContracttype (_id INTEGER PRIMARY KEY AUTOINCREMENT, contractType INTEGER, configEditor TEXT, configType TEXT, "
                + "priority INTEGER, valueMap TEXT, maxLen INTEGER, minLen INTEGER, label TEXT, datatype TEXT, need TEXT, needL TEXT, needU TEXT, uom TEXT, "
                + "stringValue TEXT, integerValue INTEGER, decimalValue REAL, datetimeValue INTEGER, booleanValue INTEGER, inputMask TEXT, "
                + "lastEnteredAsDefault INTEGER)");
        // _partnerId is the column that orderPartners exposes as its _id.
        db.execSQL("CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, partnerName TEXT, customerReference TEXT, serverId TEXT, "
                + "localId TEXT, partnerId TEXT, relatedProductName TEXT, relatedProductId TEXT, groupServerId TEXT, transportationGroup TEXT, typeId TEXT, "
                + "orderDate INTEGER, searchKey TEXT, plannedDurationHrs REAL, resourceServerId TEXT, notesText TEXT, _partnerId INTEGER)");
        // orderId refers to orders._id, so the orderDeleted trigger removes these rows along with
        // their order.
        db.execSQL("CREATE TABLE orderPositions (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, minQuantity REAL, maxQuantity REAL, quantity REAL, "
                + "serverId TEXT, productId TEXT, orderId INTEGER)");
        // _data holds the local path that SyncConfig downloads the file into and that
        // clearDownloads hands back.
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, orderId INTEGER, name TEXT, mimeType TEXT, serverId TEXT, "
                + "isDetails INTEGER, _data TEXT)");
        db.execSQL("CREATE TABLE business (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, serverId TEXT, locationTraceEneabled INTEGER, "
                + "orderPositionsLocked INTEGER, settingsProtection INTEGER, dynamicFeatures TEXT, clientEmployeesGroupId TEXT, address TEXT, "
                + "vatNumber TEXT, _data TEXT)");
        // businessMedia has no orderId, so no trigger removes its rows; only clearDownloads or a
        // schema drop does.
        db.execSQL("CREATE TABLE businessMedia (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, mimeType TEXT, serverId TEXT, isDetails INTEGER, _data TEXT)");
        db.execSQL("CREATE TABLE orderGroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, serverId TEXT, checksum TEXT, type TEXT, "
                + "resourceId TEXT, plannedExecutionAt INTEGER, description TEXT, hidden INTEGER)");
        // Links groups and orders both by serverId and by local _id; the views join on
        // orderServerId, and the orderDeleted trigger does not list this table, so deleting an
        // order leaves these rows in place.
        db.execSQL("CREATE TABLE groupAssignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupServerId TEXT, orderServerId TEXT, breakFrom INTEGER, "
                + "breakUntil INTEGER, sequenceNumber INTEGER, groupId INTEGER, orderId INTEGER)");
        db.execSQL("CREATE TABLE resources (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, serverId TEXT, sortKey TEXT)");
        db.execSQL("CREATE TABLE keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, keywordlist TEXT, name TEXT)");
        db.execSQL("CREATE TABLE orderCoordinates (_id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL, orderId INTEGER)");
        db.execSQL("CREATE TABLE businessCoordinates (_id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL)");
        // Unlike groupAssignments, this links by local orders._id, which lets the orderDeleted
        // trigger remove an order's rows.
        db.execSQL("CREATE TABLE resourceAssignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, resourceServerId TEXT, orderId INTEGER)");
        db.execSQL("CREATE TABLE numberSpec (_id INTEGER PRIMARY KEY AUTOINCREMENT, format TEXT, searchable INTEGER, prefix TEXT, prefixType TEXT, "
                + "helpText TEXT, scope TEXT)");

        // Both joins are inner joins: an order shows up once per matching assignment and not at
        // all without one.
        final String groupJoin = " JOIN groupAssignments g ON g.orderServerId = o.serverId";
        final String resourceJoin = " JOIN resourceAssignments r ON r.orderId = o._id";
        final String groupColumns = ", g.groupServerId, g.groupId, g.breakFrom, g.breakUntil, g.sequenceNumber";
        db.execSQL("CREATE VIEW orderGroupView AS SELECT " + ORDER_COLUMNS + groupColumns + " FROM orders o" + groupJoin);
        db.execSQL("CREATE VIEW orderResourceView AS SELECT " + ORDER_COLUMNS + ", r.resourceServerId FROM orders o" + resourceJoin);
        // Rows multiply across both joins, for example an order in two groups with one resource
        // gives two rows here (2 × 1).
        db.execSQL("CREATE VIEW orderGroupAndResourceView AS SELECT " + ORDER_COLUMNS + groupColumns + ", r.resourceServerId FROM orders o" + groupJoin
                + resourceJoin);
        // The LEFT JOIN keeps orders without a group, with a null groupServerId; group_concat
        // joins values with commas in no guaranteed order, for example two orders A and B of one
        // partner in one group give orderKeys "A,B" or "B,A".
        db.execSQL("CREATE VIEW orderPartners AS SELECT o._partnerId AS _id, o.partnerId, o.partnerName, g.groupServerId, "
                + "group_concat(o.serverId) AS orderKeys, group_concat(o.name) AS orderNames FROM orders o"
                + " LEFT JOIN groupAssignments g ON g.orderServerId = o.serverId GROUP BY o._partnerId, o.partnerId, o.partnerName, g.groupServerId");

        // the files of media rows removed here are left for MediaMaintenance
        db.execSQL("CREATE TRIGGER orderDeleted AFTER DELETE ON orders BEGIN DELETE FROM orderPositions WHERE orderId = old._id; "
                + "DELETE FROM media WHERE orderId = old._id; DELETE FROM orderCoordinates WHERE orderId = old._id; "
                + "DELETE FROM resourceAssignments WHERE orderId = old._id; END");
        // Removes the config rows whose contractType equals the deleted contract type's _id.
        db.execSQL("CREATE TRIGGER contractTypeDeleted AFTER DELETE ON contracttype BEGIN DELETE FROM configContracttype WHERE contractType = old._id; END");
    }

    /**
     * Every version change, and the call from deleteDatabase with equal versions, rebuilds the
     * whole schema empty.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        for (final String view : VIEWS)
        {
            // IF EXISTS lets the loop run on a store where any named view or table is absent.
            db.execSQL("DROP VIEW IF EXISTS " + view);
        }
        // dropping a table drops its triggers too
        for (final String table : TABLES)
        {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Rebuilds the schema on the same connection, so the store is usable again right away.
        onCreate(db);
    }

    /**
     * Empties the store: the schema is dropped and recreated through this helper's connection, so
     * a provider that holds the same file open sees it empty. The helper is closed afterwards.
     */
    public void deleteDatabase()
    {
        // The finally block closes the helper even when a drop or create fails; a later
        // getWritableDatabase reopens it.
        try
        {
            // Passing the current version twice is fine because onUpgrade never reads the
            // versions.
            onUpgrade(getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
        }
        finally
        {
            close();
        }
    }

    /**
     * Deletes the rows of downloaded files (order media and business media) and returns their
     * file paths, so that the caller can delete the files.
     */
    public List<String> clearDownloads()
    {
        // Unlike deleteDatabase, this leaves the helper open.
        final SQLiteDatabase db = getWritableDatabase();
        final List<String> files = new ArrayList<>();
        // In this store, these two tables are the ones holding downloaded file paths.
        for (final String table : new String[]
        { "media", "businessMedia" })
        {
            // Paths are read before the delete, since the rows are the only record of where the
            // files lie.
            try (Cursor c = db.query(table, new String[]
            { "_data" }, null, null, null, null, null))
            {
                while (c.moveToNext())
                {
                    // Rows with a null _data are skipped, so the list can be shorter than the
                    // number of deleted rows, for example three media rows with one null path give
                    // two paths and three deletions.
                    if (!c.isNull(0))
                    {
                        files.add(c.getString(0));
                    }
                }
            }
            // This deletes the rows directly; the tables have no triggers, so rows in other tables
            // are left alone.
            db.delete(table, null, null);
        }
        // Empty when neither table had a path.
        return files;
    }
}
