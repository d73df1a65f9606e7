package org.dmfs.logging;

/**
 * Provides the default file log level, which is above all log levels, so nothing is logged to a file.
 *
 */
final class FileLogLevelHolder extends ThreadLocal
{
    /**
     * 8 is above ASSERT, so new threads write nothing to file.
     */
    @Override
    protected final Object initialValue()
    {
        return 8;
    }
}
