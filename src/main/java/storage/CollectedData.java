package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The collected data, one table per kind, in the database that DatabaseSizeGuard trims. Each call
 * opens and closes the database under one lock, so a trimmed file is simply created anew.
 */
public class CollectedData extends SQLiteOpenHelper {

    public static final String EVENTS = "events";
    public static final String WIFI_SCANS = "wifi_scans";
    public static final String WIFI_INFO = "wifi_info";
    public static final String GEOFENCE_TRANSITIONS = "geofence_transitions";

    /** The database's file name, which DatabaseSizeGuard trims. */
    public static final String DATABASE_NAME = "koala.db";

    private static final String LOCATION_COLUMNS = "latitude REAL, longitude REAL, accuracy REAL";

    private CollectedData(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + EVENTS + " (id INTEGER PRIMARY KEY, time INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE " + WIFI_SCANS + " (id INTEGER PRIMARY KEY, time INTEGER, bssid TEXT, ssid TEXT,"
                + " level INTEGER, frequency INTEGER, capabilities TEXT, " + LOCATION_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + WIFI_INFO + " (id INTEGER PRIMARY KEY, time INTEGER, bssid TEXT, ssid TEXT,"
                + " rssi INTEGER, link_speed INTEGER, frequency INTEGER, " + LOCATION_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + GEOFENCE_TRANSITIONS + " (id INTEGER PRIMARY KEY, time INTEGER,"
                + " transition INTEGER, " + LOCATION_COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A new row for the table, stamped with the current time and the location when there is one.
     */
    public static ContentValues newRow(Location location) {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        if (location != null) {
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.getAccuracy());
        }
        return values;
    }

    /**
     * Inserts the rows in one transaction, so a batch opens and commits the database once.
     */
    public static synchronized void insert(Context context, String table, ContentValues... rows) {
        try (CollectedData data = new CollectedData(context)) {
            SQLiteDatabase db = data.getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues row : rows) {
                    db.insert(table, null, row);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Every row of the table in insertion order, each as column name to value.
     */
    public static synchronized List<Map<String, Object>> read(Context context, String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (CollectedData data = new CollectedData(context);
             Cursor cursor = data.getReadableDatabase().query(table, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row.put(cursor.getColumnName(i), cursor.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_NULL: row.put(cursor.getColumnName(i), null); break;
                        default: row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Deletes the rows that were read, up to the last of them, and keeps any added since.
     */
    public static synchronized void deleteUpTo(Context context, String table, List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) return;
        Object lastId = rows.get(rows.size() - 1).get("id");
        try (CollectedData data = new CollectedData(context)) {
            data.getWritableDatabase().delete(table, "id <= ?", new String[]{String.valueOf(lastId)});
        }
    }
}
