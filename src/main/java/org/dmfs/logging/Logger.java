package org.dmfs.logging;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Logger that forwards messages to {@link Log} if the log-level matches. It can also send messages to a file.
 */
public final class Logger
{
    /**
     * Mapping of log levels to single characters.
     */
    private final static char[] LEVEL_CHARS = { 'V', // VERBOSE
            'D', // DEBUG
            'I', // INFOS
            'W', // WARNING
            'E', // ERROR
            'A' // ASSERT
    };

    /**
     * The level for logging to logcat. Defaults to {@link Log#VERBOSE} but can be adjusted using {@link #setLogcatLevel(int)}.
     */
    private static ThreadLocal logcatLevel = new LogcatLevelHolder();

    /**
     * The level for logging to a file. Defaults to no logging at all.
     */
    private final static ThreadLocal fileLogLevel = new FileLogLevelHolder();

    /**
     * Holds the writer for the current log file.
     */
    private final static ThreadLocal logWriter = new ThreadLocal();

    /**
     * Holds the current flush interval. Default is 0, which means no flushing at all. 1 flushes after every log statement. Values > 1 flush at an
     * interval.
     */
    private final static ThreadLocal flushInterval = new FlushIntervalHolder();

    /**
     * Keeps track of the flush count;
     */
    private final static ThreadLocal flushCounter = new FlushCounterHolder();


    /**
     * Write a message to the log. The priority must be high enough for message to end up either in the log file or in logcat or both.
     * 
     * @param level
     *            The log level.
     * @param tag
     *            The Tag.
     * @param msg
     *            The message.
     * @return The result of {@link Log#println(int, String, String)} or 0 if the message was not sent to logcat.
     */
    private static int println(int level, String tag, String msg)
    {
        // log to file if necessary

        if (level >= ((Integer) fileLogLevel.get()).intValue()) // check log level
        {
            // check if we have a writer
            final BufferedWriter writer = (BufferedWriter) logWriter.get();
            // Without an open writer on this thread, file logging is skipped even if the level
            // passes.
            if (writer != null)
            {
                try
                {
                    final Time now = new Time("UTC");
                    now.setToNow();
                    // Log levels run from VERBOSE (2) to ASSERT (7), hence the offset, e.g. WARN
                    // (5) maps to index 3, 'W'. Levels outside that range are written as '-'.
                    final char level_char = (level >= Log.VERBOSE && level <= Log.ASSERT ? LEVEL_CHARS[level - Log.VERBOSE] : '-'); // map log level to char
                    writer.write(String.format("%s %c %s %s\n", now.format2445(), level_char, tag, msg)); // write out

                    if (((Integer) flushInterval.get()).intValue() > 0) // check flush interval
                    {
                        // The counter wraps at the interval and the writer flushes when it reaches
                        // 0. With interval 3 it flushes after the 3rd, 6th, 9th message. With
                        // interval 1 it flushes after every message.
                        flushCounter.set((((Integer) flushCounter.get()).intValue() + 1) % ((Integer) flushInterval.get()).intValue()); // increase flush
                        // counter
                        if (((Integer) flushCounter.get()).intValue() == 0)
                        {
                            writer.flush();
                        }
                    }

                }
                catch (IOException e)
                {
                    // A failed file write is printed and dropped, and the message still goes to
                    // logcat.
                    e.printStackTrace();
                }
            }
        }

        // log to logcat

        return level >= ((Integer) logcatLevel.get()).intValue() ? android.util.Log.println(level, tag, msg) : 0;
    }


    /**
     * Works similar to {@link Log#v}.
     * 
     * Send a {@link Log#VERBOSE} log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static int v(String tag, String msg)
    {
        // Skips the isLoggable check because no stack trace has to be built for this message.
        return println(Log.VERBOSE, tag, msg);
    }


    /**
     * Works similar to {@link Log#v}.
     * 
     * Send a {@link Log#VERBOSE} log message also logging the specified exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param t
     *            An exception to log
     */
    public static int v(String tag, String msg, Throwable t)
    {
        // Checked first so the stack trace string is only built when the message can reach a file
        // or logcat.
        if (isLoggable(tag, Log.VERBOSE))
        {
            return println(Log.VERBOSE, tag, msg + '\n' + getStackTraceString(t));
        }

        return 0;
    }


    /**
     * Returns the stack trace of the given {@link Throwable} as a String, or an empty String if it is <code>null</code>.
     * 
     * @param tr
     *            An exception to log
     */

    private static String getStackTraceString(Throwable tr)
    {
        if (tr == null)
        {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }


    /**
     * Closes the current log file. No messages are written to a file until you call {@link #openLogFile(Context, String, boolean)} again.
     * 
     * @throws IOException
     */
    public synchronized static void closeLogFile() throws IOException
    {
        final BufferedWriter out = (BufferedWriter) logWriter.get();
        if (out != null)
        {
            // Closing writes out any buffered lines. The remove makes println on this thread find
            // no writer afterwards.
            out.close();
            logWriter.remove();
        }
    }


    /**
     * Set the log level for logcat. Only messages with at least this log-level are sent to logcat.
     * 
     * @param level
     *            The log level. Must be one of the constants defined in {@link Log}.
     * @see Log
     */
    public static void setLogcatLevel(int level)
    {
        // Accepts 0 to 7. Values below VERBOSE pass every message, and, unlike the file level, 8
        // is rejected.
        if (level < 0 || level > Log.ASSERT)
        {
            throw new IllegalArgumentException("Invalid log level: " + level);
        }
        logcatLevel.set(Integer.valueOf(level));
    }


    /**
     * Delete old log files. Keep the newest logs. The directory returned by {@link Context#getFilesDir()} is searched for all files ending with ".log" and then
     * all but the newest logs are deleted.
     * <p>
     * Note: don't use this method with keepLastCount=0. This way you could delete the current log file and any further logs can not be reviewed anymore.
     * </p>
     * 
     * @param context
     *            a Context to get the files to delete
     * @param keepLastCount
     *            the number of logs to keep. If it was set to 0 all logs where deleted - even the current one!
     */
    public static void deleteOldLogs(Context context, int keepLastCount)
    {
        // find all log files
        final String[] logs = listLogFiles(context);

        // delete old ones
        for (int i = logs.length - keepLastCount - 1; i >= 0; --i)
        {
            // Names are sorted ascending, so the oldest timestamped files come first and all but
            // the last keepLastCount are deleted. With 5 logs and keepLastCount 2, indices 2, 1
            // and 0 go. A keepLastCount of at least the file count deletes nothing.
            new File(context.getFilesDir(), logs[i]).delete();
        }
    }


    /**
     * Start a new log file. The log file's name will be the current timestamp in <code>yyyyMMdd'T'HHmmss</code> format, followed by "-" plus the given name.<br>
     * <p>
     * The log files are stored in the root directory as retrieved by {@link Context#getFilesDir()}.
     * </p>
     * 
     * @param context
     *            the current Context so application data can be stored
     * @param logName
     *            the name identifying the log. This is used to find the log in the filesystem.
     * 
     * 
     * @throws IOException
     */

    public static void startLogFile(Context context, String logName) throws IOException
    {

        // The timestamp prefix makes name order match start order, which deleteOldLogs relies on.
        final Time time = new Time("UTC");
        time.setToNow();
        // Appending lets a second start within the same second continue the same file.
        openLogFile(context, time.format2445() + "-" + logName, true);
    }


    /**
     * Opens a named log file.
     * 
     * <p>
     * The log files are stored in the root directory as retrieved by {@link Context#getFilesDir()}.
     * </p>
     * 
     * @param context
     *            the current Context so application data can be stored
     * @param fileName
     *            the name of the log file
     * @param append
     *            <code>true</code> to append to an existing log file, <code>false</code> to overwrite it.
     * 
     * @throws IOException
     */
    public synchronized static void openLogFile(Context context, String fileName, boolean append) throws IOException
    {
        // close an old writer
        closeLogFile();

        // open new log file
        final FileOutputStream out = context.openFileOutput(fileName + ".log", append ? Context.MODE_APPEND : Context.MODE_PRIVATE);

        // create a buffered output-handler using an OutputStreamWriter
        logWriter.set(new BufferedWriter(new OutputStreamWriter(out)));
    }


    /**
     * Checks if the given tag can be logged with the given level.
     * 
     * @param tag
     *            The tag
     * @param level
     *            The log level
     * @return <code>true</code> if the log entry can be logged, <code>false</code> if not.
     */
    public static boolean isLoggable(String tag, int level)
    {
        // True if either the file level passes, or the logcat level passes and logcat accepts the
        // tag for this level. Logcat is checked with at most the last 23 characters of the tag.
        int len = tag.length();
        // logcat only checks the last 23 characters of a tag
        return level >= ((Integer) fileLogLevel.get()).intValue() || level >= ((Integer) logcatLevel.get()).intValue()
                && Log.isLoggable(len > 23 ? tag.substring(len - 23, len) : tag, level);
    }


    /**
     * Get a list of all log files.
     * 
     * @param context
     *            the context used to find files
     * @return a sorted array of log files
     */
    public static String[] listLogFiles(Context context)
    {
        // The array is null if the files directory cannot be listed, and it is returned as is.
        String[] logs = context.getFilesDir().list(new LogFileFilter());
        if (logs != null)
        {
            Arrays.sort(logs);
        }

        return logs;
    }


    /**
     * Convenience method for sending the given message to the {@link Log#DEBUG} logging level. It calls {@link #println(int, String, String)}.
     * 
     * @param tag
     *            The tag
     * @param msg
     *            The message
     * @return See {@link #println(int, String, String)}
     */
    public static int d(String tag, String msg)
    {
        return Logger.println(Log.DEBUG, tag, msg);
    }


    /**
     * Works similar to {@link Log#w}.
     * 
     * Send a {@link Log#WARN} log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static int w(String tag, String msg, Throwable tr)
    {
        if (isLoggable(tag, Log.WARN))
        {
            return println(Log.WARN, tag, msg + '\n' + getStackTraceString(tr));
        }

        return 0;
    }


    /**
     * Convenience method for retrieving the contents of a log file as {@link InputStream}.
     * 
     * @param context
     *            The current context
     * @param name
     *            The name of the log file
     * @return An {@link InputStream} for the log file.
     * @throws FileNotFoundException
     *             If the file was not found
     */
    public static InputStream readLogFile(Context context, String name) throws FileNotFoundException
    {
        // The name is used unchanged, so it must include the ".log" suffix that openLogFile adds.
        return context.openFileInput(name);
    }


    /**
     * Enables immediate flush after each log statement.
     */
    public static void enableImmediateFlush()
    {
        // Like all settings here, this applies only to the calling thread.
        flushInterval.set(Integer.valueOf(1));
    }


    /**
     * Set the level for logging to a file. Only messages with at least this log level are logged to the current log file.
     * 
     * @param level
     *            The log level. Must be one of the constants defined in {@link Log}, or 8 to disable logging to a file.
     * 
     * @see Log
     */
    public static void setFileLogLevel(int level)
    {
        // 8 is above ASSERT, so setting it stops all file logging on this thread.
        if (level < 0 || level > 8)
        {
            throw new IllegalArgumentException("Invalid log level: " + level);
        }
        fileLogLevel.set(Integer.valueOf(level));
    }


    /**
     * Works similar to {@link Log#i}.
     * 
     * Send an {@link Log#INFO} log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static int i(String tag, String msg)
    {
        return println(Log.INFO, tag, msg);
    }


    /**
     * Convenience method for error logging.
     * 
     * Send a {@link Log#ERROR} log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     * @see #println(int, String, String)
     */
    public static int e2(String tag, String msg, Throwable tr)
    {
        if (isLoggable(tag, Log.ERROR)) // check log level
        {
            return println(Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
        }

        return 0;
    }


    /**
     * Send a {@link Log#ERROR} log message with an exception, like {@link #e2(String, String, Throwable)}.
     */
    public static int e(String tag, String msg, Throwable tr)
    {
        return e2(tag, msg, tr);
    }


    /**
     * Send a {@link Log#INFO} log message with an exception.
     */
    public static int i(String tag, String msg, Throwable tr)
    {
        if (isLoggable(tag, Log.INFO))
        {
            return println(Log.INFO, tag, msg + '\n' + getStackTraceString(tr));
        }

        return 0;
    }


    /**
     * Send a {@link Log#WARN} log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static int w(String tag, String msg)
    {
        return Logger.println(Log.WARN, tag, msg);
    }


    /**
     * Send a {@link Log#ERROR} log message. It calls {@link #println(int, String, String)}.
     * 
     * @param tag
     *            The tag
     * @param msg
     *            The message
     * @see #println(int, String, String)
     */
    public static int e(String tag, String msg)
    {
        return Logger.println(Log.ERROR, tag, msg);
    }

}
