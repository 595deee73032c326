/*
 * Runs FotoRideService against the local server started by FotoRideTest, over two small photos in
 * the default queue folder. Each test stores a user, registers an unstarted manager activity for
 * the toast, starts one command, and idles the main looper so the result and the toast land.
 * Accepted photos must reach the server byte for byte and leave the queue; refused photos must
 * stay.
 */
package com.obdaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FotoRideServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * No queueFolder preference is stored here, so the service uses this default path.
	 */
	private final File queueFolder = new File(Environment.getExternalStorageDirectory(), "com.obdaren.app.FotoRide/queue");

	@BeforeClass
	public static void startServer() throws IOException {
		// FotoRideTest's static server and photo folder are shared with this class, so uploads
		// land in FotoRideTest.photos.
		FotoRideTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		FotoRideTest.stopServer();
	}

	@Before
	public void twoQueuedPhotos() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		queueFolder.mkdirs();
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			// 64x48 keeps the uploads small; only the bytes matter here.
			CameraViewTest.writeJpeg(new File(queueFolder, name), 64, 48);
		}
	}

	private void upload(String userId) {
		app.getSharedPreferences("FotoRidePrefs", 0).edit().putString("userId", userId).commit();
		// The activity is built but never created; it only serves as the toast's context.
		FotoRideService.setMainActivity(Robolectric.buildActivity(FotoRideManager.class).get());
		// Flags 0 and start id 1; the upload runs in place during this call.
		Robolectric.buildService(FotoRideService.class).create().startCommand(0, 1);
		// Idling delivers onPostExecute, which shows the toast and stops the service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptedPhotosReachTheServerAndLeaveTheQueue() throws IOException {
		byte[] photo = Files.readAllBytes(new File(queueFolder, "a.jpg").toPath());
		upload("12345");

		// Both photos were accepted, so the queue folder is empty.
		assertEquals(0, queueFolder.list().length);
		String[] stored = new File(FotoRideTest.photos, "12345").list();
		Arrays.sort(stored);
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), Arrays.asList(stored));
		// The stored copy is compared with the bytes read before upload, which also shows the
		// server kept the whole body.
		assertTrue(Arrays.equals(photo, Files.readAllBytes(new File(FotoRideTest.photos, "12345/a.jpg").toPath())));
		assertEquals(app.getString(R.string.uploadResult, 2, 0), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedPhotosStayQueued() {
		// "777" is no account's id, so the server answers 403 to every photo and both count as
		// kept.
		upload("777");

		assertEquals(2, queueFolder.list().length);
		assertEquals(app.getString(R.string.uploadResult, 0, 2), ShadowToast.getTextOfLatestToast());
	}
}
