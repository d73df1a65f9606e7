package org.dmfs.logging;

/**
 * Default {@link ThreadLocal} for the flush interval. Default is 0.
 *
 */

final class FlushIntervalHolder extends ThreadLocal
{
    /**
     * With 0, println never flushes. Buffered lines are written only on close.
     */
    @Override
    protected final Object initialValue()
    {
        return 0;
    }
};
