/*
 * Describes one playlist track as an immutable uri, title, description and media type, plus
 * mutable tag fields, and carries it between components as a Parcelable. The constructor turns
 * null strings into empty strings, so callers can compare fields without null checks. Matching
 * compares uri and type together. The shared EMPTY instance is excluded, so that placeholder never
 * counts as the current track.
 */
package com.mivorio.dev842139.app961336;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The type names used in the AudioNNNNNN_track_types arrays. PLAYLIST is a remote M3U list
	 * that the expander replaces with its entries.
	 */
	public enum MediaType {
		ASSET("asset"), REMOTE("remote"), LIVE_STREAM("stream"), PLAYLIST("m3u");

		public final String typeName;

		MediaType(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type named in a track types array; unknown names are remote files. */
		public static MediaType fromName(String name) {
			for (MediaType type : values()) {
				// The comparison ignores case, so "Stream" and "STREAM" both give LIVE_STREAM. A
				// null name matches nothing and falls through to REMOTE.
				if (type.typeName.equalsIgnoreCase(name)) return type;
			}
			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.REMOTE);

	public final String uri;
	public final String title;
	public final String description;
	public final MediaType mediaType;
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem(String uri, String title, String description, MediaType mediaType) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.mediaType = mediaType;
	}

	/** The one empty item, which matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return mediaType == MediaType.ASSET;
	}

	/** Remote files and streams are fetched over the network; assets ship with the app. */
	public boolean isDownloadable() {
		// Both checks are needed. An asset never downloads, and neither does a non-asset whose uri
		// is not http or https, such as a file path.
		return mediaType != MediaType.ASSET && URLUtil.isNetworkUrl(uri);
	}

	/** A track whose uri is a web address that can be shared as text. */
	public boolean isWebLink() {
		return URLUtil.isNetworkUrl(uri);
	}

	/** The same track: same uri and type. The empty item matches nothing. */
	public boolean matches(AudioItem other) {
		// EMPTY is excluded by reference, so a separately built item with blank fields can still
		// match another such item.
		return other != null && this != EMPTY && other != EMPTY
				&& uri.equals(other.uri) && mediaType == other.mediaType;
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		// Two nulls are equal through a == b. A null on one side only is unequal, because a null
		// first argument fails the null check and matches rejects a null argument.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// The enum is written by constant name, not typeName, and CREATOR reads it back with
		// valueOf. Renaming a constant therefore makes valueOf throw for parcels written under the
		// old name.
		dest.writeString(mediaType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields must be read in exactly the order writeToParcel wrote them. Java evaluates
			// the constructor arguments left to right, giving uri, title, description, then type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), MediaType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
