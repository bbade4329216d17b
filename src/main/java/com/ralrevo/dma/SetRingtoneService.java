/*
 * Requests run one at a time on the IntentService's worker thread. onHandleIntent reads the item,
 * folder and type, and copyToMediaStore creates and fills the media store entry. RingtoneManager
 * then makes that entry the default of its type. Exactly one local broadcast goes out per request
 * when one of the caught exceptions or none occurs, and it carries the request's own extras. The
 * sound type picks both the public directory and which one of the three IS_ flags is true.
 */
package com.ralrevo.dma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound: copies it to the
 * public folder of that sound type on external storage, registers the copy with the media store
 * as that kind of sound and makes it the default of its type. Reports RINGTONE_SET, or ERROR with
 * the reason, by local broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.ralrevo.dma.SetRingtoneService.";

	/** The AudioItem to set. */
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** The playlist's assets folder, which holds asset tracks. */
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	/** Has the reason in EXTRA_ERROR_MESSAGE. */
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.ralrevo.dma.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go along so receivers can tell which track and type it was.
		broadcast.putExtras(intent.getExtras());
		try {
			Uri uri = copyToMediaStore(item, folder, type);
			// Reached only after the copy is fully written and closed, so a failed copy leaves the
			// previous default in place.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast.setAction(BROADCAST_RINGTONE_SET);
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			broadcast.setAction(BROADCAST_ERROR);
			// The message is null when the exception carries none.
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Adds an entry for the track, under its own name in the public folder of the sound type, to
	 * the media store as a sound of that type, and copies the track (an asset in the folder, a
	 * remote file or a local file) into it.
	 *
	 * @return the entry's address
	 */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// Checked first so nothing is opened or inserted while storage is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException("External storage is not available");
		}
		// Any type other than alarm or notification, including unknown values, goes to the
		// ringtones folder.
		String dirType = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// The last path segment becomes the file name; for example a url of songs/bell.mp3 gives
		// bell.mp3, whose extension mp3 also drives the MIME lookup below.
		String name = Uri.parse(item.url).getLastPathSegment();
		// Asset tracks are named relative to the playlist folder in the app's assets, remote urls
		// are read over the network on this worker thread, and anything else is taken as a local
		// file path. The stream is opened before the try, so a failure to open it needs no close.
		InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url)
				: item.isRemote() ? new URL(item.url).openStream() : new FileInputStream(item.url);
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// From Android 10 the media store places the file itself; before, it records the path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirType);
				// mkdirs returns false when the folder already exists, so its result is not
				// checked.
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			// The entry must exist first, because its content URI is where the bytes are written.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store did not take " + name);
			}
			OutputStream out = getContentResolver().openOutputStream(uri);
			try {
				// Copies 8 KB at a time until read returns -1 at end of stream, writing only the
				// count actually read each time.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Closed before returning, so the written file is complete when the caller makes
				// it the default.
				out.close();
			}
			return uri;
		} finally {
			// Closes the input on every path once it is open, including a rejected insert or a
			// failed copy.
			in.close();
		}
	}
}
