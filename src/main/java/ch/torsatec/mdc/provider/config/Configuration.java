/*
 * Serves a local SQLite database of contract types, orders and related records to other components
 * through content URIs under one authority. A static UriMatcher maps each path pattern to an int
 * code, and query, insert, delete and update switch on that code to choose a table or view and add
 * row filters taken from path segments. Most delete and update branches first run query with the
 * same URI and selection to collect row ids, then change rows one at a time by _id and send a
 * change notification per row. Nested classes hold the column names and base URIs callers use, and
 * two static helpers read back through the ContentResolver.
 */
package ch.torsatec.mdc.provider.config;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import ch.torsatec.mdc.provider.ProviderAuthorities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.UUID;

import net.amacos.model.interface1.cci.ReportType;

public class Configuration extends ContentProvider
{
    /**
     * Shared by every matcher pattern and every CONTENT_URI below. A URI with any other authority
     * matches no pattern, so each operation reaches its default branch and throws
     * IllegalArgumentException.
     */
    public static final String AUTHORITY = "ch.torsatec.content.config.test";
    // URIs
    private static final int CONTRACTTYPE_GET = 0;
    /**
     * Match codes returned by uriMatcher and used as switch labels. _FIND codes address a whole
     * table or a subtable below a parent row, _GET codes one row. Their numeric values matter
     * beyond identity: getType accepts only the contiguous range from CONTRACTTYPE_GET (0) to
     * GROUP_ASSIGNMENT_FIND (18), so renumbering a code moves it in or out of that range.
     */
    private static final int CONTRACTTYPE_FIND = 1;

    private static final int ORDER_GET = 2;
    private static final int ORDER_FIND = 3;

    private static final int PARTNER_FIND = 4;

    // BUSINESS
    private static final int BUSINESS_GET = 5;
    private static final int BUSINESS_FIND = 6;

    private static final int ORDERPOS_GET = 7;
    private static final int ORDERPOS_FIND = 8;
    /**
     * Addresses one position by its serverId alone, with no order in the path; query treats the
     * segment as a serverId even when it is numeric.
     */
    private static final int ORDERPOS_GET_DIRECT = 9;

    private static final int MEDIA_GET = 10;
    private static final int MEDIA_FIND = 11;

    private static final int CONTRACTTYPE_CONFIG_FIND = 12;
    private static final int CONTRACTTYPE_CONFIG_GET = 13;
    /**
     * Config row addressed by its own numeric _id with no contract type in the path; query and
     * update handle it, delete does not.
     */
    private static final int CONTRACTTYPE_CONFIG_GETDIRECT = 14;

    private static final int ORDERGROUP_GET = 15;
    private static final int ORDERGROUP_FIND = 16;

    private static final int GROUP_ASSIGNMENT_GET = 17;
    private static final int GROUP_ASSIGNMENT_FIND = 18;
    private static final int BUSINESS_MEDIA_GET = 19;
    private static final int BUSINESS_MEDIA_FIND = 20;

    private static final int RESOURCE_GET = 21;
    private static final int RESOURCE_FIND = 22;

    private static final int KEYWORDS_GET = 23;
    private static final int KEYWORDS_FIND = 24;

    private static final int ORDERCOORDINATE_GET = 25;
    private static final int ORDERCOORDINATE_FIND = 26;

    /**
     * Direct coordinate codes work without an order in the path, so their rows are filtered only
     * by coordinate _id or by the caller's selection.
     */
    private static final int ORDERCOORDINATE_DIRECT_FIND = 27;
    private static final int ORDERCOORDINATE_DIRECT_GET = 28;

    /**
     * Single code for the business coordinate table: there is no per-row pattern, so query and
     * delete work on the whole table filtered only by the caller's selection.
     */
    private static final int BUSINESSCOORDINATE = 30;

    private static final int ORDERRESOURCE_GET = 31;
    private static final int ORDERRESOURCE_FIND = 32;

    /**
     * Direct resource-assignment codes, reachable by query and delete but not by insert or update.
     */
    private static final int ORDERRESOURCE_DIRECT_FIND = 33;
    private static final int ORDERRESOURCE_DIRECT_GET = 34;
    private static final int NUMBERSPEC_FIND = 35;

    // Matcher für Querys
    private static final UriMatcher uriMatcher;

    /**
     * Set in onCreate; every operation asks it for a writable database, reads included.
     */
    private DbHelper dbHelper;

    static
    {
        // NO_MATCH is returned for URIs that fit no pattern. In the patterns, '*' matches any
        // single segment and '#' only a run of digits. Where a '*' segment stands for a row, query
        // first tries to parse it as a numeric _id and otherwise treats it as a serverId, so
        // order/42 selects _id 42 while order/A-17 selects serverId 'A-17'.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "contractType", CONTRACTTYPE_FIND);
        uriMatcher.addURI(AUTHORITY, "contractType/*", CONTRACTTYPE_GET);
        // Config rows below a contract type; the contract type segment may be a numeric _id or a
        // serverId, and query and insert resolve a serverId to the _id before filtering or
        // writing.
        uriMatcher.addURI(AUTHORITY, "contractType/*/config", CONTRACTTYPE_CONFIG_FIND);
        uriMatcher.addURI(AUTHORITY, "contractType/*/config/*", CONTRACTTYPE_CONFIG_GET);
        uriMatcher.addURI(AUTHORITY, "contractTypeConfig/*", CONTRACTTYPE_CONFIG_GETDIRECT);

        uriMatcher.addURI(AUTHORITY, "order", ORDER_FIND);
        uriMatcher.addURI(AUTHORITY, "orderPartner", PARTNER_FIND);
        uriMatcher.addURI(AUTHORITY, "order/*", ORDER_GET);

        uriMatcher.addURI(AUTHORITY, "business", BUSINESS_FIND);
        uriMatcher.addURI(AUTHORITY, "business/*", BUSINESS_GET);

        // Orderpositions
        uriMatcher.addURI(AUTHORITY, "order/*/position", ORDERPOS_FIND);
        // Both the order and position segments are '*'. The position may be an _id or a serverId,
        // but query parses the order segment with Long.parseLong and has no serverId fallback for
        // it, so order/A-17/position/3 throws NumberFormatException.
        uriMatcher.addURI(AUTHORITY, "order/*/position/*", ORDERPOS_GET);
        uriMatcher.addURI(AUTHORITY, "orderpos/*", ORDERPOS_GET_DIRECT);

        uriMatcher.addURI(AUTHORITY, "order/*/media", MEDIA_FIND);
        // '#' restricts the media id to digits, which query relies on when it writes that segment
        // into the where clause as a number.
        uriMatcher.addURI(AUTHORITY, "order/*/media/#", MEDIA_GET);

        uriMatcher.addURI(AUTHORITY, "orderGroup/*", ORDERGROUP_GET);
        uriMatcher.addURI(AUTHORITY, "orderGroup", ORDERGROUP_FIND);
        // Assignments are addressed only by numeric _id; '#' rejects non-digit ids at match time,
        // so such URIs reach the default branches.
        uriMatcher.addURI(AUTHORITY, "orderGroupAssignment/#", GROUP_ASSIGNMENT_GET);
        uriMatcher.addURI(AUTHORITY, "orderGroupAssignment", GROUP_ASSIGNMENT_FIND);

        uriMatcher.addURI(AUTHORITY, "bmedia", BUSINESS_MEDIA_FIND);
        uriMatcher.addURI(AUTHORITY, "bmedia/#", BUSINESS_MEDIA_GET);

        uriMatcher.addURI(AUTHORITY, "resource", RESOURCE_FIND);
        uriMatcher.addURI(AUTHORITY, "resource/*", RESOURCE_GET);

        uriMatcher.addURI(AUTHORITY, "keywords", KEYWORDS_FIND);
        uriMatcher.addURI(AUTHORITY, "keywords/*", KEYWORDS_GET);

        // Coordinates below an order: the order segment must parse as a long in query and insert,
        // and the coordinate id is digits only.
        uriMatcher.addURI(AUTHORITY, "order/*/coordinate", ORDERCOORDINATE_FIND);
        uriMatcher.addURI(AUTHORITY, "order/*/coordinate/#", ORDERCOORDINATE_GET);

        uriMatcher.addURI(AUTHORITY, "orderCoordinate", ORDERCOORDINATE_DIRECT_FIND);
        uriMatcher.addURI(AUTHORITY, "orderCoordinate/#", ORDERCOORDINATE_DIRECT_GET);

        // No row-level pattern is registered for business coordinates, so a URI with an id
        // appended after businessCoordinate matches nothing.
        uriMatcher.addURI(AUTHORITY, "businessCoordinate", BUSINESSCOORDINATE);

        uriMatcher.addURI(AUTHORITY, "order/*/resource", ORDERRESOURCE_FIND);
        uriMatcher.addURI(AUTHORITY, "order/*/resource/#", ORDERRESOURCE_GET);

        uriMatcher.addURI(AUTHORITY, "orderResource", ORDERRESOURCE_DIRECT_FIND);
        uriMatcher.addURI(AUTHORITY, "orderResource/#", ORDERRESOURCE_DIRECT_GET);

        // Number specs are reachable only as a whole table; insert, query and delete accept this
        // code, update rejects it.
        uriMatcher.addURI(AUTHORITY, "numberSpec", NUMBERSPEC_FIND);
    }

    // Konstanten und Spalten der BusinessCoordinates-Tabelle
    public static final class BusinessCoordinates
    {
        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "businessCoordinate");

        /**
         * Column names of the businessCoordinates table. Query and delete pass the caller's
         * selection straight through, so selections must be written against these names.
         */
        public static final String ID = "_id";
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lng";
    }

    /**
     * Column names of the contracttype table and its base URI. Appending a numeric _id or a
     * serverId to CONTENT_URI addresses one row, and ConfigContractType.contentUri on such a row
     * URI addresses that contract type's config rows.
     */
    public static final class ContractType
    {
        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "contractType");

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String CONTRACT_TYPE_TYPE = "contractTypeType";
        /**
         * Holds an ordinal of ReportType: hasTransportationReports compares it with ordinal()
         * values written as decimal strings, so reordering that enum changes what stored values
         * mean.
         */
        public static final String REPORT_TYPE = "reportType";
        /**
         * query falls back to this column when a contractType path segment does not parse as a
         * long, and the config branches look it up to turn a serverId into the contract type's
         * _id.
         */
        public static final String SERVER_ID = "serverId";
        public static final String THIRDPARTY_LABEL = "thirdpartyLabel";
        public static final String PARTNER_NAVIGATION_ENABLED = "partnerNavEnabled";
        public static final String NON_DELIMITED_PRODUCT_SELECTION = "nonDelimitedProductSelection";
        public static final String INSERT_FROM_MEMO_LIST = "insertFromMemoList";
        public static final String PARTNER_SPECIFIC_POSITION_SELECTION = "partnerSpecificPositionSelection";
        public static final String STICKY = "sticky";
        public static final String ORDERING_PRIORITY = "orderingPriority";
        public static final String ORDER_PRODUCT_CLASSIFICATION_ID = "orderProductClassificationId";
        public static final String EXTENDED_PRODUCT_CLASSIFICATION_ID = "extendedProductClassificationId";
        public static final String POSITION_TEMPLATE_ID = "positionTemplateId";
        public static final String CALCULATION_RULE = "calculationRule";
        public static final String TIME_LAG = "timeLag";
        public static final String RELATED_PRODUCT_CLASSIFICATION_ID = "relatedProductClassificationId";
        public static final String RELATED_PRODUCT_IS_CUSTOMER_SPECIFIC = "relatedProdCustSpec";
        public static final String INVENTORY_BOOKINGS = "transferToStore";
        public static final String BACKDATING_DAYS = "backdatingDays";
        public static final String CAN_REOPEN_REPORT = "canReopenReport";
        public static final String PRODUCT_CLASSIFICATION_ID = "productClassificationId";
        public static final String CAN_CREATE_RELATED_PRODUCT = "canCreateRelatedProduct";
        public static final String CAN_CREATE_ORDER = "canCreateOrder";
        public static final String PRODUCTS_NEWER_THAN = "productsNewerThan";
        public static final String PRODUCT_CLASSIFICATION_AUTO_ID = "productClassificationAutoId";
        public static final String ADD_ONS = "addOns";
        public static final String CLIENT_GROUP_NAME = "clientGroupName";
        public static final String CLIENT_GROUP_ID = "clientGroupId";
        public static final String THIRDPARTY_GROUP_NAME = "thirdpartyGroupName";
        public static final String THIRDPARTY_GROUP_ID = "thirdpartyGroupId";
        public static final String ORDER_GROUP_NAME = "orderGroupName";
        public static final String ORDER_GROUP_ID = "orderGroupId";
        public static final String CREATE_SCHEDULED_POSITIONS_WITH_QUANTITY = "createScheduledPositionsWithQuantity";
        public static final String COPY_ORDER_POSITIONS = "copyOrderPositions";
        public static final String POSITION_CREATION = "positionCreation";
        public static final String SHORTENED_POSITION_CREATION = "shortenedPositionCreation";
    }

    // Konstanten und Spalten der Business-Tabelle
    public static final class Business
    {
        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "business");

        /**
         * Column names of the business table; insert adds the logo path column itself, so callers
         * supply at least SERVER_ID.
         */
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String SERVER_ID = "serverId";
        public static final String LOCATION_TRACE_ENABLED = "locationTraceEneabled";
        public static final String ORDER_POSITIONS_LOCKED = "orderPositionsLocked";
        public static final String SETTINGS_PROTECTION = "settingsProtection";
        public static final String DYNAMIC_FEATURES = "dynamicFeatures";
        public static final String CLIENT_EMPLOYEES_GROUP_ID = "clientEmployeesGroupId";
        public static final String ADDRESS = "address";
        public static final String VAT_NUMBER = "vatNumber";

        /**
         * _data is the column ContentProvider.openFileHelper reads to locate a file. insert
         * overwrites any passed value with a path in the app's private businessImages directory
         * named after the row's serverId, so openFile on a business row URI opens that logo file.
         */
        protected static final String LOGO_FILE_NAME = "_data";
    }

    /**
     * Columns of the orderPartners source, which query reads with DISTINCT. CONTENT_URI maps to
     * PARTNER_FIND, which only query handles; insert, delete and update throw for it.
     */
    public static final class Partner
    {
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "orderPartner");

        public static final String ID = "_id";
        public static final String PARTNER_ID = "partnerId";
        public static final String PARTNER_NAME = "partnerName";

        /**
         * Same column name as Order.GROUP_SERVER_ID, so a selection on it reads the same way in
         * both sources.
         */
        public static final String GROUP_ID = "groupServerId";
        public static final String ORDER_KEYS = "orderKeys";
        public static final String ORDER_NAMES = "orderNames";
    }

    // Konstanten und Spalten der Media-Tabelle
    public static final class Media
    {
        /**
         * Base URI of the business-level media table; a numeric id appended to it addresses one
         * row, and insert returns URIs in that form.
         */
        public static final Uri BUSINESS_MEDIA_URI = ProviderAuthorities.contentUri(AUTHORITY, "bmedia");

        /**
         * These media columns serve both the order-level media table and the businessMedia table;
         * insert fills ORDER_ID only for order-level media.
         */
        public static final String ID = "_id";
        public static final String ORDER_ID = "orderId";
        public static final String NAME = "name";
        public static final String MIME_TYPE = "mimeType";
        public static final String SERVER_ID = "serverId";
        public static final String IS_DETAILS = "isDetails";

        /**
         * Also a _data column: insert sets it to a fresh path in the external pictures directory,
         * openFile opens that path through openFileHelper, and delete removes the file after
         * deleting the row.
         */
        public static final String MEDIA_FILE_NAME = "_data";

        /**
         * Constructs the uri of the media subtable below the given order uri,
         * e.g. {@code content://<authority>/order/123/media}
         */
        public static final Uri contentUri(Uri parentUri)
        {
            return Uri.withAppendedPath(parentUri, "media");
        }
    }

    // Konstanten und Spalten der ConfigContracType-Tabelle
    public static final class ConfigContractType
    {
        public static final String ID = "_id";
        /**
         * Foreign key to contracttype._id. insert overwrites any passed value with the _id
         * resolved from the URI path, so the path, not the values, decides the owning contract
         * type.
         */
        public static final String CONTRACTTYPE_ID = "contractType";
        public static final String CONFIG_EDITOR = "configEditor";
        /**
         * Second lookup key in config URIs: when the last segment of contractType/x/config/y does
         * not parse as a long, query matches it against this column instead of _id.
         */
        public static final String CONFIG_TYPE = "configType";
        public static final String PRIORITY = "priority";
        public static final String VALUE_MAP = "valueMap";
        public static final String MAX_LEN = "maxLen";
        public static final String MIN_LEN = "minLen";
        public static final String LABEL = "label";
        public static final String DATA_TYPE = "datatype";
        public static final String NEED = "need";
        public static final String NEED_LOAD = "needL";
        public static final String NEED_UNLOAD = "needU";
        public static final String UOM = "uom";
        public static final String STRING_VALUE = "stringValue";
        public static final String INTEGER_VALUE = "integerValue";
        public static final String DECIMAL_VALUE = "decimalValue";
        public static final String DATETIME_VALUE = "datetimeValue";
        public static final String BOOLEAN_VALUE = "booleanValue";
        public static final String INPUT_MASK = "inputMask";
        public static final String LAST_ENTERED_AS_DEFAULT = "lastEnteredAsDefault";

        /**
         * Appends the config segment: contractType/3 becomes contractType/3/config, which matches
         * CONTRACTTYPE_CONFIG_FIND, and appending an id to that gives a CONTRACTTYPE_CONFIG_GET
         * URI.
         */
        public static final Uri contentUri(Uri parentUri)
        {
            return Uri.withAppendedPath(parentUri, "config");
        }
    }

    // Konstanten und Spalten der Order-Tabelle
    public static final class Order
    {
        /**
         * order alone lists orders; query reads it from the orders table or from one of three
         * views, depending on which columns the caller's selection and projection mention.
         */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "order");

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String PARTNER_NAME = "partnerName";
        public static final String CUSTOMER_REFERENCE = "customerReference";
        /**
         * SERVER_ID and LOCAL_ID: when an insert supplies neither, both get the same generated
         * local id, so such an order still has a serverId for path lookups and for query's GROUP
         * BY.
         */
        public static final String SERVER_ID = "serverId";
        public static final String LOCAL_ID = "localId";
        public static final String PARTNER_ID = "partnerId";
        public static final String RELATED_PRODUCT_NAME = "relatedProductName";
        public static final String RELATED_PRODUCT_ID = "relatedProductId";
        /**
         * Mentioning this column, case-insensitively, in a selection or projection makes query
         * read from a group view; naming it exactly in the projection also turns off the GROUP BY
         * on serverId.
         */
        public static final String GROUP_SERVER_ID = "groupServerId";
        public static final String TRANSPORTATION_GROUP = "transportationGroup";
        public static final String TYPE_ID = "typeId";
        public static final String ORDER_DATE = "orderDate";
        public static final String SEARCH_KEY = "searchKey";
        public static final String PLANNED_DURATION_HRS = "plannedDurationHrs";
        /**
         * Mentioning this column, case-insensitively, in a selection or projection makes query
         * read from a resource view of orders.
         */
        public static final String RESOURCE_SERVER_ID = "resourceServerId";
        public static final String LOCAL_NOTE = "notesText";
        /**
         * Filled by insert with String.hashCode() of the partnerId value, so equal partnerIds get
         * equal numbers; protected, so callers outside the package cannot name it.
         */
        protected static final String PARTNER__ID = "_partnerId";

        /**
         * True only for ids carrying the "mdc:" prefix, which insert uses for the ids it
         * generates; null gives false instead of throwing.
         */
        static public boolean isLocalId(final String id)
        {
            return id != null && id.startsWith("mdc:");
        }
    }

    // Konstanten und Spalten der OrderGroup-Tabelle
    public static final class OrderGroup
    {
        /**
         * Column names of the orderGroups table; group rows may be addressed by numeric _id or by
         * serverId in the path.
         */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "orderGroup");

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String SERVER_ID = "serverId";
        public static final String CHECKSUM = "checksum";
        public static final String TYPE = "type";
        public static final String RESOURCE_ID = "resourceId";
        public static final String PLANNED_EXECUTION_AT = "plannedExecutionAt";
        public static final String DESCRIPTION = "description";
        public static final String HIDDEN = "hidden";
    }

    // Konstanten und Spalten der KeywordTabelle
    public static final class Keywords
    {
        /**
         * keywords/<n> needs a numeric segment: query parses it with Long.parseLong and has no
         * serverId fallback, so a non-numeric one throws NumberFormatException.
         */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "keywords");

        public static final String ID = "_id";
        public static final String KEYWORDLIST = "keywordlist";
        public static final String NAME = "name";
    }

    // Konstanten und Spalten der OrderGroupAssignment-Tabelle
    public static final class OrderGroupAssignment
    {
        /**
         * Column names of the groupAssignments table, which links orders to groups; rows are
         * addressed by numeric _id only.
         */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "orderGroupAssignment");

        public static final String ID = "_id";
        public static final String GROUP_SERVER_ID = "groupServerId";
        public static final String ORDER_SERVER_ID = "orderServerId";
        public static final String BREAK_FROM = "breakFrom";
        public static final String BREAK_UNTIL = "breakUntil";
        public static final String SEQUENCE_NUMBER = "sequenceNumber";

        /**
         * Also checked by query's ORDER_FIND branch: mentioning groupId in the selection or
         * projection of an order query selects a group view.
         */
        public static final String GROUP_ID = "groupId";
        public static final String ORDER_ID = "orderId";
    }

    // Konstanten und Spalten der Resource-Tabelle
    public static final class Resource
    {
        /**
         * Column names of the resources table; getResourceName looks rows up here by SERVER_ID.
         */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "resource");

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String SERVER_ID = "serverId";
        public static final String SORT_KEY = "sortKey";
    }

    public static final class ResourceAssignment
    {
        /**
         * orderResource without an order in the path; query and delete serve it and its numeric-id
         * form, while insert and update reject both.
         */
        public static final Uri directUri = ProviderAuthorities.contentUri(AUTHORITY, "orderResource");

        public static final String ID = "_id";
        public static final String RESOURCE_SERVER_ID = "resourceServerId";
        public static final String ORDER_ID = "orderId";

        /**
         * Yields order/<id>/resource; insert there fills ORDER_ID from the path and returns the
         * request URI with the new row id appended.
         */
        public static final Uri contentUri(Uri parentUri)
        {
            return Uri.withAppendedPath(parentUri, "resource");
        }
    }

    // Konstanten und Spalten der NumberSpec Tabelle
    public static final class NumberSpec
    {
        /**
         * Column names of the numberSpec table, reachable only as a whole table through
         * CONTENT_URI.
         */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "numberSpec");

        public static final String ID = "_id";
        public static final String FORMAT = "format";
        public static final String SEARCHABLE = "searchable";
        public static final String PREFIX = "prefix";
        public static final String PREFIX_TYPE = "prefixType";
        public static final String HELP_TEXT = "helpText";
        public static final String SCOPE = "scope";

    }

    // Konstanten und Spalten der OrderPosition-Tabelle
    public static final class OrderPosition
    {
        /**
         * orderpos followed by a serverId matches ORDERPOS_GET_DIRECT; positions are otherwise
         * addressed through contentUri below a numeric order URI.
         */
        public static final Uri CONTENT_URI = ProviderAuthorities.contentUri(AUTHORITY, "orderpos");

        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String MIN_QUANTITY = "minQuantity";
        public static final String MAX_QUANTITY = "maxQuantity";
        public static final String QUANTITY = "quantity";
        public static final String SERVER_ID = "serverId";
        public static final String PRODUCT_ID = "productId";
        /**
         * insert fills this from the order segment of order/<id>/position, and delete and update
         * read it back to build notification URIs.
         */
        public static final String ORDER_ID = "orderId";

        /**
         * Appends the position segment: order/42 becomes order/42/position, the URI for listing
         * and inserting that order's positions.
         */
        public static final Uri contentUri(Uri parentUri)
        {
            return Uri.withAppendedPath(parentUri, "position");
        }
    }

    // Konstanten und Spalten der OrderCoordinates-Tabelle
    public static final class OrderCoordinates
    {
        /**
         * orderCoordinate without an order in the path; query and delete accept it and its
         * numeric-id form.
         */
        public static final Uri directUri = ProviderAuthorities.contentUri(AUTHORITY, "orderCoordinate");

        public static final String ID = "_id";
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lng";
        public static final String ORDER_ID = "orderId";

        /**
         * Appends the coordinate segment: order/42 becomes order/42/coordinate, where insert fills
         * ORDER_ID from the path.
         */
        public static final Uri contentUri(Uri parentUri)
        {
            return Uri.withAppendedPath(parentUri, "coordinate");
        }
    }

    /**
     * Only builds the helper; each operation later asks it for a database through
     * getWritableDatabase. Returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate()
    {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    /**
     * Any URI whose code lies in 0..18 gets one shared type; an unmatched URI (code -1) and codes
     * from 19 upward throw IllegalArgumentException.
     */
    @Override
    public String getType(final Uri uri)
    {
        final int uriId = uriMatcher.match(uri);
        if (uriId >= CONTRACTTYPE_GET && uriId <= GROUP_ASSIGNMENT_FIND)
        {
            // Every typed URI reports the same directory type,
            // "vnd.android.cursor.dir/vnd.torsatec.config", whether it names one row or many.
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torsatec.config";
        }

        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    /**
     * Builds one SQLiteQueryBuilder per call: conditions taken from the path go through
     * appendWhere, which the builder ANDs with the caller's selection, while setTables names the
     * table or view. Several GET cases fall through into the FIND case below them, so the GET part
     * adds its row filter and the FIND part sets the table and runs the query; moving a case label
     * breaks that pairing. delete and update call this method to find their rows, so its filters
     * decide what they change.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        Cursor c;
        String groupBy;
        // Segments after the authority: for order/42/position/7 they are [order, 42, position, 7],
        // so index 1 holds the parent key and index 3 the child key.
        List<String> pathSegments = uri.getPathSegments();
        switch (uriMatcher.match(uri))
        {
        // Any exception from parseLong, not only NumberFormatException, selects the serverId
        // branch; the serverId is quoted with sqlEscapeString before it enters the SQL text.
        case CONTRACTTYPE_GET:
            try
            {
                qb.appendWhere(ContractType.ID + "=" + Long.parseLong(pathSegments.get(1)));
            }
            catch (Exception e)
            {
                qb.appendWhere(ContractType.SERVER_ID + "= " + DatabaseUtils.sqlEscapeString(pathSegments.get(1)));
            }
        // Reached directly or by falling through from CONTRACTTYPE_GET with its filter already
        // appended.
        case CONTRACTTYPE_FIND:
            qb.setTables("contracttype");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Same numeric-or-serverId choice as for contract types; the case then falls through so
        // ORDER_FIND also picks the table or view for a single order.
        case ORDER_GET:
            try
            {
                qb.appendWhere(Order.ID + "=" + Long.parseLong(pathSegments.get(1)));
            }
            catch (Exception e)
            {
                qb.appendWhere(Order.SERVER_ID + "= " + DatabaseUtils.sqlEscapeString(pathSegments.get(1)));
            }

        // Picks the source by a case-insensitive substring test over the selection and projection
        // joined with spaces. Example: projection {name, resourceServerId} with selection
        // "groupServerId = ?" gives "groupserverid = ? name resourceserverid", both flags turn
        // true, and orderGroupAndResourceView is read; with neither column mentioned the plain
        // orders table is used.
        case ORDER_FIND:
            StringBuilder sb = new StringBuilder();
            if (selection != null)
            {
                sb.append(selection.toLowerCase());
            }
            if (projection != null)
            {
                for (final String element : projection)
                {
                    sb.append(' ');
                    sb.append(element.toLowerCase());
                }
            }
            // Being substring tests, any longer name containing groupserverid, groupid or
            // resourceserverid also switches the source, and a literal value in the selection
            // counts as well.
            final boolean groupedBy = sb.toString().contains(Order.GROUP_SERVER_ID.toLowerCase()) || sb.toString().contains(OrderGroupAssignment.GROUP_ID.toLowerCase());
            final boolean resourced = sb.toString().contains(Order.RESOURCE_SERVER_ID.toLowerCase());
            if (resourced && groupedBy)
            {
                qb.setTables("orderGroupAndResourceView");
            }
            else if (groupedBy)
            {
                qb.setTables("orderGroupView");
            }
            else if (resourced)
            {
                qb.setTables("orderResourceView");
            }
            else
            {
                qb.setTables("orders");
            }
            // group by serverId unless the group server id itself is requested
            groupBy = null;
            if (projection != null)
            {
                groupBy = Order.SERVER_ID;
                for (final String s : projection)
                {
                    if (s.equals(Order.GROUP_SERVER_ID))
                    {
                        groupBy = null;
                        break;
                    }
                }
            }
            c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
            break;

        // Read with distinct = true and no path filters; the caller's selection and sort order are
        // used as given, with no limit.
        case PARTNER_FIND:
            c = db.query(true, "orderPartners", projection, selection, selectionArgs, null, null, sortOrder, null);
            break;

        // Business rows by numeric _id or serverId, then the fall-through below sets the table.
        case BUSINESS_GET:
            try
            {
                qb.appendWhere(Business.ID + "=" + Long.parseLong(pathSegments.get(1)));
            }
            catch (Exception e)
            {
                qb.appendWhere(Business.SERVER_ID + "= " + DatabaseUtils.sqlEscapeString(pathSegments.get(1)));
            }
        case BUSINESS_FIND:
            qb.setTables("business");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // The '#' pattern guarantees segment 3 is digits. The trailing " AND " is completed by the
        // orderId condition the next case appends, so order/42/resource/7 filters _id=7 AND
        // orderId=42. The order segment must parse as a long, otherwise NumberFormatException
        // leaves query.
        case ORDERRESOURCE_GET:
            qb.appendWhere(ResourceAssignment.ID + "=" + uri.getPathSegments().get(3) + " AND ");
        case ORDERRESOURCE_FIND:
            qb.appendWhere(ResourceAssignment.ORDER_ID + "=" + Long.parseLong(uri.getPathSegments().get(1)));
            qb.setTables("resourceAssignments");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Direct form: no order condition, only the caller's selection applies.
        case ORDERRESOURCE_DIRECT_FIND:
            qb.setTables("resourceAssignments");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case ORDERRESOURCE_DIRECT_GET:
            qb.appendWhere(ResourceAssignment.ID + "=" + uri.getPathSegments().get(1));
            qb.setTables("resourceAssignments");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Position by _id or serverId, joined by " AND " to the orderId condition ORDERPOS_FIND
        // appends. Example: order/42/position/P9 filters serverId='P9' AND orderId=42, so a
        // position is found only under its own order.
        case ORDERPOS_GET:
            try
            {
                qb.appendWhere(OrderPosition.ID + "=" + Long.parseLong(pathSegments.get(3)) + " AND ");
            }
            catch (Exception e)
            {
                qb.appendWhere(OrderPosition.SERVER_ID + "= " + DatabaseUtils.sqlEscapeString(pathSegments.get(3)) + " AND ");
            }

        case ORDERPOS_FIND:
            qb.appendWhere(OrderPosition.ORDER_ID + "=" + Long.parseLong(pathSegments.get(1)));
            qb.setTables("orderPositions");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Matches serverId only, so a numeric segment is still compared as a quoted string, never
        // as _id.
        case ORDERPOS_GET_DIRECT:
            qb.appendWhere(OrderPosition.SERVER_ID + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
            qb.setTables("orderPositions");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Same " AND " pairing as for resources: order/42/media/5 filters _id=5 AND orderId=42.
        case MEDIA_GET:
            qb.appendWhere(Media.ID + "=" + uri.getPathSegments().get(3) + " AND ");
        case MEDIA_FIND:
            qb.appendWhere(Media.ORDER_ID + "=" + Long.parseLong(uri.getPathSegments().get(1)));
            qb.setTables("media");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Two keys. Segment 1 becomes the contract type _id, directly when numeric or by looking
        // up contracttype.serverId, and an unknown serverId raises SQLException before any cursor
        // is built. Segment 3 then matches the config _id when numeric, or configType otherwise.
        // Example: contractType/ABC/config/unit, with ABC stored under _id 3, filters contractType
        // = 3 AND configType = 'unit'.
        case CONTRACTTYPE_CONFIG_GET:
            try
            {
                qb.appendWhere(ConfigContractType.CONTRACTTYPE_ID + " = " + Long.parseLong(pathSegments.get(1)) + " AND ");
            }
            catch (Exception e)
            {
                Cursor contract_type = null;
                try
                {
                    // The lookup binds the serverId as a ? argument, so it needs no escaping; only
                    // the first matching contract type is used.
                    contract_type = db.query("contracttype", new String[]
                    { ContractType.ID }, ContractType.SERVER_ID + " = ?", new String[]
                    { pathSegments.get(1) }, null, null, null);
                    if (contract_type.moveToNext())
                    {
                        qb.appendWhere(ConfigContractType.CONTRACTTYPE_ID + " = " + contract_type.getInt(0) + " AND ");
                    }
                    else
                    {
                        throw new SQLException("no such contracttype " + uri);
                    }
                }
                finally
                {
                    // close sits in its own try so that a failure while closing, or a null cursor
                    // when db.query itself threw, cannot replace the outcome of the lookup.
                    try
                    {
                        contract_type.close();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
            // The config key segment: numeric means _id, anything else is compared with
            // configType.
            try
            {
                qb.appendWhere(ConfigContractType.ID + " = " + Long.parseLong(pathSegments.get(3)));
            }
            catch (Exception e)
            {
                qb.appendWhere(ConfigContractType.CONFIG_TYPE + " = " + DatabaseUtils.sqlEscapeString(pathSegments.get(3)));
            }
            qb.setTables("configContracttype");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Same contract type resolution as above, without a trailing " AND " because no config key
        // follows.
        case CONTRACTTYPE_CONFIG_FIND:
            try
            {
                qb.appendWhere(ConfigContractType.CONTRACTTYPE_ID + " = " + Long.parseLong(pathSegments.get(1)));
            }
            catch (Exception e)
            {
                Cursor contract_type = null;
                try
                {
                    contract_type = db.query("contracttype", new String[]
                    { ContractType.ID }, ContractType.SERVER_ID + " = ?", new String[]
                    { pathSegments.get(1) }, null, null, null);
                    if (contract_type.moveToNext())
                    {
                        qb.appendWhere(ConfigContractType.CONTRACTTYPE_ID + " = " + contract_type.getInt(0));
                    }
                    else
                    {
                        throw new SQLException("no such contracttype " + uri);
                    }
                }
                finally
                {
                    try
                    {
                        contract_type.close();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
            qb.setTables("configContracttype");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Segment 1 must parse as a long; there is no configType or serverId fallback here.
        case CONTRACTTYPE_CONFIG_GETDIRECT:
            qb.appendWhere(ConfigContractType.ID + " = " + Long.parseLong(pathSegments.get(1)));
            qb.setTables("configContracttype");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // '#' makes segment 1 digits; falls through so GROUP_ASSIGNMENT_FIND sets the table.
        case GROUP_ASSIGNMENT_GET:
           qb.appendWhere(OrderGroupAssignment.ID + "=" + uri.getPathSegments().get(1));
        case GROUP_ASSIGNMENT_FIND:
            qb.setTables("groupAssignments");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Groups by numeric _id or serverId, then the fall-through sets the table.
        case ORDERGROUP_GET:
            try
            {
                qb.appendWhere(OrderGroup.ID + "=" + Long.parseLong(pathSegments.get(1)));
            }
            catch (Exception e)
            {
                qb.appendWhere(OrderGroup.SERVER_ID + "= " + DatabaseUtils.sqlEscapeString(pathSegments.get(1)));
            }
        case ORDERGROUP_FIND:
            qb.setTables("orderGroups");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        case BUSINESS_MEDIA_FIND:
            qb.setTables("businessMedia");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        // '#' makes segment 1 digits, so it is written into the filter as a number.
        case BUSINESS_MEDIA_GET:
            qb.appendWhere(Media.ID + "=" + uri.getPathSegments().get(1));
            qb.setTables("businessMedia");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Resources by numeric _id or serverId, then the fall-through sets the table.
        case RESOURCE_GET:
            try
            {
                qb.appendWhere(Resource.ID + "=" + Long.parseLong(pathSegments.get(1)));
            }
            catch (Exception e)
            {
                qb.appendWhere(Resource.SERVER_ID + "= " + DatabaseUtils.sqlEscapeString(pathSegments.get(1)));
            }
        case RESOURCE_FIND:
            qb.setTables("resources");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Numeric only; a non-numeric keyword id throws NumberFormatException out of query.
        case KEYWORDS_GET:
            qb.appendWhere(Keywords.ID + "=" + Long.parseLong(pathSegments.get(1)));
        case KEYWORDS_FIND:
            qb.setTables("keywords");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // order/42/coordinate/3 filters _id=3 AND orderId=42, the second half coming from the case
        // below.
        case ORDERCOORDINATE_GET:
           qb.appendWhere(OrderCoordinates.ID + "=" + uri.getPathSegments().get(3) + " AND ");
        case ORDERCOORDINATE_FIND:
            qb.appendWhere(OrderCoordinates.ORDER_ID + "=" + Long.parseLong(uri.getPathSegments().get(1)));
            qb.setTables("orderCoordinates");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        // Falls through so the direct list case sets the table; without an id only the caller's
        // selection filters.
        case ORDERCOORDINATE_DIRECT_GET:
            qb.appendWhere(OrderCoordinates.ID + "=" + uri.getPathSegments().get(1));
        case ORDERCOORDINATE_DIRECT_FIND:
            qb.setTables("orderCoordinates");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case BUSINESSCOORDINATE:
            qb.setTables("businessCoordinates");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        case NUMBERSPEC_FIND:
            qb.setTables("numberSpec");
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        // Every registered code has a case above, so only unmatched URIs reach here.
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Each branch inserts the values, treats a row id of 0 or less as failure
     * (SQLiteDatabase.insert returns -1 on error) and throws SQLException, and on success returns
     * a URI ending in the new id. Only table-level and subtable codes are handled. Several
     * branches put extra fields into the caller's ContentValues before inserting, so the passed
     * object comes back modified.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Validate the requested uri
        switch (uriMatcher.match(uri))
        {
        // Returns and notifies contractType/<newId>, the same form query accepts as
        // CONTRACTTYPE_GET.
        case CONTRACTTYPE_FIND:
            long id = db.insert("contracttype", null, values);
            if (id > 0)
            {
                Uri contractTypeUri = ContentUris.withAppendedId(ContractType.CONTENT_URI, id);
                getContext().getContentResolver().notifyChange(contractTypeUri, null);
                return contractTypeUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case ORDERGROUP_FIND:
            long grpId = db.insert("orderGroups", null, values);
            if (grpId > 0)
            {
                Uri groupUri = ContentUris.withAppendedId(OrderGroup.CONTENT_URI, grpId);
                getContext().getContentResolver().notifyChange(groupUri, null);
                return groupUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case GROUP_ASSIGNMENT_FIND:
            long grpAsgId = db.insert("groupAssignments", null, values);
            if (grpAsgId > 0)
            {
                Uri groupUri = ContentUris.withAppendedId(OrderGroupAssignment.CONTENT_URI, grpAsgId);
                getContext().getContentResolver().notifyChange(groupUri, null);
                return groupUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        // The contract type may be named by _id or serverId, resolved the same way as in query; an
        // unknown serverId throws SQLException before anything is inserted.
        case CONTRACTTYPE_CONFIG_FIND:
            long contractTypeId;
            try
            {
                contractTypeId = Long.parseLong(uri.getPathSegments().get(1));
            }
            catch (Exception e)
            {
                Cursor contract_type = null;
                try
                {
                    contract_type = db.query("contracttype", new String[]
                    { ContractType.ID }, ContractType.SERVER_ID + " = ?", new String[]
                    { uri.getPathSegments().get(1) }, null, null, null);
                    if (contract_type.moveToNext())
                    {
                        contractTypeId = contract_type.getLong(0);
                    }
                    else
                    {
                        throw new SQLException("Failed to insert row into " + uri + " - unknown contractType");
                    }
                }
                finally
                {
                    try
                    {
                        contract_type.close();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }

            // Built from the resolved numeric _id even when the request named a serverId, so a
            // successful insert returns contractType/<_id>/config/<configId>; for serverId ABC
            // stored as _id 3 and new row 11 that is contractType/3/config/11.
            final Uri contractTypeUri = ContentUris.withAppendedId(ContractType.CONTENT_URI, contractTypeId);
            // Overwrites any contractType value the caller passed.
            values.put(ConfigContractType.CONTRACTTYPE_ID, contractTypeId);
            long configId = db.insert("configContracttype", null, values);
            if (configId > 0)
            {
                final Uri contractTypeConfigParamsUri = ContentUris.withAppendedId(ConfigContractType.contentUri(contractTypeUri), configId);
                getContext().getContentResolver().notifyChange(contractTypeConfigParamsUri, null);
                return contractTypeConfigParamsUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case ORDER_FIND:
            // partnerId is required: getAsString returns null when it is absent, and calling
            // hashCode on that throws NullPointerException before any row is written.
            values.put(Order.PARTNER__ID, values.getAsString(Order.PARTNER_ID).hashCode());
            // A local id is generated only when both keys are missing; if either is supplied, both
            // are left as given.
            if (!values.containsKey(Order.SERVER_ID) && !values.containsKey(Order.LOCAL_ID))
            {
                String localId = "mdc:" + UUID.randomUUID().toString();
                values.put(Order.LOCAL_ID, localId);
                values.put(Order.SERVER_ID, localId);
            }

            long idOrder = db.insert("orders", null, values);
            if (idOrder > 0)
            {
                Uri orderUri = ContentUris.withAppendedId(Order.CONTENT_URI, idOrder);
                getContext().getContentResolver().notifyChange(orderUri, null);
                return orderUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case BUSINESS_FIND:
            // getDir creates the private directory when needed. The logo path is that directory
            // plus the serverId, so a business row needs a serverId value: new File(dir, null)
            // throws NullPointerException.
            File logoDir = getContext().getDir("businessImages", Context.MODE_PRIVATE);
            values.put(Business.LOGO_FILE_NAME, new File(logoDir, values.getAsString(Business.SERVER_ID)).getAbsolutePath());
            long idBusiness = db.insert("business", null, values);
            if (idBusiness > 0)
            {
                Uri businessUri = ContentUris.withAppendedId(Business.CONTENT_URI, idBusiness);
                getContext().getContentResolver().notifyChange(businessUri, null);
                return businessUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case BUSINESS_MEDIA_FIND:
            String businessExtension = "";
            if (values.containsKey(Media.MIME_TYPE))
            {
                // The extension is the part after the last slash. Example: image/jpeg gives .jpeg,
                // text/plain gives .txt, and a value without a slash such as png gives .png;
                // without mimeType the name has no extension.
                businessExtension = ("text/plain".equals(values.getAsString(Media.MIME_TYPE)) ? ".txt" : "." + values.getAsString(Media.MIME_TYPE).split("\\/")[values.getAsString(Media.MIME_TYPE).split("\\/").length - 1]);
            }

            // A random UUID names the file, so repeated inserts never share a path. Only the path
            // is stored here; no file is created.
            values.put(Media.MEDIA_FILE_NAME, new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID().toString() + businessExtension).getAbsolutePath());

            final long idBusinessMedia = db.insert("businessMedia", null, values);
            if (idBusinessMedia > 0)
            {
                // The request URI plus the id, e.g. bmedia/5, which matches BUSINESS_MEDIA_GET.
                Uri businessMediaUri = ContentUris.withAppendedId(uri, idBusinessMedia);
                getContext().getContentResolver().notifyChange(businessMediaUri, null);
                return businessMediaUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case ORDERPOS_FIND:
            // The order segment must be numeric here; there is no serverId fallback, so a
            // non-numeric one throws NumberFormatException. Example: inserting at
            // order/42/position returns order/42/position/<newId>.
            final long positionOrderId = Long.parseLong(uri.getPathSegments().get(1));
            Uri positionOrderUri = ContentUris.withAppendedId(Order.CONTENT_URI, positionOrderId);

            values.put(OrderPosition.ORDER_ID, positionOrderId);
            long idPos = db.insert("orderPositions", null, values);
            if (idPos > 0)
            {
                Uri posUri = ContentUris.withAppendedId(OrderPosition.contentUri(positionOrderUri), idPos);
                getContext().getContentResolver().notifyChange(posUri, null);
                return posUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case ORDERRESOURCE_FIND:
            // orderId comes from the path, overwriting any passed value; the returned URI,
            // order/42/resource/<newId>, matches ORDERRESOURCE_GET.
            values.put(ResourceAssignment.ORDER_ID, Long.parseLong(uri.getPathSegments().get(1)));
            long idOrderRes = db.insert("resourceAssignments", null, values);
            if (idOrderRes > 0)
            {
                Uri orderResUri = ContentUris.withAppendedId(uri, idOrderRes);
                getContext().getContentResolver().notifyChange(orderResUri, null);
                return orderResUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case MEDIA_FIND:
            // Parsed as a long below; the returned URI is order/<id>/media/<newId>, which matches
            // MEDIA_GET, and openFile on it opens the generated path.
            String mediaOrderId = uri.getPathSegments().get(1);
            String extension = "";
            if (values.containsKey(Media.MIME_TYPE))
            {
                extension = ("text/plain".equals(values.getAsString(Media.MIME_TYPE)) ? ".txt" : "." + values.getAsString(Media.MIME_TYPE).split("\\/")[values.getAsString(Media.MIME_TYPE).split("\\/").length - 1]);
            }

            values.put(Media.MEDIA_FILE_NAME, new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID().toString() + extension).getAbsolutePath());
            values.put(Media.ORDER_ID, Long.parseLong(mediaOrderId));

            final long idMedia = db.insert("media", null, values);
            if (idMedia > 0)
            {
                Uri mediaUri = ContentUris.withAppendedId(uri, idMedia);
                getContext().getContentResolver().notifyChange(mediaUri, null);
                return mediaUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case RESOURCE_FIND:
            long idRes = db.insert("resources", null, values);
            if (idRes > 0)
            {
                Uri resourceUri = ContentUris.withAppendedId(Resource.CONTENT_URI, idRes);
                getContext().getContentResolver().notifyChange(resourceUri, null);
                return resourceUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case KEYWORDS_FIND:
            long idKey = db.insert("keywords", null, values);
            if (idKey > 0)
            {
                Uri keyUri = ContentUris.withAppendedId(Keywords.CONTENT_URI, idKey);
                getContext().getContentResolver().notifyChange(keyUri, null);
                return keyUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        case ORDERCOORDINATE_FIND:
            // Numeric order id from the path, overwriting any passed orderId; returns
            // order/<id>/coordinate/<newId>.
            final long coordinateOrderId = Long.parseLong(uri.getPathSegments().get(1));
            values.put(OrderCoordinates.ORDER_ID, coordinateOrderId);
            long idCoord = db.insert("orderCoordinates", null, values);
            if (idCoord > 0)
            {
                Uri coordUri = ContentUris.withAppendedId(uri, idCoord);
                getContext().getContentResolver().notifyChange(coordUri, null);
                return coordUri;
            }
            throw new SQLException("Failed to insert row into " + uri);

        // This branch and the numberSpec branch send no change notification; each returns the
        // request URI with the new id appended.
        case BUSINESSCOORDINATE:
            long idBusinessCoord = db.insert("businessCoordinates", null, values);
            if (idBusinessCoord > 0)
            {
                return ContentUris.withAppendedId(uri, idBusinessCoord);
            }
            throw new SQLException("Failed to insert row into " + uri);

        case NUMBERSPEC_FIND:
            long idNrSpec = db.insert("numberSpec", null, values);
            if (idNrSpec > 0)
            {
                return ContentUris.withAppendedId(uri, idNrSpec);
            }
            throw new SQLException("Failed to insert row into " + uri);

        // Row-level and direct URIs are not insertable and land here with unmatched URIs.
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Most branches do not delete with the caller's selection directly: they call this class's
     * query with the same URI, selection and arguments, projecting only ids, and delete each
     * returned row by _id. That way path filters, serverId lookups and view choices apply to
     * deletes exactly as they do to reads. The returned count is the sum of the per-row deletes;
     * numberSpec and businessCoordinate delete in one statement instead.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        int count = 0;
        switch (uriMatcher.match(uri))
        {
        case NUMBERSPEC_FIND:
            // The caller's selection goes straight to SQLite; a null selection deletes every row
            // in the table.
            count = db.delete("numberSpec", selection, selectionArgs);
            break;
        // All four resource-assignment forms share one loop; this branch deletes rows without
        // sending change notifications.
        case ORDERRESOURCE_FIND:
        case ORDERRESOURCE_GET:
        case ORDERRESOURCE_DIRECT_FIND:
        case ORDERRESOURCE_DIRECT_GET:
            try
            {
                c = this.query(uri, new String[]
                { ResourceAssignment.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("resourceAssignments", ResourceAssignment.ID + " = ?", new String[]
                    { c.getString(0) });
                }
            }
            finally
            {
                // c stays null if query threw, and the NullPointerException from close is caught
                // here so the original exception propagates unchanged.
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;
        // The notification URI uses the numeric _id read from the cursor, even when the request
        // named the contract type by serverId.
        case CONTRACTTYPE_GET:
        case CONTRACTTYPE_FIND:
            try
            {
                c = this.query(uri, new String[]
                { ContractType.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("contracttype", ContractType.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri contractTypeUri = ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(contractTypeUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // ORDER_ID is projected too so each notification can rebuild
        // order/<orderId>/position/<_id> for the deleted row.
        case ORDERPOS_GET:
        case ORDERPOS_FIND:
            try
            {
                c = this.query(uri, new String[]
                { OrderPosition.ID, OrderPosition.ORDER_ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("orderPositions", OrderPosition.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri posUri = ContentUris.withAppendedId(OrderPosition.contentUri(ContentUris.withAppendedId(Order.CONTENT_URI, c.getLong(1))), c.getLong(0));
                    getContext().getContentResolver().notifyChange(posUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // The selection may name group or resource columns because query switches to the matching
        // view; the delete itself still targets the orders table by _id.
        case ORDER_GET:
        case ORDER_FIND:
            try
            {
                c = this.query(uri, new String[]
                { Order.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("orders", Order.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri orderUri = ContentUris.withAppendedId(Order.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(orderUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case BUSINESS_GET:
        case BUSINESS_FIND:
            try
            {
                c = this.query(uri, new String[]
                { Business.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("business", Business.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri businessUri = ContentUris.withAppendedId(Business.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(businessUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // After the row is deleted, the file at its _data path is removed if it exists; no change
        // notification is sent here.
        case MEDIA_GET:
        case MEDIA_FIND:
            try
            {
                c = this.query(uri, new String[]
                { Media.ORDER_ID, Media.ID, Media.MEDIA_FILE_NAME }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("media", Media.ID + " = ?", new String[]
                    { c.getString(1) });
                    final File file = new File(c.getString(2));
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;
        // A serverId in the path is resolved by query; an unknown one throws SQLException before
        // anything is deleted. ContractType _id is read so the notification URI matches the nested
        // config form.
        case CONTRACTTYPE_CONFIG_FIND:
        case CONTRACTTYPE_CONFIG_GET:
            try
            {
                c = this.query(uri, new String[]
                { ConfigContractType.ID, ConfigContractType.CONTRACTTYPE_ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("configContracttype", ConfigContractType.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri configUri = ContentUris.withAppendedId(ConfigContractType.contentUri(ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(1))), c.getLong(0));
                    getContext().getContentResolver().notifyChange(configUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // Assignments are deleted row by row and each one notifies orderGroupAssignment/<_id>.
        case GROUP_ASSIGNMENT_FIND:
        case GROUP_ASSIGNMENT_GET:
            try
            {
                c = this.query(uri, new String[]
                { OrderGroupAssignment.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("groupAssignments", OrderGroupAssignment.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri grpUri = ContentUris.withAppendedId(OrderGroupAssignment.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(grpUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // Order groups are deleted row by row and each one notifies orderGroup/<_id>.
        case ORDERGROUP_FIND:
        case ORDERGROUP_GET:
            try
            {
                c = this.query(uri, new String[]
                { OrderGroup.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("orderGroups", OrderGroup.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri grpUri = ContentUris.withAppendedId(OrderGroup.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(grpUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // As for order media, the stored file is removed after its row; here _data is column 1
        // because no order id is projected.
        case BUSINESS_MEDIA_FIND:
        case BUSINESS_MEDIA_GET:
            try
            {
                c = this.query(uri, new String[]
                { Media.ID, Media.MEDIA_FILE_NAME }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("businessMedia", Media.ID + " = ?", new String[]
                    { c.getString(0) });
                    final File file = new File(c.getString(1));
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // Resources are deleted by _id and each one notifies resource/<_id>.
        case RESOURCE_FIND:
        case RESOURCE_GET:
            try
            {
                c = this.query(uri, new String[]
                { Resource.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("resources", Resource.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri resourceUri = ContentUris.withAppendedId(Resource.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(resourceUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // Keyword rows are deleted by _id and each one notifies keywords/<_id>.
        case KEYWORDS_FIND:
        case KEYWORDS_GET:
            try
            {
                c = this.query(uri, new String[]
                { Keywords.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("keywords", Keywords.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri keywordsUri = ContentUris.withAppendedId(Keywords.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(keywordsUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // All four coordinate forms share one loop, without change notifications.
        case ORDERCOORDINATE_FIND:
        case ORDERCOORDINATE_GET:
        case ORDERCOORDINATE_DIRECT_FIND:
        case ORDERCOORDINATE_DIRECT_GET:
            try
            {
                c = this.query(uri, new String[]
                { OrderCoordinates.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.delete("orderCoordinates", OrderCoordinates.ID + " = ?", new String[]
                    { c.getString(0) });
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;
        case BUSINESSCOORDINATE:
            // Like numberSpec, deleted in one statement with the caller's selection.
            count = db.delete("businessCoordinates", selection, selectionArgs);
            break;
        // PARTNER_FIND, ORDERPOS_GET_DIRECT and CONTRACTTYPE_CONFIG_GETDIRECT have no delete
        // branch and throw here, as do unmatched URIs.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * Same lookup-then-change pattern as delete: query finds the rows for the URI and selection,
     * then the same ContentValues are applied to each row by _id, and the returned count sums the
     * per-row updates. Values are written as given; the fields insert derives, such as the
     * partnerId hash or file paths, are not recomputed.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        Cursor c = null;
        switch (uriMatcher.match(uri))
        {
        case CONTRACTTYPE_GET:
        case CONTRACTTYPE_FIND:
            try
            {
                c = this.query(uri, new String[]
                { ContractType.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    // The notification is built from the numeric _id, even when the path named a
                    // serverId.
                    count += db.update("contracttype", values, ContractType.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri contractTypeUri = ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(contractTypeUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case ORDERPOS_GET:
        case ORDERPOS_FIND:
            try
            {
                // ORDER_ID is projected so each notification can use the nested
                // order/<orderId>/position/<_id> form.
                c = this.query(uri, new String[]
                { OrderPosition.ID, OrderPosition.ORDER_ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("orderPositions", values, OrderPosition.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri posUri = ContentUris.withAppendedId(OrderPosition.contentUri(ContentUris.withAppendedId(Order.CONTENT_URI, c.getLong(1))), c.getLong(0));
                    getContext().getContentResolver().notifyChange(posUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case ORDER_GET:
        case ORDER_FIND:
            try
            {
                // Because query picks a view from the selection, an update may filter on group or
                // resource columns while writing only to the orders table.
                c = this.query(uri, new String[]
                { Order.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("orders", values, Order.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri orderUri = ContentUris.withAppendedId(Order.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(orderUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case BUSINESS_GET:
        case BUSINESS_FIND:
            try
            {
                c = this.query(uri, new String[]
                { Business.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("business", values, Business.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri businessUri = ContentUris.withAppendedId(Business.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(businessUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case MEDIA_GET:
        case MEDIA_FIND:
            try
            {
                // ORDER_ID is projected but only column 1, the media _id, is used; this branch
                // sends no notifications.
                c = this.query(uri, new String[]
                { Media.ORDER_ID, Media.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("media", values, Media.ID + " = ?", new String[]
                    { c.getString(1) });
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case CONTRACTTYPE_CONFIG_GETDIRECT:
            try
            {
                // Ignores the caller's selection and arguments: the lookup binds segment 1 as _id,
                // on top of the same _id filter query appends for this URI. Example:
                // contractTypeConfig/11 belonging to contract type 3 updates row 11 and notifies
                // contractType/3/config/11.
                c = this.query(uri, new String[]
                { ConfigContractType.ID, ConfigContractType.CONTRACTTYPE_ID }, ConfigContractType.ID + " = ?", new String[]
                { uri.getPathSegments().get(1) }, null);
                while (c.moveToNext())
                {
                    count += db.update("configContracttype", values, ConfigContractType.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri configUri = ContentUris.withAppendedId(ConfigContractType.contentUri(ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(1))), c.getLong(0));
                    getContext().getContentResolver().notifyChange(configUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }

            break;
        case CONTRACTTYPE_CONFIG_GET:
        case CONTRACTTYPE_CONFIG_FIND:
            try
            {
                // The nested form honours the caller's selection and resolves a contract type
                // serverId in the path through query.
                c = this.query(uri, new String[]
                { ConfigContractType.ID, ConfigContractType.CONTRACTTYPE_ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("configContracttype", values, ConfigContractType.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri configUri = ContentUris.withAppendedId(ConfigContractType.contentUri(ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(1))), c.getLong(0));
                    getContext().getContentResolver().notifyChange(configUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case ORDERGROUP_FIND:
        case ORDERGROUP_GET:
            try
            {
                // Order groups are updated by _id and each one notifies orderGroup/<_id>.
                c = this.query(uri, new String[]
                { OrderGroup.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("orderGroups", values, OrderGroup.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri grpUri = ContentUris.withAppendedId(OrderGroup.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(grpUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case GROUP_ASSIGNMENT_FIND:
        case GROUP_ASSIGNMENT_GET:
            try
            {
                // Assignments are updated by _id and each one notifies orderGroupAssignment/<_id>.
                c = this.query(uri, new String[]
                { OrderGroupAssignment.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("groupAssignments", values, OrderGroupAssignment.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri grpUri = ContentUris.withAppendedId(OrderGroupAssignment.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(grpUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case BUSINESS_MEDIA_FIND:
        case BUSINESS_MEDIA_GET:
            try
            {
                // Business media rows are updated without notifications.
                c = this.query(uri, new String[]
                { Media.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("businessMedia", values, Media.ID + " = ?", new String[]
                    { c.getString(0) });
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case RESOURCE_FIND:
        case RESOURCE_GET:
            try
            {
                // Resources are updated by _id and each one notifies resource/<_id>.
                c = this.query(uri, new String[]
                { Resource.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("resources", values, Resource.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri resourceUri = ContentUris.withAppendedId(Resource.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(resourceUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case KEYWORDS_FIND:
        case KEYWORDS_GET:
            try
            {
                // Keyword rows are updated by _id and each one notifies keywords/<_id>.
                c = this.query(uri, new String[]
                { Keywords.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("keywords", values, Keywords.ID + " = ?", new String[]
                    { c.getString(0) });
                    final Uri keywordsUri = ContentUris.withAppendedId(Keywords.CONTENT_URI, c.getLong(0));
                    getContext().getContentResolver().notifyChange(keywordsUri, null);
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        case ORDERCOORDINATE_FIND:
        case ORDERCOORDINATE_GET:
            try
            {
                // Only the nested order/<id>/coordinate forms are updatable; column 1 is the
                // coordinate _id, and no notifications are sent.
                c = this.query(uri, new String[]
                { OrderCoordinates.ORDER_ID, OrderCoordinates.ID }, selection, selectionArgs, null);
                while (c.moveToNext())
                {
                    count += db.update("orderCoordinates", values, OrderCoordinates.ID + " = ?", new String[]
                    { c.getString(1) });
                }
            }
            finally
            {
                try
                {
                    c.close();
                }
                catch (final Exception e1)
                {
                }
            }
            break;

        // Direct resource and coordinate URIs, business coordinates, number specs, partners and
        // direct positions have no update branch and throw here.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * openFileHelper queries this provider for the URI's _data column and opens that path in the
     * given mode, so it serves rows that carry _data: business rows, with the logo path, and order
     * or business media rows. It throws FileNotFoundException when the query finds no row or more
     * than one.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return openFileHelper(uri, mode);
    }

    /**
     * Goes through the ContentResolver rather than dbHelper, so it works from any component
     * holding a Context. reportType is compared with the two ordinals written as decimal strings,
     * and the result is true when at least one contract type has either report type.
     */
    public static boolean hasTransportationReports(Context context)
    {
        Cursor c = null;
        try
        {
            c = context.getContentResolver().query(ContractType.CONTENT_URI, new String[]
            { ContractType.ID }, ContractType.REPORT_TYPE + " IN (?,?)", new String[]
            { Integer.toString(ReportType.TRANSPORTATION_LOAD.ordinal()), Integer.toString(ReportType.TRANSPORTATION_UNLOAD.ordinal()) }, null);
            return c.getCount() > 0;
        }
        finally
        {
            // Closing is guarded so a close failure does not replace the boolean result already
            // being returned.
            try
            {
                c.close();
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Returns the name of the first resource whose serverId equals the argument, or the literal
     * ??? when none matches; the value is bound as a ? argument, so it needs no escaping.
     */
    public static String getResourceName(final String resourceServerId, final Context context)
    {
        Cursor c = null;
        try
        {
            c = context.getContentResolver().query(Resource.CONTENT_URI, new String[]
            { Resource.NAME }, Resource.SERVER_ID + " = ?", new String[]
            { resourceServerId }, null);
            if (c.moveToNext())
            {
                return c.getString(0);
            }

            return "???";
        }
        finally
        {
            // As above, a failure while closing is swallowed so it cannot replace the name already
            // being returned.
            try
            {
                c.close();
            }
            catch (Exception e)
            {

            }
        }
    }

}
