/*
 * Models a playlist as an item list plus a current index and decides navigation. next and previous
 * turn the current index into a position in the playing order, step it and turn it back, using
 * shuffleOrder only in SHUFFLE mode and only while it has one entry per item. PlaylistBuilder
 * creates playlists from resource arrays. FileStore turns a playlist into JSON and back; its load
 * must finish before the Playlist(FileStore) constructor reads the parsed JSON.
 */
package com.ralrevo.dma;

import android.content.Context;
import android.os.Looper;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle order and the repeat and shuffle
 * modes that decide which track comes next.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/** Why the playlist moves on: the user asked, or the current track ended. */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	/** Who made the playlist: the app, from its own track data. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Compared by matches; build uses the name when no id was given.
	 */
	String id;
	String name;
	String title;
	String description;
	String author;
	String link;
	long created;
	String ownerClassName;
	/** The assets folder that holds the playlist's asset tracks. */
	String folder;
	PlaylistSource source;
	PlaylistBuilder.FileSourceType fileSource;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	ArrayList<AudioItem> items = new ArrayList<>();
	/** Indexes of items in the order shuffle plays them. */
	ArrayList<Integer> shuffleOrder = new ArrayList<>();
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * -1 for no current track; setCurrentIndex and the file constructor turn any out-of-range
	 * value into -1.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * The playlist a FileStore has loaded.
	 */
	Playlist(FileStore store, Context context) throws IOException {
		// Reads the store's JSON directly. Absent strings come back as null through the null
		// fallback, which matches FileStore writing null fields as missing keys.
		try {
			JSONObject json = store.json;
			id = json.optString("id", null);
			name = json.optString("name", null);
			title = json.optString("title", null);
			description = json.optString("description", null);
			author = json.optString("author", null);
			link = json.optString("link", null);
			created = json.optLong("created");
			ownerClassName = json.optString("ownerClassName", null);
			folder = json.optString("folder", null);
			// Enum names are required: a missing key throws JSONException and an unknown name
			// IllegalArgumentException, and both are rethrown as IOException below.
			source = PlaylistSource.valueOf(json.getString("source"));
			fileSource = PlaylistBuilder.FileSourceType.valueOf(json.getString("fileSource"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// Each item needs only url and type; a missing title, description, album, artist
				// or year becomes an empty string.
				items.add(new AudioItem(item.getString("url"), item.optString("title"),
						item.optString("description"), item.optString("album"), item.optString("artist"),
						item.optString("year"), AudioItem.TrackType.valueOf(item.getString("type"))));
			}
			JSONArray order = json.getJSONArray("shuffleOrder");
			for (int i = 0; i < order.length(); i++) {
				shuffleOrder.add(order.getInt(i));
			}
			currentIndex = json.optInt("currentIndex", -1);
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Broken playlist file", e);
		}
		// A stored order without one entry per item is replaced by the order 0, 1, 2, and so on.
		if (shuffleOrder.size() != items.size()) {
			resetOrder();
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = -1;
		}
	}

	/**
	 * Playlists are handed between the screen and the player on the main thread only.
	 */
	static void checkState() {
		// Compares the calling thread's looper with the main looper; a background thread without a
		// looper gets null from myLooper and fails too.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are handed over on the main thread");
		}
	}

	/**
	 * Whether the app's playlist is expanded and saved by the playlist manager: it is when its
	 * track data holds a remote track, whose saved copy can go stale.
	 */
	static boolean isExpandable(Context context) {
		// Stops at the first remote file; an empty track array means not expandable.
		for (String file : context.getResources().getStringArray(R.array.Audio621634_track_files)) {
			if (new AudioItem(file, null, null, null, null, null, null).isRemote()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when other is the same playlist, whatever state its tracks are in.
	 */
	boolean matches(Playlist other) {
		// Compares ids only, so two playlists that both lack an id count as the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	int getCount() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The key of the item in the audio cache: its address.
	 */
	String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		// The -1 guard keeps index -1 from matching when there is no current track.
		return index != -1 && index == currentIndex;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the track that plays next, in shuffle order when shuffling. A track that ended
	 * plays again with ONE_TRACK; past the last track the list starts over with ALL_TRACKS and
	 * stays put otherwise.
	 *
	 * @return false when there is no next track
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Repeat-one leaves currentIndex unchanged and reports success, so the finished track
		// plays again; a manual next still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With no current track orderPosition is -1, so next starts at the first track of the
		// playing order.
		int position = orderPosition() + 1;
		// Example: 3 items, shuffleOrder [2, 0, 1], current 1 at position 2; next gives position
		// 3, which wraps to 0 and picks index 2 under ALL_TRACKS, or returns false otherwise.
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = orderedIndex(position);
		return true;
	}

	/**
	 * Moves to the track before the current one; before the first it goes to the last with
	 * ALL_TRACKS and stays put otherwise.
	 *
	 * @return false when there is no previous track
	 */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// Example: sequential with current 0 gives position -1, which wraps to the last item under
		// ALL_TRACKS; with no current track the position is -2 and previous fails.
		int position = orderPosition() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = orderedIndex(position);
		return true;
	}

	/**
	 * Makes a new shuffle order that starts with the current track.
	 */
	void shuffle() {
		// Rebuilding first makes the order cover every item, even if items changed since the last
		// order was made.
		resetOrder();
		Collections.shuffle(shuffleOrder);
		if (currentIndex != -1) {
			// Integer.valueOf selects remove(Object), so the value is removed, not the element at
			// that position. Example: [3, 2, 0, 1] with current 2 becomes [3, 0, 1], then [2, 3,
			// 0, 1].
			shuffleOrder.remove(Integer.valueOf(currentIndex));
			shuffleOrder.add(0, currentIndex);
		}
	}

	private void resetOrder() {
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
	}

	/** The current track's place in the playing order, or -1. */
	private int orderPosition() {
		if (currentIndex == -1) {
			return -1;
		}
		// The size check makes a stale order fall back to list order, where position and index are
		// equal.
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size()
				? shuffleOrder.indexOf(currentIndex) : currentIndex;
	}

	private int orderedIndex(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size()
				? shuffleOrder.get(position) : position;
	}

	/**
	 * Loads and saves a playlist as JSON in the app's files folder.
	 */
	static final class FileStore {
		/**
		 * Progress of one load or save; another thread may set CANCELLED, which load polls.
		 */
		enum State {
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			DONE
		}

		/**
		 * Volatile, so a cancel set on another thread is seen by the thread that is loading.
		 */
		volatile State state = State.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		private JSONObject json;

		FileStore() {
		}

		/**
		 * JSONObject treats a null value as removing the key, so null fields are left out and read
		 * back as null. A JSONException is rethrown unchecked.
		 */
		FileStore(Playlist playlist) {
			try {
				json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("link", playlist.link);
				json.put("created", playlist.created);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("folder", playlist.folder);
				json.put("source", playlist.source.name());
				json.put("fileSource", playlist.fileSource.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("type", item.trackType.name()));
				}
				json.put("items", items);
				// Order and current index are stored as they are; the reading constructor checks
				// both against the items.
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				json.put("currentIndex", playlist.currentIndex);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when the file is missing
		 * @throws IOException when it can't be read or is not a playlist
		 */
		void load(Context context, String filename) throws IOException {
			// Reads the whole file into memory, checking for cancellation after each read; a
			// cancelled load returns without parsing or replacing json.
			state = State.RUNNING;
			try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without a timestamp is rejected as broken, since save always writes one.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Broken playlist file " + filename, e);
			}
			state = State.DONE;
		}

		/**
		 * Writes the playlist with the time of saving; the file is replaced only once it is whole.
		 */
		void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			File target = context.getFileStreamPath(filename);
			File temp = new File(target.getPath() + ".tmp");
			try (OutputStream out = new FileOutputStream(temp)) {
				// The timestamp goes into the JSON itself, so load can read back when the file was
				// saved.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			// The rename happens only after the stream has closed without error; a failed write
			// throws first and leaves the previous file in place.
			if (!temp.renameTo(target)) {
				state = State.FAILED;
				throw new IOException("Unable to write " + target);
			}
			state = State.DONE;
		}
	}

	/**
	 * Builds a playlist from the app's track arrays: files, titles, descriptions and types.
	 */
	static final class PlaylistBuilder {
		enum FileSourceType {
			LOCAL,
			REMOTE,
			RESOURCES
		}

		String id;
		String name;
		String description;
		String author;
		String link;
		long created;
		String ownerClassName;
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		/** Where the playlist's tracks come from. */
		FileSourceType fileSource = FileSourceType.RESOURCES;
		/** Where the tracks being added now come from. */
		volatile FileSourceType sourceType;
		/**
		 * Filled by setTracks and addTracks; build copies the list into the playlist's items.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile, so a cancel from another thread stops addTracks between tracks; tracks added
		 * before then stay.
		 */
		private volatile boolean cancelled;

		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			tracks.clear();
			return addTracks(files, titles, descriptions, types);
		}

		/**
		 * Adds a track for each file, with the title, description and type at the same index;
		 * a missing title, description or type is left empty, or FILE.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			sourceType = FileSourceType.RESOURCES;
			// files sets the count; the other arrays may be shorter or null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), "", "", "",
						AudioItem.TrackType.fromName(valueAt(types, i))));
			}
			return this;
		}

		private static String valueAt(String[] values, int index) {
			// Example: titles of length 2 gives "" at index 5, and a null array gives "" at every
			// index.
			return values != null && index < values.length ? values[index] : "";
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			// Without an id the name serves as id; it is also the title and asset folder, and
			// created defaults to the build time.
			playlist.id = id != null ? id : name;
			playlist.name = name;
			playlist.title = name;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.created = created != 0 ? created : System.currentTimeMillis();
			playlist.ownerClassName = ownerClassName;
			playlist.folder = name;
			playlist.source = source;
			playlist.fileSource = fileSource;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// The playlist gets its own list, so tracks added to the builder later do not change
			// it.
			playlist.items = new ArrayList<>(tracks);
			// A built playlist has no current track, so shuffle puts none first; either way
			// shuffleOrder ends with one entry per item.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			} else {
				playlist.resetOrder();
			}
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}
	}
}
