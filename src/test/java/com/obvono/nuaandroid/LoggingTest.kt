/*
 * Checks what the app's Timber trees do with a line: which levels reach the crash-report log,
 * logcat and app.log in filesDir, and how the caller's class, line and method are named. It also
 * checks how throwables and tags are reported and how an overlong line is split. The
 * FirebaseCrashlytics instance here exposes its logs, exceptions and custom keys as collections
 * the tests read; these and the shadow log are cleared before each test. File lines are read
 * through waitFor because they may be written after the logging call returns.
 */
package com.obvono.nuaandroid

import android.util.Log
import android.webkit.ConsoleMessage
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obvono.nuaandroid.activities.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

class LoggingTest : AppTest() {
    private val crashlytics = FirebaseCrashlytics.getInstance()
    private val logFile get() = File(app.filesDir, "app.log")

    @Before
    fun clearReports() {
        crashlytics.logs.clear()
        crashlytics.exceptions.clear()
        ShadowLog.clear()
    }

    private fun fileLines(count: Int): List<String> {
        waitFor { logFile.exists() && logFile.readLines().size >= count }
        return logFile.readLines()
    }

    @Test
    fun plantedTreeSendsALineToTheCrashReportsAndTheFileLog() {
        assertTrue(crashlytics.collectionEnabled)
        assertEquals(setOf("userAgent", "webViewPackageInfo"), crashlytics.customKeys.keys)

        // The stack frame of this statement, plus one, gives the line of the Timber call below it,
        // which is the line the trees must report.
        val line = Throwable().stackTrace[0].lineNumber + 1
        Timber.i("started %d", 1)

        assertEquals(listOf("LoggingTest.plantedTreeSendsALineToTheCrashReportsAndTheFileLog(LoggingTest.kt:$line): started 1"), crashlytics.logs)
        assertEquals(listOf("file=LoggingTest.kt line=$line fun=plantedTreeSendsALineToTheCrashReportsAndTheFileLog started 1"), fileLines(1))
    }

    @Test
    fun levelsDecideWhereALineGoes() {
        Timber.v("verbose")
        Timber.d("debug")
        Timber.i("info")
        val line = Throwable().stackTrace[0].lineNumber + 1
        Timber.w("warn")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.webView).webChromeClient.onConsoleMessage(ConsoleMessage("broken", "page.js", 3, ConsoleMessage.MessageLevel.ERROR))

        // Of the four Timber calls, only info and warn reach the crash-report log.
        assertEquals(listOf("info", "warn"), crashlytics.logs.take(2).map { it.substringAfter(": ") })
        assertTrue(crashlytics.logs.any { it.endsWith("console source='page.js' line=3 message='broken'") })
        // Only the warning and the page's console error reach logcat; lower levels do not.
        val logcat = ShadowLog.getLogs().filter { it.tag == "LoggingTest" || it.msg.contains("console source") }
        assertEquals(listOf(Log.WARN to "levelsDecideWhereALineGoes(LoggingTest.kt:$line): warn", Log.ERROR to "console"),
            logcat.map { it.type to if (it.msg.contains("console")) "console" else it.msg })
    }

    @Test
    fun tagsThrowablesAndAnonymousClassesAreNamed() {
        val failure = IllegalStateException("boom")
        val line = Throwable().stackTrace[0].lineNumber + 1
        Timber.tag("Custom").e(failure, "failed")
        object : Runnable {
            override fun run() = Timber.w("inside")
        }.run()

        assertTrue(crashlytics.logs[0].startsWith("Custom tagsThrowablesAndAnonymousClassesAreNamed(LoggingTest.kt:$line): failed\n"))
        // A call from an anonymous class is named by the class and method that enclose it.
        assertTrue(crashlytics.logs[1].startsWith("LoggingTest\$tagsThrowablesAndAnonymousClassesAreNamed.run("))
        assertEquals(listOf(failure), crashlytics.exceptions)
        assertTrue(fileLines(1)[0].endsWith("throwable='boom' failed"))
    }

    @Test
    fun longLinesAreWrittenInChunks() {
        Timber.i("x".repeat(140_000))

        val lines = fileLines(3)
        // Each full chunk is 65536 characters; the last one holds the rest. With a prefix of p
        // characters before the x's, the line is p + 140000 long, and after two chunks (131072
        // characters) p + 8928 are left.
        assertEquals(listOf(65536, 65536), lines.take(2).map { it.length })
        assertEquals(140_000 + lines[0].indexOf('x') - 2 * 65536, lines[2].length)
    }
}
