package com.valvarix.sykrdalyinsurance;

/**
 * Something that reports status changes of cache entries to a StatusListener.
 */
public interface StatusReporter {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
