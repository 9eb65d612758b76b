/*
 * Logging helpers for debug builds: the Context overloads of debug, error, info and warn write to
 * Logcat and, on a new thread, append a timestamped line to a log file, but only while
 * TeltaTix.DEBUG_MODE is set. The Object, String and Class overloads, and noOp, do nothing and
 * return 0 where they return a value. LogFileOutputStream separately mirrors bytes written to a
 * wrapped stream into System.out and a file on external storage.
 */
package com.teltatix.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import analytics.util.ExternalFileLogger;

import com.teltatix.sdk.IntegrationChecker;
import com.teltatix.sdk.TeltaTix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.support.MetricsHelper;

public class DebugLogger {
    public static String tag = "TeltaTix";
    /**
     * Derived from tag once when the class loads, so changing tag later at run time does not
     * change debugTag or logFileName.
     */
    public static String debugTag = tag + "/DEBUG";
    public static String logFileName = tag + ".txt";
    public static int jsonIndent = 4;

    public static int debug(Context context, String message) {
        if (TeltaTix.DEBUG_MODE) {
            writeToFile(context, message);
            return Log.d(debugTag, message);
        }
        return 0;
    }

    /**
     * Returns 0 and logs nothing whatever the flags are; callers passing `this` therefore produce
     * no output.
     */
    public static int debug(Object object, String message) {
        return 0;
    }

    public static int debug(String tag, String message) {
        return 0;
    }

    public static int debug(Class<?> cls, String message) {
        return 0;
    }

    /**
     * Pretty-prints with jsonIndent spaces; text that starts with neither '{' nor '[' falls
     * through and logs nothing.
     */
    private static void logJson(String tag, String json) {
        if (TextUtils.isEmpty(json)) {
            Log.d(tag, "Empty/Null json content");
            return;
        }

        try {
            if (json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                String message = jsonObject.toString(jsonIndent);
                Log.d(tag, message);
                return;
            }
            if (json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                String message = jsonArray.toString(jsonIndent);
                Log.d(tag, message);
                return;
            }
        } catch (JSONException e) {
            // Prefers the cause's message when present, then logs it above the raw text so
            // malformed input is still visible.
            String reason = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            Log.d(tag, reason + "\n" + json);
        }

    }

    public static int error(Context context, String message) {
        if (TeltaTix.DEBUG_MODE) {
            writeToFile(context, message);
            return Log.e(debugTag, message);
        }
        return 0;
    }

    public static int info(Context context, String message) {
        if (TeltaTix.DEBUG_MODE) {
            writeToFile(context, message);
            return Log.i(debugTag, message);
        }
        return 0;
    }

    public static void noOp(Object o, String message) {
    }

    public static int info(Object o, String message) {
        return 0;
    }

    /**
     * Needs both DEBUG_MODE and SHOW_JSON; the file gets the raw text, not the indented form.
     */
    public static void logJsonAndWrite(Context context, String message) {
        if (TeltaTix.DEBUG_MODE) {
            if (TeltaTix.SHOW_JSON) {
                logJson(debugTag, message);
                writeToFile(context, message);
            }
        }
    }

    /**
     * Starts one new thread per message, so lines from rapid calls may reach the file in a
     * different order than they were logged.
     */
    private static void writeToFile(final Context context, String message) {
        new TimestampedLogWriter(context, message).start();
    }

    public static int warn(Context context, String message) {
        if (TeltaTix.DEBUG_MODE) {
            writeToFile(context, message);
            return Log.w(debugTag, message);
        }
        return 0;
    }

    /**
     * Tees each byte into the target stream, System.out, and the external-storage file named by
     * logFileName.
     */
    public static class LogFileOutputStream extends OutputStream {
        private OutputStream target;

        public LogFileOutputStream(OutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int oneByte) throws IOException {
            target.write(oneByte);
            System.out.write(oneByte);
            String fileName = DebugLogger.logFileName;
            char c = (char) oneByte;

            // Locks on ExternalFileLogger's class so appends from concurrent writers through this
            // stream do not interleave.
            synchronized (ExternalFileLogger.class) {

                File sdCard = Environment.getExternalStorageDirectory();

                File file = new File(sdCard, fileName);

                FileWriter fileWriter = null;
                BufferedWriter bufferedWriter = null;

                try {
                    fileWriter = new FileWriter(file, true);
                    bufferedWriter = new BufferedWriter(fileWriter);
                    // The file is opened, written and closed again for every single byte, and the
                    // value is cast to a char before writing.
                    bufferedWriter.write(c);
                    bufferedWriter.flush();
                } catch (Exception e) {
                    // This Class overload of debug does nothing, so write failures are dropped
                    // silently while the target and System.out writes still happen.
                    debug(ExternalFileLogger.class, "Exception: " + e.getMessage());
                } finally {
                    try {
                        if (bufferedWriter != null) {
                            bufferedWriter.close();
                        }
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (IOException ex) {
                    }
                }

            }
        }

        /**
         * Only the target is closed or flushed; System.out and the file are left alone.
         */
        @Override
        public void close() throws IOException {
            if (target != null) {
                target.close();
            }
        }

        @Override
        public void flush() throws IOException {
            if (target != null) {
                target.flush();
            }
        }
    }

    public static class TimestampedLogWriter extends Thread {
        public Context context;
        public String message;

        public TimestampedLogWriter(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                IntegrationChecker integrationChecker = new IntegrationChecker(context);
                // Writes nothing unless the storage permission check passes; a missing package
                // name is reported to metrics instead.
                if (integrationChecker.checkStoragePermissions(packageInfo)) {
                    long currentTimestamp = System.currentTimeMillis();
                    Date date = new Date(currentTimestamp);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                    String dateFormatted = formatter.format(date);
                    // Replaces the message field with the prefixed text, e.g. the formatted time,
                    // then ": ", then the original message.
                    message = dateFormatted + ": " + this.message;
                    ExternalFileLogger.appendLine(logFileName, message);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MetricsHelper.logException(e);
            }
        }
    }

}
