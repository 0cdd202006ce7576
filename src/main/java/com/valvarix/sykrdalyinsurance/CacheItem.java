package com.valvarix.sykrdalyinsurance;

/**
 * One entry of the audio cache: the uri it was downloaded from and where its file lives.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String uri;
    public String path = "";
    public String tempPath = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /** Set once the file is downloaded; only such entries count as cached and are merged. */
    public boolean merge;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /** The item for no uri. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
