/*
 * Stand-in for the file logger library (logging.file.core is not served here): a log file named after the
 * logger in the app's files folder, written by its LogWriter.
 */
package logging.file.core;

import android.content.Context;

import java.io.File;

public class FileLogger {
    /** The logger made last. */
    public static FileLogger current;

    public final LogWriter writer;

    public FileLogger(Context context, String name) {
        writer = new LogWriter(new File(context.getFilesDir(), name + ".log"));
    }
}
