/*
 * Stand-in for the file logger library's writer (logging.file.core is not served here): lines queued by
 * write() are appended to the file by its thread, once started, until the thread is interrupted.
 */
package logging.file.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogWriter {
    public final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    public final Thread thread;
    public volatile boolean started;

    public LogWriter(File file) {
        thread = new Thread(() -> {
            try (Writer out = new FileWriter(file, true)) {
                while (true) {
                    out.write(queue.take());
                    out.write('\n');
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // Interrupted when a new logger replaces this one; the file is closed.
            }
        }, "LogWriter " + file.getName());
        thread.setDaemon(true);
    }

    public void write(String line) {
        queue.add(line);
    }
}
