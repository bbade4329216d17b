/*
 * Keeps per-track download records (file name, saved flag, state and position) in an
 * access-ordered LinkedHashMap guarded by the object's lock. Writes go through item(), which
 * creates a record on first use and may thereby evict the least recently touched one, deleting its
 * file. Status listeners are called after the lock is left, while deletions are reported during
 * the put that caused them. load and save move the records to and from a JSON file, and mergeFrom
 * copies in another map's records.
 */
package com.ralrevo.dma;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, keyed by track address, at most capacity of them: past that the
 * least recently used one goes, and its file is deleted and reported to the deleteListener.
 * Status changes are reported to the statusListener. The records are saved as JSON in the app's
 * files folder; the tracks' files lie in the cache's directory on external storage.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/** A map that holds nothing, for services that have none of their own yet. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile so the listeners can be read and swapped without the map's lock.
	 */
	volatile DeleteListener deleteListener;
	volatile BindingTask.StatusListener statusListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// The true argument orders entries by access, so both get and put move a key to the end
		// and the eldest entry is the least recently used. Even getState and getItem count as use.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put of a new key. Example: with capacity 2 holding a and b,
				// putting c makes the size 3, so a is evicted. With capacity 0, as EMPTY has,
				// every new record is evicted at once.
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				// Runs while the caller holds the map's lock, so a deleteListener must not wait on
				// another thread that needs this map.
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(String key, CacheItem item) {
		if (item.filename.length() == 0) {
			return;
		}
		File file = new File(resolve(item.filename));
		boolean success = !file.exists() || file.delete();
		DeleteListener listener = deleteListener;
		if (listener != null) {
			listener.onFileDeleted(key, file.getPath(), success);
		}
	}

	/**
	 * The folder of the tracks' files.
	 */
	public String getDirectory() {
		Context context = ActivityThread.currentApplication();
		// When no application is running, or getExternalFilesDir gives null because external
		// storage is unavailable, the path falls back to audio_cache at the top of external
		// storage.
		File dir = context != null ? context.getExternalFilesDir("audio_cache") : null;
		if (dir == null) {
			dir = new File(Environment.getExternalStorageDirectory(), "audio_cache");
		}
		return dir.getPath();
	}

	private String resolve(String filename) {
		// Relative names, as setPath stores them, are taken as relative to the cache directory.
		return new File(filename).isAbsolute() ? filename : new File(getDirectory(), filename).getPath();
	}

	/**
	 * A path in the cache's directory, not yet taken, for the file of the track at key.
	 */
	public String createPath(String key) {
		String name = key;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) {
			name = "track";
		}
		String directory = getDirectory();
		// The hex hash of the whole key, query included, keeps apart tracks with the same file
		// name. A name already taken gets a counter starting at 2, as in hash_2_a_20b.mp3.
		File file = new File(directory, Integer.toHexString(key.hashCode()) + "_" + name);
		for (int i = 2; file.exists(); i++) {
			file = new File(directory, Integer.toHexString(key.hashCode()) + "_" + i + "_" + name);
		}
		return file.getPath();
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * A copy of the record at key, or an empty record.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean hasFile(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.filename.length() > 0;
	}

	/**
	 * The path as the record at key holds it, or "".
	 */
	public synchronized String getItemPath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.filename : "";
	}

	/**
	 * The absolute path of the file of the record at key; a name that is no key is taken as a
	 * file name in the cache's directory.
	 */
	public synchronized String getFilePath(String key) {
		if (key == null || key.length() == 0) {
			return "";
		}
		CacheItem item = items.get(key);
		if (item == null) {
			return resolve(key);
		}
		return item.filename.length() > 0 ? resolve(item.filename) : "";
	}

	/**
	 * Records the file of the track at key; a path in the cache's directory is kept relative to it.
	 */
	public synchronized void setPath(String key, String path) {
		// The separator is appended so that a sibling folder whose name starts with the
		// directory's name is not cut. Example: dir/x.mp3 is stored as x.mp3, a path elsewhere is
		// stored whole, and null becomes an empty name.
		String directory = getDirectory() + File.separator;
		item(key).filename = path != null && path.startsWith(directory) ? path.substring(directory.length())
				: (path != null ? path : "");
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			changed = item.state != state;
			item.state = state;
		}
		// The listener is called after the lock is released, and only when the state really
		// changed.
		if (changed) {
			BindingTask.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	}

	public synchronized void setSaved(String key, boolean saved) {
		item(key).saved = saved;
	}

	public synchronized void setPosition(String key, int position) {
		item(key).position = position;
	}

	public void setPositionAndStatus(String key, int position, CacheItem.CacheState state) {
		// Position is set first, so a listener told of the new status already finds the new
		// position.
		setPosition(key, position);
		setStatus(key, state);
	}

	/**
	 * Takes in the records of other that this map lacks, and the file of those whose record here
	 * has none.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		// Snapshotting other under its own lock, then merging under this one, never holds both
		// locks at once, so two maps merging into each other can't deadlock.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null) {
					items.put(entry.getKey(), entry.getValue());
				} else if (mine.filename.length() == 0 && entry.getValue().filename.length() > 0) {
					// An existing record keeps its own state and position; it only gains the
					// other's file and saved flag.
					mine.filename = entry.getValue().filename;
					mine.saved = entry.getValue().saved;
				}
			}
		}
	}

	/**
	 * Adds the records saved in the named file of the app's files folder.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when it can't be read or holds no cache
	 */
	public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
		JSONArray array;
		try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// The whole file is read as UTF-8 JSON first. A missing items array, a missing field
			// or an unknown state name throws and is rethrown as IOException, with any earlier
			// records already added.
			array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
			// Cancelling stops between records, keeps those already added, and still returns
			// normally.
			for (int i = 0; i < array.length() && !cancelSignal.isCancelled(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.saved = json.getBoolean("saved");
				item.filename = json.getString("filename");
				item.state = CacheItem.CacheState.valueOf(json.getString("state"));
				item.position = json.getInt("position");
				synchronized (this) {
					items.put(json.getString("key"), item);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Broken cache file " + filename, e);
		}
	}

	/**
	 * Saves the records to the named file of the app's files folder, replacing it once whole.
	 *
	 * @return false when cancelled before the file was replaced
	 */
	public boolean save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Only building the JSON holds the lock; the slower file writing does not.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject().put("key", entry.getKey()).put("saved", item.saved)
							.put("filename", item.filename).put("state", item.state.name())
							.put("position", item.position));
				}
			}
			File target = context.getFileStreamPath(filename);
			// The data is written to a .tmp sibling and renamed over the target, so a reader never
			// sees half a file.
			File temp = new File(target.getPath() + ".tmp");
			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
			}
			// Cancelling after the write leaves the old file in place.
			if (cancelSignal.isCancelled()) {
				temp.delete();
				return false;
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
			return true;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
