/*
 * Drives the activity's row context menu choices for ringtone, notification and alarm.
 * SetRingtoneService is checked through its RINGTONE_SET and ERROR broadcasts and through the
 * system's default sound URIs. Each test starts with storage mounted and the storage permission
 * granted, then takes one condition away: write settings off, storage permission denied, a live
 * stream, unmounted storage or a missing asset. A success is checked by reading the media store
 * entry behind the default URI and comparing the copied file with the asset.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The row's "set as" choices through the activity's permission steps to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private static final String FOLDER = "Audio621634/playlist_1069233_872899_621634";
	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> received;
	private AndroidHost host;
	private Audio621634 activity;

	@Before
	public void start() {
		// Mounted storage and the granted permission let a choice reach the service, unless a test
		// takes one of them away.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		host = new AndroidHost();
		activity = Robolectric.buildActivity(Audio621634.class).setup().get();
		host.settle();
		// Only the service's two answers are recorded, and a test waits until the list is
		// non-empty.
		received = host.record("com.ralrevo.dma.SetRingtoneService.RINGTONE_SET", "com.ralrevo.dma.SetRingtoneService.ERROR");
	}

	/** The row's context menu choice: group 1 ringtone, 2 notification, 3 alarm. */
	private void choose(int group, int track) {
		AndroidHost.chooseInRowMenu(activity, track, group);
	}

	private void settleUntilAnswer() {
		assertTrue(host.settleUntil(() -> !received.isEmpty(), 5000));
	}

	@Test
	public void eachChoiceCopiesTheTrackAndMakesItTheDefaultOfItsType() throws Exception {
		// Round i sets track i as type i: track 0 as ringtone, track 1 as notification, track 2 as
		// alarm.
		for (int i = 0; i < 3; i++) {
			// Cleared each round, so received.get(0) is this round's answer.
			received.clear();
			choose(i + 1, i);
			settleUntilAnswer();
			assertEquals("com.ralrevo.dma.SetRingtoneService.RINGTONE_SET", received.get(0).getAction());
			assertDefault(i, new String[]{"morning_bell.ogg", "evening_tide.ogg", "short_chime.ogg"}[i],
					new String[]{"Morning Bell", "Evening Tide", "Short Chime"}[i]);
		}
	}

	/**
	 * The default of the type (0 ringtone, 1 notification, 2 alarm) is a media store entry marked
	 * as that kind of sound, whose file in the type's public folder holds a copy of the asset.
	 */
	private void assertDefault(int type, String asset, String title) throws Exception {
		// Maps type 0, 1, 2 to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
		// which are 1, 2 and 4.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, new int[]{1, 2, 4}[type]);
		try (Cursor entry = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
			// Columns are read by their position in the projection: 0 path, 1 display name, 2 MIME
			// type, 3 title, and 4 to 6 the ringtone, notification and alarm flags.
			assertTrue(entry.moveToFirst());
			File copy = new File(entry.getString(0));
			assertEquals(new String[]{"Ringtones", "Notifications", "Alarms"}[type], copy.getParentFile().getName());
			assertArrayEquals(app.getAssets().open(FOLDER + "/" + asset).readAllBytes(), Files.readAllBytes(copy.toPath()));
			assertEquals(asset, entry.getString(1));
			assertEquals("audio/ogg", entry.getString(2));
			assertEquals(title, entry.getString(3));
			// Exactly the flag of this type is set; for a notification (type 1) the flags read 0,
			// 1, 0.
			for (int f = 0; f < 3; f++) {
				assertEquals(f == type ? 1 : 0, entry.getInt(4 + f));
			}
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenIsAskedAndTheChoiceFinishesOnReturn() throws Exception {
		// The first round is refused and must send nothing; the second is granted and must finish
		// the same choice.
		for (boolean granted : new boolean[]{false, true}) {
			setCanWrite(false);
			// Notification for track 1; without write settings, the activity first shows a dialog
			// whose positive button opens the system screen.
			choose(2, 1);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
			assertEquals("package:com.ralrevo.dma", screen.intent.getDataString());
			setCanWrite(granted);
			// The screen returns RESULT_CANCELED both times, so only the rechecked write setting
			// decides whether the choice goes on.
			shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
			if (!granted) {
				host.settle();
				assertTrue(received.isEmpty());
			}
		}
		settleUntilAnswer();
		assertEquals("com.ralrevo.dma.SetRingtoneService.RINGTONE_SET", received.get(0).getAction());
		assertDefault(1, "evening_tide.ogg", "Evening Tide");
	}

	private void setCanWrite(boolean canWrite) {
		// Sets the write-settings app op for this app's uid: MODE_ALLOWED grants it and
		// MODE_ERRORED refuses it.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void aDeniedStoragePermissionSetsNothing() {
		shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		choose(3, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		// The request is answered by hand with PERMISSION_DENIED; the activity must then start
		// nothing and leave the alarm default unset.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		host.settle();
		assertTrue(received.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefusedWithAToast() {
		// Track 3 is a live stream; choosing it as the alarm shows the live-stream toast with the
		// alarm's name filled in.
		choose(3, 3);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		// Neither refusal started any service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aMissingAssetSendsError() {
		// Starts the service directly, bypassing the activity, with an item whose file is not in
		// the folder's assets.
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.ralrevo.dma.SetRingtoneService.AUDIO_ITEM",
				new AudioItem("gone.ogg", "Gone", "", "", "", "", AudioItem.TrackType.FILE));
		intent.putExtra("com.ralrevo.dma.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.ralrevo.dma.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		app.startService(intent);
		settleUntilAnswer();
		assertEquals("com.ralrevo.dma.SetRingtoneService.ERROR", received.get(0).getAction());
		// The error message names the missing file, and the ringtone default stays unset.
		assertTrue(received.get(0).getStringExtra("com.ralrevo.dma.extra.ERROR_MESSAGE").contains("gone.ogg"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
