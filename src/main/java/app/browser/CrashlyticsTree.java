/*
 * Timber tree that finds the calling class, method, file and line from a fresh stack trace, then
 * forwards each log call to logcat (WARN and above) and to the file logger and Crashlytics (INFO
 * and above). The file logger's writer thread is started lazily by the first message that reaches
 * it. Either sink may be null and is then skipped.
 */
package app.browser;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.regex.Pattern;

import logging.file.core.FileLogger;
import logging.file.core.LogWriter;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {
  /**
   * Strips a trailing run of anonymous-class suffixes, so "app.x.Foo$1$2" becomes "app.x.Foo".
   */
  public static final Pattern anonymousClassSuffix = Pattern.compile("(\\$\\d+)+$");

  public final FirebaseCrashlytics crashlytics;
  public final FileLogger fileLogger;

  public CrashlyticsTree(FirebaseCrashlytics crashlytics, FileLogger fileLogger) {
    this.crashlytics = crashlytics;
    this.fileLogger = fileLogger;
  }

  @Override
  public void log(int priority, String tag, String message, Throwable t) {

    Exception e = new Exception();
    StackTraceElement[] stackTrace = e.getStackTrace();

    // skip the first stack elements that internal to timber
    int id = 2;
    StackTraceElement element = null;
    // Walks past frames whose class starts with "timber.log."; if it runs off the end, element is
    // null and the empty names and line -1 below are used.
    while (true) {
      if (id < stackTrace.length) {
        element = stackTrace[id];
        if (element.getClassName().startsWith("timber.log.")) {
          id++;
          continue;
        }
      } else {
        element = null;
      }
      break;
    }

    String className = "";
    String method = "";
    String fileName = "";
    int line = -1;
    if (element != null) {
      line = element.getLineNumber();
      className = element.getClassName();
      // Example: "app.session.SessionManager$1" loses "$1", then everything up to the last dot,
      // giving "SessionManager". With no dot, lastIndexOf is -1 and substring(0) keeps the whole
      // name.
      className = anonymousClassSuffix.matcher(className).replaceAll("");
      int index = className.lastIndexOf(".");
      className = className.substring(index + 1);
      method = element.getMethodName();
      fileName = element.getFileName();
    }

    if (tag == null) {
      tag = className;
    }

    // Produces text like "clearSession(SessionManager.java:42): sessionData=removed", sent to the
    // logcat method for this priority.
    if (priority >= Log.WARN) {
      String newMessage = method + "(" + fileName + ":" + line + "): " + message;
      switch (priority) {
        case Log.ERROR:
          if (t != null) {
            Log.e(tag, newMessage, t);
          } else {
            Log.e(tag, newMessage);
          }
          break;
        case Log.ASSERT:
          if (t != null) {
            Log.wtf(tag, newMessage, t);
          } else {
            Log.wtf(tag, newMessage);
          }
          break;
        case Log.INFO:
          if (t != null) {
            Log.i(tag, newMessage, t);
          } else {
            Log.i(tag, newMessage);
          }
          break;
        case Log.VERBOSE:
          if (t != null) {
            Log.v(tag, newMessage, t);
          } else {
            Log.v(tag, newMessage);
          }
          break;
        case Log.DEBUG:
          if (t != null) {
            Log.d(tag, newMessage, t);
          } else {
            Log.d(tag, newMessage);
          }
          break;
        case Log.WARN:
          if (t != null) {
            Log.w(tag, newMessage, t);
          } else {
            Log.w(tag, newMessage);
          }
          break;
        default:
          break;
      }
    }

    if (priority >= Log.INFO) {
      if (fileLogger != null) {
        String formattedMessage = "file=" + fileName + " line=" + line + " fun=" + method;
        if (t != null) {
          formattedMessage += " throwable='" + t.getMessage() + "'";
        }
        formattedMessage += " " + message;

        LogWriter writer = fileLogger.writer;
        // Locking on the writer means that when several threads log at once, only one of them
        // starts the thread.
        synchronized (writer) {
          if (!writer.started) {
            writer.thread.start();
            writer.started = true;
          }
        }
        // messages longer than 65536 characters are written in chunks
        if (formattedMessage.length() > 65536) {
          int length = formattedMessage.length();
          // Example: 150000 characters give 2 full chunks plus 1 for the remainder, so 3 writes of
          // 65536, 65536 and 18928 characters.
          int chunkCount = length / 65536 + (length % 65536 > 0 ? 1 : 0);
          int start = 0;
          for (int chunk = 0; chunk < chunkCount; chunk++) {
            if (chunk < chunkCount - 1) {
              writer.write(formattedMessage.substring(start, start + 65536));
            } else {
              writer.write(formattedMessage.substring(start));
            }
            start += 65536;
          }
        } else {
          writer.write(formattedMessage);
        }
      }

      if (crashlytics != null) {
        String newMessage = "";
        // When the tag was defaulted to the class name, it is joined to the method as
        // "Class.method"; a custom tag is followed by a space instead.
        newMessage = tag.equals(className) ? newMessage + className + "." : newMessage + tag + " ";
        newMessage = newMessage + method + "(" + fileName + ":" + line + "): " + message;
        crashlytics.log(newMessage);
        if (t != null) {
          // The throwable is also sent as a recorded non-fatal exception, besides the text log
          // line.
          crashlytics.recordException(t);
        }
      }
    }
  }
}
