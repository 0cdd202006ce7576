/*
 * Keeps cache entries by uri in an access-ordered LinkedHashMap whose size cap evicts the least
 * recently used entry and deletes its file through FileDeleter, with the outcome going to
 * deleteListener on the main thread. Setters create an entry on first use, while getters return a
 * blank CacheItem for unknown uris and add nothing. statusListener hears only real status changes.
 * toJson and fromJson give the saved form used by the loader and saver.
 */
package com.valvarix.sykrdalyinsurance;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Audio files downloaded from uris, by uri. It holds at most the count it is made with: past it
 * the least recently used entry goes and its file is deleted.
 */
public class AudioCacheMap implements StatusReporter {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean successful);
    }

    /**
     * Capacity 0 means any entry put in is evicted at once, since size 1 exceeds 0; its empty
     * default path skips deletion.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    /** Told the outcome of the deletions started by the map itself. */
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true makes get and put move an entry to the end, so the eldest is the least
        // recently read or written; containsKey does not count as an access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxEntries 2: putting a third uri makes size 3, so the eldest is
                // removed and its file deleted, whether or not a path is set.
                if (size() <= maxEntries) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** True for an entry whose file was downloaded. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.merge;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh blank item that is not stored, never null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = entry(uri);
        // Setting the same status again keeps the listener silent; an unknown uri is added first
        // by entry.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public synchronized void setMergeFlag(String uri, boolean merge) {
        entry(uri).merge = merge;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    /** A new file name in the cache directory for the uri, kept as its temp path. */
    public synchronized String generateTempPath(String uri) {
        // Example: a uri whose last segment is song.mp3 gives the extension .mp3 and a path of a
        // random UUID plus .mp3 in the cache directory; no last segment or no dot gives no
        // extension.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String path = new File(getCacheDirectory(), UUID.randomUUID() + (dot < 0 ? "" : name.substring(dot))).getPath();
        entry(uri).tempPath = path;
        return path;
    }

    public synchronized String getTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    /** A folder on external storage; the map has no Context. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.valvarix.sykrdalyinsurance/cache/audio").getPath();
    }

    /** Takes over the other map's cached entries that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's list is copied under its own lock, then this map is locked per item, so
        // the two locks are never held together; uris already here win.
        for (CacheItem item : other.cachedItems()) {
            synchronized (this) {
                if (!items.containsKey(item.uri)) {
                    items.put(item.uri, item);
                }
            }
        }
    }

    /** The file format of the map: its entries with their uri, path, status and merge flag. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            // tempPath and progress are not written, so a reloaded entry starts with them at their
            // defaults.
            array.put(new JSONObject().put("uri", item.uri).put("path", item.path)
                    .put("status", item.status.name()).put("merge", item.merge));
        }
        return array.toString();
    }

    public static AudioCacheMap fromJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        // Sized by the default cache size with no delete listener; a file with more entries than
        // that evicts the earliest ones and deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.entry(object.getString("uri"));
            item.path = object.getString("path");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.merge = object.getBoolean("merge");
        }
        return map;
    }

    private synchronized ArrayList<CacheItem> cachedItems() {
        ArrayList<CacheItem> cached = new ArrayList<CacheItem>();
        for (CacheItem item : items.values()) {
            if (item.merge) {
                cached.add(item);
            }
        }
        return cached;
    }

    /**
     * Not synchronized itself; it is called only from synchronized methods or, in fromJson, on a
     * map not yet shared.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void deleteFile(CacheItem item) {
        final String uri = item.uri;
        final String path = item.path;
        // Entries never given a file keep the empty default path, so nothing is deleted and the
        // listener is not called.
        if (path == null || path.length() == 0) {
            return;
        }
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean successful) {
                if (deleteListener != null) {
                    deleteListener.onDeleted(uri, path, successful);
                }
            }
        }).execute(path);
    }
}
