/*
 * Keeps a process-wide, timestamped in-memory log of the most recent 512 messages, while also
 * echoing each message to standard output. Every access to the list is synchronized on it, so
 * getLines appends a consistent snapshot to the caller's builder.
 */
package com.dormerex.cyberlib.common;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

public class SupportLog {
    private static final int MAX_ENTRIES = 512;

    private static final LinkedList<String> lines = new LinkedList<>();

    /**
     * DateFormat is not thread-safe; here it is only used inside the lock on lines.
     */
    private static final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public static void log(String msg) {
        Date now = new Date();
        synchronized (lines){
            String fullLog = formatter.format(now) + ": " + msg;
            lines.add(fullLog);
            // Drops the oldest entries so at most 512 remain.
            while (lines.size() > MAX_ENTRIES) {
                lines.removeFirst();
            }
        }

        System.out.println(msg);
    }

    public static void clear(){
        synchronized (lines){
            lines.clear();
        }
        log("Cleared");
    }

    public static void getLines(StringBuilder sb){
        synchronized (lines){
            for (String l : lines) {
                sb.append(l).append('\n');
            }
        }
    }

    public static void log(Exception e) {
        log(compactStackTrace(e));
    }

    private static String compactStackTrace(Exception e){

        String s = Util.exceptionToString(e);
        // Shortens frames of this library's own classes by stripping the package prefix.
        s = s.replace("at com.dormerex.cyberlib.", "at ");

        return s;
    }

    public static void log(String msg, Exception e) {
        log(msg + "\n" + compactStackTrace(e));
    }

}
