package org.dmfs.logging;

/**
 * Default {@link ThreadLocal} for the flush counter. Starts at 0.
 *
 */
final class FlushCounterHolder extends ThreadLocal
{
    /**
     * Each thread's counter starts at 0 and wraps at its flush interval.
     */
    @Override
    protected final Object initialValue()
    {
        return 0;
    }
}
