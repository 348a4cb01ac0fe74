/*
 * Holds one screen's tracks in play order, together with a current index and the shuffle and
 * repeat modes that steer advance and previous. Playlists come only through the private
 * constructor. PlaylistExpander builds them from a screen's resource arrays, reading remote M3U
 * lists over the network. PlaylistLoader restores them from a JSON file it saved earlier.
 * setCurrentIndex, advance, previous and shuffle each leave currentIndex at -1 or a valid index,
 * and shuffle keeps the same track current. The random source is static and is made the first time
 * anything shuffles.
 */
package com.mivorio.dev842139.app961336;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen in play order, its current track and its play modes. Asset tracks are
 * found under the playlist's folder in the app's assets.
 */
public class Playlist {

	/**
	 * SHUFFLE reorders the list itself: once when built and again each time ALL_TRACKS wraps.
	 * SEQUENTIAL keeps the array order.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * ONE_TRACK holds a track only when it ends by itself; a manual skip still moves on.
	 * ALL_TRACKS wraps in both directions.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user skips to the next track; AUTOMATIC: the current track has ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** The screens make their playlists AUTOMATIC, from their track arrays. */
	public enum PlaylistCreateMode { AUTOMATIC }

	/**
	 * Shared by all playlists; it is null until ensureInitialized, which every shuffle path calls
	 * first.
	 */
	private static Random random;

	public final String id;
	/**
	 * Asset folder for asset tracks; it may be null in a playlist loaded from a file that had
	 * none.
	 */
	public final String folder;
	/** The screen that shows this playlist. */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Not written to the file, so a loaded playlist starts Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * Owned by this playlist and reordered in place by shuffle. The expander hands over a copy, so
	 * later additions to the expander do not reach it.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; every writer keeps it at -1 or a valid index.
	 */
	private int currentIndex = -1;

	private Playlist(String id, String folder, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.items = items;
	}

	/** Makes the random source that shuffling uses. */
	public static synchronized void ensureInitialized() {
		// synchronized so that two threads arriving at once still make a single Random.
		if (random == null) random = new Random();
	}

	/** Whether a screen's arrays hold an expandable entry: a remote list whose entries become tracks. */
	public static boolean hasExpandableEntry(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Walks only the positions both arrays have. An expandable entry with an empty file name
		// does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.MediaType.fromName(types[i]) == AudioItem.MediaType.PLAYLIST && files[i].length() > 0) return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current track, or null when none is selected. */
	public AudioItem getItem() {
		// -1 falls outside the list, so with no selection this gives null.
		return getItem(currentIndex);
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list selects no track (-1). */
	public void setCurrentIndex(int index) {
		// Example: with 4 tracks, both 4 and -2 become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** Whether the track at index is this playlist's current track. */
	public boolean isCurrentItem(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses matches rather than equals; the first match wins when tracks repeat.
			if (items.get(i).matches(item)) return i;
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string comparison of the stored uri; the first hit wins.
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** The same tracks, in any order. */
	public boolean contentEquals(Playlist other) {
		// The sizes must agree; after that, each track here only has to occur somewhere in other.
		if (other == null || other.size() != size()) return false;
		for (AudioItem item : items) {
			if (other.indexOf(item) == -1) return false;
		}
		return true;
	}

	/** The same tracks in the same order. */
	public boolean sameContent(Playlist other) {
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			// Compares position by position, using matches.
			if (!items.get(i).matches(other.items.get(i))) return false;
		}
		return true;
	}

	public boolean isSame(Playlist other) {
		// Identity only: two playlists with the same tracks are still not the same.
		return this == other;
	}

	/** Puts the tracks in a new random order; the current track stays current. */
	public void shuffle() {
		ensureInitialized();
		// Keeps the current track object, then finds it again after the shuffle so the index
		// follows it; with no current track the index stays -1.
		AudioItem current = getItem();
		Collections.shuffle(items, random);
		if (current != null) currentIndex = items.indexOf(current);
	}

	/**
	 * Moves to the next track and tells whether there is one. An ended track (AUTOMATIC) is played
	 * again under ONE_TRACK. After the last track ALL_TRACKS starts over, in a new order when
	 * shuffling; otherwise the list has ended and the index stays on the last track.
	 */
	public boolean advance(AdvanceMode mode) {
		if (items.isEmpty()) return false;
		// Repeat-one applies only to an automatic advance that has a current track. The index is
		// unchanged and true tells the caller to play the same track again.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
		// This also covers -1: with no current track, the first track becomes current. Example:
		// with 3 tracks, index 1 becomes 2 and the result is true.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// At the last track without ALL_TRACKS, the result is false and the index stays on the
		// last track.
		if (repeatMode != RepeatMode.ALL_TRACKS) return false;
		// Reshuffles only at the wrap, so each round gets a new order.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			ensureInitialized();
			Collections.shuffle(items, random);
		}
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track; before the first one ALL_TRACKS goes round to the last. */
	public boolean previous() {
		if (items.isEmpty()) return false;
		// From index -1 or 0 there is nothing before; only ALL_TRACKS continues.
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode != RepeatMode.ALL_TRACKS) return false;
		// Wraps to the last track, even when there was no current track.
		currentIndex = items.size() - 1;
		return true;
	}

	/**
	 * Reads a playlist from its JSON file in the app's files, or writes one there. The file holds
	 * id, folder, ownerClassName, timestamp (when it was saved), shuffleMode, repeatMode,
	 * currentIndex and tracks: uri, title, description, type (a track types name), artist, album,
	 * year.
	 */
	public static class PlaylistLoader {

		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Public and volatile: a thread that moves it away from RUNNING makes load stop between
		 * reads, and load then keeps that state.
		 */
		public volatile State state = State.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Set by the saving constructor or by a successful load; it stays null after a failed
		 * load.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/** Reads the file; one that holds no playlist leaves the loader FAILED. */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// Reads in 8 KB chunks and checks the state before each read, so a change made
				// from another thread stops reading early.
				for (int n; state == State.RUNNING && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
			}
			// A stopped read leaves whatever state the other thread set, and no playlist.
			if (state != State.RUNNING) return;
			try {
				// Missing required keys throw JSONException: tracks, uri, type, id, shuffleMode,
				// repeatMode, currentIndex and timestamp. A mode name with no matching constant
				// throws IllegalArgumentException from valueOf. Either one ends in FAILED. A
				// missing file throws IOException out of the method instead.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// Title and description come back as empty strings when absent, as do artist,
					// album and year below.
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
							track.optString("description"), AudioItem.MediaType.fromName(track.getString("type")));
					item.artist = track.optString("artist");
					item.album = track.optString("album");
					item.year = track.optString("year");
					items.add(item);
				}
				Playlist loaded = new Playlist(json.getString("id"), json.optString("folder", null), items);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// A saved index that no longer fits the tracks becomes -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				// The playlist is stored before the volatile FINISHED write, so a thread that sees
				// FINISHED also sees the playlist.
				playlist = loaded;
				state = State.FINISHED;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
			}
		}

		/** The playlist that load read. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				// Requires the saving constructor, since playlist must be set.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.mediaType.typeName)
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				// The save time is kept on the loader as well as in the file.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
						.put("ownerClassName", playlist.ownerClassName).put("timestamp", timestamp)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = State.FINISHED;
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException, so callers handle one exception type;
				// write errors propagate as IOException too.
				state = State.FAILED;
				throw new IOException(e);
			}
		}
	}

	/**
	 * Makes a playlist from a screen's four track arrays. An entry of the expandable type (m3u) is
	 * a remote M3U list: expanding reads it and its entries become remote tracks, titled by their
	 * #EXTINF lines. A list that cannot be read fails the expansion.
	 */
	public static class PlaylistExpander {

		/** The playlist's id; the screens name it "AudioNNNNNN/playlist_N". */
		public String playlistId;
		public String folder;
		public PlaylistCreateMode createMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		/**
		 * Passed to setCurrentIndex in build, so an index beyond the expanded tracks becomes -1.
		 */
		public int currentIndex = -1;
		/**
		 * volatile so that a cancel from another thread is seen by the loops in expand and
		 * readList.
		 */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
		/**
		 * Grows across expand calls; build copies it.
		 */
		private final List<AudioItem> items = new ArrayList<>();

		/** A screen's expander: the playlist's folder is the screen's name. */
		public PlaylistExpander(Context context) {
			// The id is left null for the caller to set.
			this(null, context.getClass().getSimpleName());
		}

		public PlaylistExpander(String playlistId, String folder) {
			this.playlistId = playlistId;
			this.folder = folder;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		/** Expands the screen's arrays named by these resource ids. */
		public PlaylistExpander expandResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel that arrives before expansion keeps the expander cancelled and adds
			// nothing.
			if (isCancelled()) return this;
			state = PlaylistLoader.State.RUNNING;
			try {
				// titles, descriptions and types are indexed by the files array, so they need at
				// least as many entries as files.
				for (int i = 0; i < files.length && isRunning(); i++) {
					AudioItem.MediaType type = AudioItem.MediaType.fromName(types[i]);
					if (type == AudioItem.MediaType.PLAYLIST) {
						// The list entry's own title is not used; its description goes to every
						// track it yields.
						readList(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				// Only a loop that reached the end without a cancel becomes FINISHED; a cancel
				// stays CANCELLED.
				if (isRunning()) state = PlaylistLoader.State.FINISHED;
			} catch (IOException e) {
				e.printStackTrace();
				state = PlaylistLoader.State.FAILED;
			}
			return this;
		}

		private void readList(String listUri, String description) throws IOException {
			URL base = new URL(listUri);
			URLConnection connection = base.openConnection();
			// A 10-second limit on connecting and on each read, so a dead server fails the
			// expansion instead of hanging it.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String title = "";
				// Checks the cancel flag before each line.
				for (String line; isRunning() && (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Takes the text after the first comma: "#EXTINF:-1,Morning Show" gives
						// "Morning Show". With no comma, indexOf gives -1 and the whole line
						// becomes the title.
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A relative entry such as b.mp3 resolves against the list's own URL. The
						// title is then reset, so an entry with no #EXTINF line before it gets an
						// empty title.
						items.add(new AudioItem(new URL(base, line).toString(), title, description, AudioItem.MediaType.REMOTE));
						title = "";
					}
				}
			}
		}

		/** The playlist, shuffled when its mode says so; null when expanding failed. */
		public Playlist build() {
			// A cancelled expansion still builds from the tracks collected so far; only FAILED
			// gives null.
			if (state == PlaylistLoader.State.FAILED) return null;
			// Copies the list so the built playlist owns its own order.
			Playlist playlist = new Playlist(playlistId, folder, new ArrayList<>(items));
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The index is set before the shuffle, so the shuffle keeps that track current.
			playlist.setCurrentIndex(currentIndex);
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}
}
