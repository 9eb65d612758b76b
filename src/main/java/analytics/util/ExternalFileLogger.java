/*
 * Appends one line of text to a named file at the root of external storage, with a newline after
 * it. Because the method is static and synchronized, calls within this process run one at a time
 * and their lines do not interleave.
 */
package analytics.util;

import android.os.Environment;

import com.teltatix.sdk.util.DebugLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ExternalFileLogger {

    public synchronized static void appendLine(String fileName, String line) {
        File root = Environment.getExternalStorageDirectory();

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        File dest = new File(root, fileName);
        try {
            // The true flag opens the file in append mode, so earlier lines are kept and a missing
            // file is created.
            fileWriter = new FileWriter(dest, true);
            bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.append(line);
            bufferedWriter.newLine();
            bufferedWriter.flush();
        }  catch (Exception exception) {
            DebugLogger.debug(ExternalFileLogger.class, "Exception: " + exception.getMessage());
        } finally {
            // Closing the buffered writer also closes the FileWriter, which makes the second close
            // a no-op. Errors while closing are ignored.
            try {
                if (bufferedWriter != null) bufferedWriter.close();
                if (fileWriter != null) fileWriter.close();
            } catch (IOException e) {

            }
        }
    }

}
