/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound type from the intent, then copies the track's bytes into the matching
 * public sound folder. It registers the copy in MediaStore with that type's flag and makes it the
 * system default of that type. The outcome goes back as a local broadcast, either RINGTONE_SET
 * with the new content uri or ERROR with a message; both carry the sound type so the receiver
 * knows which sound was meant.
 */
package com.mivorio.dev842139.app961336;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder, adds it to MediaStore and makes it the default.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev842139.app961336.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// A missing item becomes the same error broadcast as a failed copy.
			if (item == null) throw new IOException(getString(R.string.error_could_not_get_selected_item));
			Uri uri = setAsDefault(item, folder, type);
			result = new Intent(BROADCAST_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
		} catch (IOException | RuntimeException e) {
			result = new Intent(BROADCAST_ERROR);
			// String.valueOf turns a null message into the text "null" rather than failing the
			// format.
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, String.valueOf(e.getMessage())));
		}
		// IntentFilter matching then requires receivers to list the default category.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Uri setAsDefault(AudioItem item, String folder, int type) throws IOException {
		String directory;
		// Any type other than notification or alarm goes to the Ringtones folder, which fits the
		// ringtone default read from the extra.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		// The file name is the last path segment of the track's uri, for asset, cached and remote
		// tracks alike.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		// An empty title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For the three handled types exactly one of these flags is true. IS_MUSIC is false, so
		// the copy is not marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		// From Android 10 the row is inserted first, with RELATIVE_PATH, and the bytes are written
		// through the row's uri. Earlier versions write the file into the folder path and then
		// register it by its DATA path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// MediaStore writes the file into the public folder itself.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) throw new IOException(name);
			copy(open(item, folder), getContentResolver().openOutputStream(uri));
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// Creates the public folder when it is missing; if that fails, the folder path becomes
			// the error message.
			if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(dir.getPath());
			// An existing file with the same name is overwritten.
			File target = new File(dir, name);
			copy(open(item, folder), new FileOutputStream(target));
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			if (uri == null) throw new IOException(target.getPath());
		}
		// Writes a system setting, which needs write-settings access; the screen asks for that
		// access before starting this service.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		} finally {
			// Both streams are closed even when the copy fails.
			in.close();
			out.close();
		}
	}

	/**
	 * The track's bytes: the asset in the playlist's folder, else its downloaded copy in the cache,
	 * else its uri over the network.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The asset path is folder/uri, so x.mp3 in folder F opens F/x.mp3; with no folder,
			// the uri itself is the asset path.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		// A cached download is preferred over fetching the uri again.
		File cached = AudioCacheService.findCachedFile(item.uri);
		return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
	}
}
