/*
 * Runs the login activity against a local HttpServer started once for the class on a free port,
 * with three accounts. Each test fills the email and password fields, clicks send, and idles the
 * main looper so the login task and its result run. It then checks the stored user id, the toast,
 * and whether the camera screen was started. Other test classes reuse the static server and photo
 * folder.
 */
package com.obdaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FotoRideTest {
	/**
	 * Static and package-visible so FotoRideServiceTest can start, use and stop the same server.
	 */
	static HttpServer server;
	static File photos;

	/** The stand-in server on a free port, and the app pointed at it. */
	@BeforeClass
	public static void startServer() throws IOException {
		// A fresh temporary folder for each run, so the upload checks see only that run's files.
		photos = Files.createTempDirectory("photos").toFile();
		// Port 0 takes a free port; the last two accounts exist for the test of how the response
		// body becomes the user id.
		server = StandInServer.start(0, photos, "ann@example.com:secret:12345", "short@example.com:pw:42",
				"word@example.com:pw:token");
		System.setProperty("fotoride.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		// A delay of 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
		// Clearing the property keeps later test classes from reaching a stopped server.
		System.clearProperty("fotoride.server");
	}

	@Before
	public void runTasksInPlace() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private FotoRide logIn(String email, String password) {
		FotoRide login = Robolectric.buildActivity(FotoRide.class).setup().get();
		((EditText) login.findViewById(R.id.user)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.send).performClick();
		// Idling runs the login task's result on the main thread, which closes the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog must be closed whatever the outcome.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return login;
	}

	private static String storedUser() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FotoRidePrefs", 0);
		// null means nothing was stored, which the refused cases expect.
		return prefs.getString("userId", null);
	}

	private static String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void acceptedLoginStoresUserAndOpensCamera() {
		FotoRide login = logIn("ann@example.com", "secret");

		assertEquals("12345", storedUser());
		assertEquals(toast(R.string.confirmLogIn), ShadowToast.getTextOfLatestToast());
		assertEquals(CameraView.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedLoginToastsAndStays() {
		// A wrong password and empty fields must both be refused in the same way.
		for (String[] attempt : new String[][] {{"ann@example.com", "wrong"}, {"", ""}}) {
			FotoRide login = logIn(attempt[0], attempt[1]);

			assertNull(storedUser());
			assertEquals(toast(R.string.wrongEmailPassword), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void unreachableServerClosesDialogWithToast() {
		// Nothing normally listens on port 1, so the connection fails.
		System.setProperty("fotoride.server", "http://127.0.0.1:1");
		try {
			FotoRide login = logIn("ann@example.com", "secret");

			assertNull(storedUser());
			assertEquals(toast(R.string.wrongEmailPassword), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			// Restored in finally so later tests in this class reach the server even if an
			// assertion failed.
			System.setProperty("fotoride.server", "http://127.0.0.1:" + server.getAddress().getPort());
		}
	}

	@Test
	public void shortNumberLeavesUserEmptyAndOtherBodiesAreTheUser() {
		// The body "42" stores an empty user id.
		logIn("short@example.com", "pw");
		assertEquals("", storedUser());

		// A body that is not a number is stored as it is.
		logIn("word@example.com", "pw");
		assertEquals("token", storedUser());
	}
}
