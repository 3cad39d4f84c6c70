/*
 * Keeps an in-memory index of cached remote tracks, keyed by URL, holding each URL's file name,
 * downloaded flag and status, plus a separate map of playback positions. Lookups go through find,
 * which never creates a record, while setters go through get, which creates one with putIfAbsent
 * so that concurrent callers share a single record. Full paths are rebuilt each time from the
 * stored file name and the external-storage cache directory. write and read move only the item
 * records through a JSON index file, under a lock on the class; playback positions are never
 * written.
 */
package com.dalveto.ringtonesmlhero;

import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of the download cache: for each remote track's URL, its record and its file in the
 * cache directory. Files are kept by name, relative to {@link #getDirectory()}.
 */
public class AudioCacheMap {
    /**
     * Told the outcome of each file deletion the map makes.
     */
    public interface CacheDeleteListener {
        void onDeleted(String fromUrl, String toPath, boolean success);
    }

    /**
     * A map with no listeners, standing for "no cache loaded".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told every status change. */
    public CacheStatusCallback statusCallback;
    /**
     * May be null, as it is for EMPTY and for the maps the updater builds just to read an index
     * file.
     */
    public CacheDeleteListener deleteListener;

    /**
     * Concurrent maps, so IntentService worker threads and the main thread can use one map at once
     * without extra locking.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * URL to last played position in ms; kept only in memory, because write leaves it out.
     */
    private final ConcurrentHashMap<String, Integer> progress = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries into this one, replacing entries for the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Records are shared, not copied, so a later change to a merged record shows in both maps.
        if ((other != null) && (other != this)) {
            items.putAll(other.items);
            progress.putAll(other.progress);
        }
    }

    /**
     * True when the URL's file has been downloaded.
     */
    public boolean isInCache(String url) {
        CacheItem item = find(url);
        // A record made only by setStatus or setPath counts as not cached until setDownloaded(url,
        // true) runs.
        return (item != null) && item.downloaded;
    }

    /**
     * True when the map has a record for the URL.
     */
    public boolean isTracked(String url) {
        return find(url) != null;
    }

    /**
     * Returns the local path of a tracked URL's file, or of a file name in the cache directory;
     * "" for a URL without a file.
     */
    public String getPath(String key) {
        if (key == null) {
            return "";
        }
        CacheItem item = find(key);
        // A tracked URL with no file name gives "" rather than the cache directory itself.
        if (item != null) {
            return (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getPath() : "";
        }
        // An untracked key with a scheme is a URL without a file. Anything else is taken as a bare
        // file name, so "song.mp3" becomes <dir>/song.mp3.
        if (key.contains("://") || (key.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), key).getPath();
    }

    /**
     * Records the URL's file; only the file's name is kept.
     */
    public void setPath(String url, String path) {
        // Only the last path segment is kept, so ".../cache/audio/ab_song.mp3" stores
        // "ab_song.mp3" and getPath rebuilds it under the current directory. The record is created
        // if it is missing.
        if ((url != null) && (path != null)) {
            get(url).fileName = new File(path).getName();
        }
    }

    /**
     * Returns a new path in the cache directory for the URL's file.
     */
    public String createPath(String url) {
        String name = url;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // The hash prefix tells apart URLs that share a last segment. A URL ending in "/" leaves
        // only the hash and "_".
        name = Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalveto.ringtonesmlhero/cache/audio").getPath();
    }

    /**
     * Sets the URL's status, tracking the URL if needed, and tells statusCallback when the
     * status changes.
     */
    public void setStatus(String url, CacheItem.CacheItemStatus status) {
        if ((url == null) || (status == null)) {
            return;
        }
        CacheItem item = get(url);
        // Setting the same status again sends no callback.
        if (item.status != status) {
            item.status = status;
            // Read once into a local, so a change to statusCallback between the null check and the
            // call cannot make the call on null.
            CacheStatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(url, status);
            }
        }
    }

    /**
     * NONE for an untracked URL.
     */
    public CacheItem.CacheItemStatus getStatus(String url) {
        CacheItem item = find(url);
        return (item != null) ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public void setDownloaded(String url, boolean downloaded) {
        if (url != null) {
            get(url).downloaded = downloaded;
        }
    }

    /**
     * Records how far the URL's track has been played, in ms.
     */
    public void setProgress(String url, int position) {
        if (url != null) {
            // Positions live apart from the records, so setting one does not make the URL tracked.
            progress.put(url, position);
        }
    }

    /**
     * Returns the URL's record, or a new empty one if it is not tracked; never null.
     */
    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        // The empty record is not stored in this map, so changes made to it are not kept.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Writes the index to the file as one JSON object keyed by URL, each entry holding fileName,
     * downloaded and status. Writes are serialized across maps, so a saver and an updater writing
     * the same file do not interleave.
     */
    public void write(File file) throws IOException, JSONException {
        synchronized (AudioCacheMap.class) {
            JSONObject json = new JSONObject();
            // ConcurrentHashMap iteration does not throw if another thread changes entries
            // meanwhile, though such changes may or may not be included.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("fileName", item.fileName);
                value.put("downloaded", item.downloaded);
                value.put("status", item.status.name());
                json.put(entry.getKey(), value);
            }
            // AtomicFile writes a new file and swaps it in on finishWrite, so a crash mid-write
            // leaves the previous index readable; failWrite discards the partial file.
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream out = atomicFile.startWrite();
            try {
                out.write(json.toString().getBytes("UTF-8"));
                atomicFile.finishWrite(out);
            } catch (IOException e) {
                atomicFile.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * Adds the entries of an index file made by {@link #write}. A missing file throws
     * FileNotFoundException.
     */
    public void read(File file) throws IOException, JSONException {
        byte[] data;
        synchronized (AudioCacheMap.class) {
            // Only the read is under the lock, so it cannot see a file being replaced; parsing
            // runs after the lock is released.
            data = new AtomicFile(file).readFully();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        Iterator<String> urls = json.keys();
        // Entries are put over existing ones, and URLs not in the file are left as they are. An
        // unknown status name makes valueOf throw IllegalArgumentException, leaving the entries
        // before it already added.
        while (urls.hasNext()) {
            String url = urls.next();
            JSONObject value = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            item.fileName = value.getString("fileName");
            item.downloaded = value.getBoolean("downloaded");
            item.status = CacheItem.CacheItemStatus.valueOf(value.getString("status"));
            items.put(url, item);
        }
    }

    private CacheItem find(String url) {
        return (url != null) ? items.get(url) : null;
    }

    private CacheItem get(String url) {
        // putIfAbsent settles a race between two threads creating the same record: the loser drops
        // its new item and uses the winner's. The url must not be null, since ConcurrentHashMap
        // rejects null keys.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            CacheItem existing = items.putIfAbsent(url, item);
            if (existing != null) {
                item = existing;
            }
        }
        return item;
    }
}
