/*
 * Holds a track's address and tags as immutable fields and tells what kind of source the address
 * is: http(s) addresses are remote and downloadable, plain relative names are assets. normalizeUri
 * and sameTrack compare addresses by track rather than by spelling, while equals compares every
 * field. Items travel between components as Parcelables.
 */
package com.ralrevo.dma;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * One track of a playlist: an asset in the playlist's folder, or the address of a remote file or
 * live stream.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * The type a track types array names: "live" is a live stream, anything else a file.
		 */
		static TrackType fromName(String name) {
			// Case is ignored, and null gives FILE.
			return "live".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
		}
	}

	public final String url;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final TrackType trackType;

	public AudioItem(String url, String title, String description, String album, String artist,
			String year, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		// A null type is stored as FILE, so trackType is never null and writeToParcel can call
		// name on it.
		this.trackType = trackType != null ? trackType : TrackType.FILE;
	}

	/**
	 * A new item with no address, standing for no track.
	 */
	public static AudioItem emptyItem() {
		return new AudioItem("", "", "", "", "", "", TrackType.FILE);
	}

	public boolean isRemote() {
		// Locale.US keeps lower-casing independent of the device's language; a null address counts
		// as not remote.
		String lower = url != null ? url.toLowerCase(Locale.US) : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return url != null && url.length() > 0 && !isRemote() && !url.startsWith("/") && !url.contains(":");
	}

	/**
	 * Remote tracks can be downloaded into the audio cache.
	 */
	public boolean isDownloadable() {
		return isRemote();
	}

	/**
	 * One form for the differently written forms of an address: scheme and host in lower case,
	 * no default port, "." and ".." resolved and an empty path as "/". What is not an absolute
	 * address comes back trimmed.
	 */
	public static String normalizeUri(String url) {
		if (url == null) {
			return "";
		}
		String trimmed = url.trim();
		try {
			URI uri = new URI(trimmed).normalize();
			// Relative addresses, and ones without a host such as mailto:x, come back trimmed but
			// otherwise unchanged.
			if (uri.getScheme() == null || uri.getHost() == null) {
				return trimmed;
			}
			String scheme = uri.getScheme().toLowerCase(Locale.US);
			int port = uri.getPort();
			if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
				port = -1;
			}
			String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
			// Only the scheme, user info, host and port go through the URI constructor. The raw
			// path and query are appended as written, so their escapes stay, and any fragment is
			// dropped.
			return new URI(scheme, uri.getRawUserInfo(), uri.getHost().toLowerCase(Locale.US), port,
					null, null, null).toString() + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		} catch (URISyntaxException e) {
			return trimmed;
		}
	}

	/**
	 * True when both are items of the same address.
	 */
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		// The normalized forms are compared ignoring case, so paths that differ only in case also
		// count as the same track.
		return a != null && b != null && a.url != null && b.url != null
				&& normalizeUri(a.url).equalsIgnoreCase(normalizeUri(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Built from url only, which equals also compares, so equal items share a hash.
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the order writeToParcel
			// wrote in.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
