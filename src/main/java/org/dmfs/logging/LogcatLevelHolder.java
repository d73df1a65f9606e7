package org.dmfs.logging;

import android.util.Log;

/**
 * Provides the default logcat log level, which is {@link Log#VERBOSE}.
 *
 */
final class LogcatLevelHolder extends ThreadLocal
{
    /**
     * Each thread starts at VERBOSE, so all levels pass to logcat.
     */
    @Override
    protected final Object initialValue()
    {
        return Log.VERBOSE;
    }
}
