/*
 * Handles each request on the IntentService worker thread. The track, playlist folder and sound
 * type are read from the intent extras, and the track is opened as a URL stream or an asset. save
 * writes it to shared storage and returns a media store Uri, with copy moving the bytes and
 * closing the output while onHandleIntent closes the input. A null Uri or an IOException ends in
 * ERROR; otherwise the Uri becomes the default for the type and RINGTONE_SET follows. Both go out
 * through LocalBroadcastManager, so only receivers in this process get them.
 */
package com.ixlerel.dev573084.app761210;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset of the given folder, or a remote file) into the shared
 * Ringtones, Notifications or Alarms folder, registers it with the media store and makes it the
 * default sound of the given RingtoneManager type. Broadcasts RINGTONE_SET when done, ERROR when
 * the track could not be copied or registered.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev573084.app761210.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev573084.app761210.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev573084.app761210.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.ixlerel.dev573084.app761210.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.ixlerel.dev573084.app761210.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra this falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // For example, TYPE_ALARM picks the Alarms folder; any type other than alarm or
        // notification, including an unknown value, picks Ringtones.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The stored file name is the last segment of the track's uri, so "music/song.mp3" becomes
        // "song.mp3"; its extension also drives the MIME guess below.
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For the three known types exactly one flag is true; for any other type all three are
        // false, though the file still goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri ringtoneUri;

        try {
            // Asset tracks are stored relative to the playlist folder, as the player opens them.
            InputStream in = item.isRemote() ? new URL(item.uri).openStream()
                    : getAssets().open((folder != null && !"".equals(folder)) ? (folder + "/" + item.uri) : item.uri);

            // The inner finally closes the input even when save throws; the output is closed by
            // copy.
            try {
                ringtoneUri = save(in, directory, name, values);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failed open, write or insert all end with a null Uri and take the ERROR branch
            // below.
            e.printStackTrace();
            ringtoneUri = null;
        }

        if (ringtoneUri == null) {
            broadcast(ACTION_ERROR);
            return;
        }

        // The default sound is changed only after the file is written and registered.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        broadcast(ACTION_RINGTONE_SET);
    }

    /**
     * From Android 10 shared storage is written through the media store; before, the file is
     * written into the public folder and then registered by its path.
     */
    private Uri save(InputStream in, String directory, String name, ContentValues values) throws IOException {
        // RELATIVE_PATH and DISPLAY_NAME tell the media store where to place the entry. insert
        // creates it before any bytes are written, and a null result skips the copy and leads to
        // ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                copy(in, getContentResolver().openOutputStream(uri));
            }

            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
        // below throws and the request ends in ERROR.
        dir.mkdirs();
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // DATA carries the absolute path, and getContentUriForPath picks the media table from that
        // path.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;

        try {
            // read returns -1 at end of stream; count can be less than the buffer, so only that
            // many bytes are written.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when reading or writing fails, while the input stays with
            // the caller.
            out.close();
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // Every category on the intent must appear in a receiver's filter, so receivers must
        // declare CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
