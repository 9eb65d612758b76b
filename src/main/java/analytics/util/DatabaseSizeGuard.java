/*
 * Deletes the collected-data database once its file on disk grows past 12 MiB. It logs the
 * measured size on every call and a warning when it deletes the database.
 */
package analytics.util;

import android.content.Context;

import com.teltatix.sdk.util.DebugLogger;

import java.io.File;

import app.context.ContextHolder;

import storage.CollectedData;

public class DatabaseSizeGuard {

    public static void trimOversizedDatabase(Context context) {
        ContextHolder contextHolder = new ContextHolder(context);
        File file = contextHolder.context.getDatabasePath(CollectedData.DATABASE_NAME);

        // The limit is 12 * 1024 * 1024 = 12,582,912 bytes, and the test is strictly greater, so a
        // file of exactly that size is kept. File.length() returns 0 for a missing file, so a
        // missing database is never deleted.
        long megabytes = 1024 * 1024;
        long fileSize = file.length();
        boolean exceeded = fileSize > (megabytes * 12);
        DebugLogger.debug(DatabaseSizeGuard.class, "Database Size: " + fileSize);
        if (exceeded) {
            context.deleteDatabase(CollectedData.DATABASE_NAME);
            DebugLogger.debug(DatabaseSizeGuard.class, "Database removed");
            DebugLogger.warn(context, "Removing database (maximal size is exceeded)");
        }
    }
}
