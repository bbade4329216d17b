/*
 * Opens the track info dialog from a row's context menu and checks what it shows for the live
 * stream, a tagged asset, a missing asset, and after recreation. A progress dialog shows first
 * while data is fetched, and infoDialog() waits for the real dialog by looking for its title view.
 * The live tests use StreamServer on the port of the live track's URL. The asset tests feed
 * Robolectric's metadata retriever shadow tags keyed by the asset's data source.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The asset folder with a trailing slash; with the slash stripped, it serves as the playlist
	 * name in the missing-asset test.
	 */
	private static final String ASSETS = "Audio621634/playlist_1069233_872899_621634/";
	private final AndroidHost host = new AndroidHost();
	private ActivityController<Audio621634> controller;
	private StreamServer server;

	@After
	public void stopServer() {
		// Only the live stream test starts a server.
		if (server != null) {
			server.stop();
		}
	}

	private Audio621634 launch() {
		controller = Robolectric.buildActivity(Audio621634.class).setup();
		host.settle();
		return controller.get();
	}

	/** Long press on the row, then "Track info" in its context menu. */
	private void trackInfo(int index) {
		AndroidHost.chooseInRowMenu(controller.get(), index, 6);
	}

	/**
	 * The first track whose type is "live"; if there is none this is -1, and liveUrl() fails on
	 * the array index.
	 */
	private static int liveIndex() {
		return Arrays.asList(RuntimeEnvironment.getApplication().getResources()
				.getStringArray(R.array.Audio621634_track_types)).indexOf("live");
	}

	private static String liveUrl() {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio621634_track_files)[liveIndex()];
	}

	/** The info dialog once it shows. */
	private Dialog infoDialog() {
		// The progress dialog shown first has no title_text view, so this waits past it to the
		// info dialog.
		assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Null means the view is not VISIBLE, so assertNull checks that a field is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamShowsServerStats() throws Exception {
		byte[] audio = read(ASSETS + "evening_tide.ogg");
		server = StreamServer.start(Uri.parse(liveUrl()).getPort(), audio, 20, 128, "Tide, Bells & Waves");
		// One open stream connection, read from so that the server has counted it before the app
		// fetches the statistics.
		InputStream listener = new URL(liveUrl()).openStream();
		assertTrue(listener.read(new byte[16]) > 0);
		launch();
		trackInfo(liveIndex());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Dialog dialog = infoDialog();
		// The title line and statistics come from the server's values: 1 listener of 1 unique,
		// peak 1, max 20, bitrate 128, and the song title it was started with.
		assertEquals("Ralrevo Radio\n\nTide, Bells & Waves", text(dialog, R.id.title_text));
		assertEquals("Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 20\n"
				+ "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("Live from the local stream server.", text(dialog, R.id.description_text));
		listener.close();
	}

	@Test
	public void stoppedStreamServerKeepsTheErrorForTheNextTry() {
		Audio621634 activity = launch();
		trackInfo(liveIndex());
		// With no server the fetch fails, and the activity keeps the failed URL.
		assertTrue(host.settleUntil(() -> activity.lastFailedUrl != null, 10000));
		assertEquals(liveUrl(), activity.lastFailedUrl);
		ShadowDialog.getLatestDialog().cancel();
		host.settle();

		trackInfo(liveIndex());
		// The kept failure makes the second try show the dialog without starting a fetch and
		// without server statistics.
		assertNull("no fetch", activity.pendingTask);
		Dialog dialog = infoDialog();
		assertEquals("Ralrevo Radio", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("Live from the local stream server.", text(dialog, R.id.description_text));
	}

	/** Gives the retriever shadow the tags and picture of the first asset track. */
	private void tagFirstTrack() throws Exception {
		// Equal offsets give equal keys, so the data source made here matches the one the app
		// makes when it opens the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(ASSETS + "morning_bell.ogg");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		file.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A valid 8 by 8 PNG, stored under the same source as the tags.
		AndroidHost.PictureRetriever.pictures.put(source, png.toByteArray());
	}

	private static void assertTags(Dialog dialog) {
		assertEquals("Morning Bell", text(dialog, R.id.title_text));
		assertEquals("The Ringers", text(dialog, R.id.artist_text));
		assertEquals("Dawn", text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		assertEquals("A bell that opens the day.", text(dialog, R.id.description_text));
	}

	@Test
	public void assetTrackShowsTagsAndAlbumArt() throws Exception {
		tagFirstTrack();
		launch();
		trackInfo(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog dialog = infoDialog();
		assertTags(dialog);
		ImageView art = dialog.findViewById(R.id.album_art);
		// The album art loads after the dialog shows, so each check moves the main looper on by 20
		// ms.
		assertTrue(host.settleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return art.getVisibility() == View.VISIBLE && art.getDrawable() != null;
		}, 10000));
	}

	@Test
	public void missingAssetShowsTitleAndDescription() throws Exception {
		// A one-track playlist is saved under the file name the activity then loads, so row 0 is
		// the missing "Gone" track.
		Playlist playlist = new Playlist.PlaylistBuilder(null, ASSETS.substring(0, ASSETS.length() - 1))
				.setTracks(new String[]{"gone.ogg"}, new String[]{"Gone"}, new String[]{"Not in the assets."},
						new String[]{"file"}).build();
		new Playlist.FileStore(playlist).save(RuntimeEnvironment.getApplication(), "Audio621634_playlist.json");
		launch();
		trackInfo(0);
		Dialog dialog = infoDialog();
		assertEquals("Gone", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.year_text));
		assertEquals("Not in the assets.", text(dialog, R.id.description_text));
		// Runs pending main-thread work before checking that the art view is GONE.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, dialog.findViewById(R.id.album_art).getVisibility());
	}

	@Test
	public void infoDialogSurvivesRecreation() throws Exception {
		tagFirstTrack();
		launch();
		trackInfo(0);
		infoDialog();
		// After recreation, the dialog must belong to the new activity and still show the tags.
		controller.recreate();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(controller.get(), dialog.getOwnerActivity());
		assertTrue(dialog.isShowing());
		assertTags(dialog);
	}

	private static byte[] read(String asset) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Copies the asset in 8192-byte pieces until read returns -1.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}
}
