/*
 * Accepts only file names ending in ".log", the suffix openLogFile appends; matching is
 * case-sensitive.
 */
package org.dmfs.logging;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter for log files.
 *
 */
final class LogFileFilter implements FilenameFilter
{
    @Override
    public final boolean accept(File dir, String name)
    {
        return name.endsWith(".log");
    }
}
