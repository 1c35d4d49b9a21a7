/*
 * Holds per-uri download records (CacheItem) in a concurrent map. Every setter creates a record on
 * first use; readers fall back to CacheItem.empty() without creating one. Cache file paths are
 * rebuilt on each request from the stored name and getDirectory. writeTo and readFrom persist the
 * records as a binary file with a fixed field order, which the loader, saver and updater services
 * rely on.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by uri. Files live in the app's external cache directory; an item keeps only its
 * file name. Every status change is passed to statusListener.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called synchronously from setStatus on the caller's thread; may be null.
     */
    AudioCacheListener.StatusListener statusListener;
    FileDeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, so every public lookup goes through isTracked, which
     * checks for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Used by every setter, so setting any field of an unknown uri makes it tracked.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The other map's entries replace this map's entries for the same uri.
     */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so after a merge both maps share the same CacheItem objects
        // for those uris.
        items.putAll(other.items);
    }

    public boolean isTracked(String fromUri) {
        return (fromUri != null) && items.containsKey(fromUri);
    }

    public boolean isCached(String fromUri) {
        // For example, a uri with an item whose downloaded is false is tracked but not cached.
        return isTracked(fromUri) && items.get(fromUri).downloaded;
    }

    /**
     * Takes a tracked uri or a cache file name. Returns "" when there is no file name.
     */
    public String getCachePath(String fromKey) {
        // For example, a tracked uri whose fileName is "1a2b.mp3" gives getDirectory()/1a2b.mp3,
        // and an untracked "x.mp3" gives getDirectory()/x.mp3.
        String name = isTracked(fromKey) ? items.get(fromKey).fileName : fromKey;
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    public void setCachePath(String fromUri, String toPath) {
        // Keeps only the last path component, so "/some/dir/c.mp3" is stored as "c.mp3" and later
        // resolved against getDirectory.
        item(fromUri).fileName = new File(toPath).getName();
    }

    /**
     * A name made from the uri's hash, keeping the extension of its last path segment.
     */
    public String createCachePath(String fromUri) {
        String last = Uri.parse(fromUri).getLastPathSegment();
        int dot = (last != null) ? last.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? last.substring(dot) : "";
        // Integer.toHexString writes a negative hash as its two's-complement bits, so -1 becomes
        // "ffffffff". The result is not stored in the map.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + extension).getPath();
    }

    public String getDirectory() {
        // Rebuilt on each call; nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        item(fromUri).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        // For an untracked uri this is the state of a fresh CacheItem.empty(), and nothing is
        // added.
        return getCacheItem(fromUri).state;
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public CacheItem getCacheItem(String fromUri) {
        // Returns the live stored item, so the caller's changes to it change the map.
        return isTracked(fromUri) ? items.get(fromUri) : CacheItem.empty();
    }

    void writeTo(File file) throws IOException {
        // A snapshot, so the count written first always equals the number of records that follow,
        // even if the map changes during the write.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                // Record layout: uri, file name, state name, downloaded flag, progress. readFrom
                // must read the fields in this order.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    void readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // A count of zero or less reads no records.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.fileName = in.readUTF();
                // A name that matches no CacheState constant makes valueOf throw
                // IllegalArgumentException, not IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                // Adds to or replaces existing entries; entries not in the file stay.
                items.put(fromUri, item);
            }
        } finally {
            in.close();
        }
    }
}
