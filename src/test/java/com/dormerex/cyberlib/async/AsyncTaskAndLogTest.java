/*
 * Checks how AbstractAsyncTask reports to its IASyncTaskCallback, and SupportLog's bounded,
 * timestamped line buffer. Each callback method appends one string to events, so a test compares
 * the whole ordered list at once. The task runs on the test thread through a direct executor, and
 * the main looper is idled so reports posted to it are delivered before the asserts.
 */
package com.dormerex.cyberlib.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dormerex.cyberlib.common.ICancellable;
import com.dormerex.cyberlib.common.SupportLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskAndLogTest {

    private final List<String> events = new ArrayList<>();

    /**
     * One entry per report: "progress/size", the varargs through Arrays.toString, "complete
     * <result>", "cancelled" or "exception".
     */
    private final IASyncTaskCallback<String> callback = new IASyncTaskCallback<String>() {
        public void progressUpdate(int progress, int size) { events.add(progress + "/" + size); }
        public void progressUpdate(String... value) { events.add(Arrays.toString(value)); }
        public void onComplete(String record) { events.add("complete " + record); }
        public void onCancelled() { events.add("cancelled"); }
        public void onException(Exception exception) { events.add("exception"); }
    };

    private static class Upper extends AbstractAsyncTask<String, String> {
        Upper(IASyncTaskCallback<String> callback) {
            super(callback);
        }

        @Override
        protected String doInBackground(String... input) {
            // Reported as "3/10", then "[half, way]"; the input "done" comes back as "DONE".
            updateProgress(3, 10);
            publishTaskProgress("half", "way");
            return input[0].toUpperCase();
        }
    }

    @Test
    public void taskReportsProgressThenItsResult() {
        // Runnable::run runs the background work synchronously on this thread, so no worker thread
        // needs waiting for.
        new Upper(callback).executeOnExecutor(Runnable::run, "done");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("3/10", "[half, way]", "complete DONE"), events);
    }

    @Test
    public void cancelledTaskReportsItAndStopsAtItsNextCheck() {
        Upper task = new Upper(callback);
        // Cancelled before it ever runs: only "cancelled" is reported, with no result.
        task.cancel(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancelled"), events);
        assertThrows(ICancellable.CancelException.class, () -> task.checkCancel(0));
    }

    /**
     * getLines appends the buffered lines separated by '\n'; splitting gives one entry per line.
     */
    private static String[] logLines() {
        StringBuilder lines = new StringBuilder();
        SupportLog.getLines(lines);
        return lines.toString().split("\n");
    }

    @Test
    public void logKeepsTheNewestTimedLines() throws Exception {
        SupportLog.clear();
        for (int i = 0; i < 600; i++) {
            SupportLog.log("line " + i);
        }
        String[] lines = logLines();
        assertEquals(512, lines.length);
        assertTrue(lines[0].endsWith(": line 88"));
        assertTrue(lines[511].endsWith(": line 599"));
        // DateFormat.parse reads from the start of the line and throws ParseException unless it
        // opens with a short date and time.
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(lines[0]);

        // clear leaves a single "Cleared" entry rather than an empty buffer.
        SupportLog.clear();
        assertEquals(1, logLines().length);
        assertTrue(logLines()[0].endsWith(": Cleared"));

        // A logged exception follows its message as the exception's own text and then its stack
        // frames.
        SupportLog.log("failed", new IllegalStateException("boom"));
        StringBuilder log = new StringBuilder();
        SupportLog.getLines(log);
        assertTrue(log.toString().contains(": failed\njava.lang.IllegalStateException: boom\n\tat "
                + "async.AsyncTaskAndLogTest.logKeepsTheNewestTimedLines"));
    }
}
