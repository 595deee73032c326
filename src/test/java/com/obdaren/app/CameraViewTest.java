/*
 * Drives CameraView under Robolectric: the launch without a user, the preview and the default
 * settings, settings that reach the camera, the shutter and its saved file, focus feedback, shared
 * images, the menus, and picture-size parsing. AsyncTasks run in the calling thread, and their
 * main-thread results wait on the paused main looper until idle() runs them. Robolectric gives no
 * real surface or picture data, so the tests play the surface callbacks by hand and feed JPEG
 * bytes to the picture callback themselves.
 */
package com.obdaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The base folder under external storage, where taken photos are saved; queue is the upload
	 * folder inside it.
	 */
	private final File baseFolder = new File(Environment.getExternalStorageDirectory(), "com.obdaren.app.FotoRide");
	private final File queueFolder = new File(baseFolder, "queue");

	@Before
	public void runTasksInPlace() {
		// Background work finishes inside the call that starts it, so a test only has to idle the
		// main looper to see the result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap compressed at quality 90 gives valid JPEG bytes of the given size, enough
		// for decoding and size checks.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static void writeJpeg(File file, int width, int height) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(width, height));
		}
	}

	private void storeUser(String userId) {
		// commit() writes synchronously, so the activity built next already sees the user.
		app.getSharedPreferences("FotoRidePrefs", 0).edit().putString("userId", userId).commit();
	}

	/** Starts the viewfinder for a stored user and plays the surface's creation and change. */
	private CameraView startViewfinder() {
		storeUser("12345");
		CameraView activity = Robolectric.buildActivity(CameraView.class).setup().get();
		SurfaceView preview = activity.findViewById(R.id.preview);
		SurfaceHolder holder = preview.getHolder();
		// The callbacks get surfaceCreated then surfaceChanged at 640x480, the order a real
		// surface gives, so the camera opens before the preview starts.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, 640, 480);
		}
		return activity;
	}

	private static Camera camera(CameraView activity) {
		// Reads CameraView's private camera field by reflection, since the activity exposes no
		// getter.
		return ReflectionHelpers.getField(activity, "camera");
	}

	private String startedActivity(android.app.Activity activity) {
		// getNextStartedActivity takes the oldest intent not yet taken, so the calls must follow
		// the order in which the activity started them.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launcherOpensLoginWithoutStoredUser() {
		// Robolectric starts each test with empty preferences, so no user is stored here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.obdaren.app");
		CameraView activity = Robolectric.buildActivity(CameraView.class, launch).setup().get();

		assertEquals(CameraView.class.getName(), launch.getComponent().getClassName());
		assertEquals(FotoRide.class.getName(), startedActivity(activity));
	}

	@Test
	public void viewfinderOpensCameraStartsPreviewWritesDefaultsAndUploadsQueue() throws IOException {
		File queue = new File(app.getCacheDir(), "queue");
		queue.mkdirs();
		new File(queue, "waiting.jpg").createNewFile();
		// Pointing the service at a queue folder the test owns, holding one photo, gives it
		// something to upload.
		app.getSharedPreferences("FotoRidePrefs", 0).edit().putString("queueFolder", queue.getPath()).commit();
		CameraView activity = startViewfinder();
		// Opening the viewfinder with a stored user also starts the upload service.
		assertEquals(FotoRideService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

		Camera camera = camera(activity);
		assertTrue(shadowOf(camera).isPreviewing());
		// The default resolution written is the last size the camera lists, stored as width, the
		// letter x, then height.
		Camera.Size last = camera.getParameters().getSupportedPictureSizes().get(camera.getParameters().getSupportedPictureSizes().size() - 1);
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(last.width + "x" + last.height, prefs.getString("capture_resolution", null));
		assertEquals("75", prefs.getString("jpeg_qlty", null));
	}

	@Test
	public void settingsReachTheCameraParameters() {
		FotoRidePreferences settings = Robolectric.buildActivity(FotoRidePreferences.class).setup().get();
		// The first listed size is chosen because the default is the last one, so the first
		// differs whenever more than one size is offered.
		Camera.Size first = Camera.open().getParameters().getSupportedPictureSizes().get(0);
		((ListPreference) settings.findPreference("capture_resolution")).setValue(first.width + "x" + first.height);
		((ListPreference) settings.findPreference("jpeg_qlty")).setValue("50");

		CameraView activity = startViewfinder();
		// The parameters read after this click carry the chosen size and quality.
		activity.findViewById(R.id.mode_button).performClick();

		Camera.Parameters applied = camera(activity).getParameters();
		assertEquals(first.width, applied.getPictureSize().width);
		assertEquals(first.height, applied.getPictureSize().height);
		// Quality is set as the plain integer 50 under the activity's own parameter key.
		assertEquals(50, applied.getInt(CameraView.PARM_JPEG_QUALITY));
	}

	@Test
	public void shutterClickSavesQueuedPhotoAndThumbnailComesBack() throws IOException {
		CameraView activity = startViewfinder();
		activity.findViewById(R.id.mode_button).performClick();
		// Idling runs the posted click and shows the queued toast.
		shadowOf(Looper.getMainLooper()).idle();

		File[] saved = baseFolder.listFiles((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		// The saved name is four digits, dash, two, dash, two, underscore, then three pairs of
		// digits joined by dashes, then .jpg.
		assertTrue(saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		assertEquals(app.getString(R.string.picIsQueued), ShadowToast.getTextOfLatestToast());

		// Robolectric's camera hands over no bytes: here the camera delivers a real JPEG.
		byte[] photo = jpeg(320, 240);
		// photoCallback is reachable from the test because the test shares CameraView's package.
		activity.photoCallback.onPictureTaken(photo, camera(activity));
		shadowOf(Looper.getMainLooper()).idle();
		// lastPic names the file the callback wrote; if it were missing, the default "0" names no
		// file and the read would fail.
		File lastPic = new File(app.getSharedPreferences("FotoRidePrefs", 0).getString("lastPic", "0"));
		assertTrue(Arrays.equals(photo, Files.readAllBytes(lastPic.toPath())));
		assertNotNull(((ImageView) activity.findViewById(R.id.previewThumb)).getDrawable());

		// A fresh activity builds its thumbnail from lastPic, scaled so the 320-pixel-wide photo
		// ends up no more than 44 pixels wide.
		CameraView next = Robolectric.buildActivity(CameraView.class).setup().get();
		BitmapDrawable thumb = (BitmapDrawable) ((ImageView) next.findViewById(R.id.previewThumb)).getDrawable();
		assertTrue(thumb.getBitmap().getWidth() <= 44);
	}

	@Test
	public void focusKeyAndHalfPressDriveTheFocusRectangle() {
		CameraView activity = startViewfinder();
		FocusRectangle rectangle = activity.findViewById(R.id.focus_rectangle);
		Camera camera = camera(activity);

		// A focus key press starts autofocus and shows the focusing look until the camera reports.
		activity.onKeyDown(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
		assertEquals(R.drawable.focus_focusing, shadowOf(rectangle.getBackground()).getCreatedFromResId());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(R.drawable.focus_focused, shadowOf(rectangle.getBackground()).getCreatedFromResId());
		// Releasing the focus key clears the rectangle even after a successful focus.
		activity.onKeyUp(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
		assertNull(rectangle.getBackground());

		ShutterButton shutter = activity.findViewById(R.id.mode_button);
		// Touch down makes the framework call setPressed(true) on the shutter, which starts the
		// same focus as the key.
		shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(R.drawable.focus_focusing, shadowOf(rectangle.getBackground()).getCreatedFromResId());
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		assertEquals(R.drawable.focus_focus_failed, shadowOf(rectangle.getBackground()).getCreatedFromResId());
		// A second focus request while a focus result stands starts nothing.
		activity.onKeyDown(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
		assertEquals(R.drawable.focus_focus_failed, shadowOf(rectangle.getBackground()).getCreatedFromResId());
		// Touch up releases the press and posts the click, so idle() runs the click before the
		// rectangle is checked.
		shutter.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(rectangle.getBackground());
	}

	@Test
	public void sharedJpegIsQueuedAndOtherTypesClose() throws IOException {
		storeUser("12345");
		File shared = new File(app.getCacheDir(), "shared.jpg");
		writeJpeg(shared, 64, 48);
		// A send intent of type image/jpeg with a file Uri, as a share from another app arrives.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		CameraView activity = Robolectric.buildActivity(CameraView.class, send).setup().get();

		// The shared image is copied into the queue as one file.
		assertEquals(1, queueFolder.listFiles().length);
		assertEquals(app.getString(R.string.sharePicAddedToQueue), ShadowToast.getTextOfLatestToast());
		assertEquals(FotoRideService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

		send.setType("image/png");
		// create() alone is enough: a type other than image/jpeg makes the activity finish during
		// onCreate.
		assertTrue(Robolectric.buildActivity(CameraView.class, send).create().get().isFinishing());
	}

	@Test
	public void menuAndThumbnailOpenManagerSettingsAndLogout() {
		CameraView activity = startViewfinder();
		// Idling lets the options menu be built before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.refresh), shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_refresh).getTitle());

		// Each menu click is checked right after it, because every check takes the next started
		// intent.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_refresh));
		assertEquals(FotoRideManager.class.getName(), startedActivity(activity));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_settings));
		assertEquals(FotoRidePreferences.class.getName(), startedActivity(activity));
		activity.findViewById(R.id.previewThumb).performClick();
		assertEquals(FotoRideManager.class.getName(), startedActivity(activity));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_logout));
		assertEquals(FotoRide.class.getName(), startedActivity(activity));
		// Logout stores "0" as the user, the same value the service falls back to.
		assertEquals("0", app.getSharedPreferences("FotoRidePrefs", 0).getString("userId", null));
	}

	@Test
	public void pictureSizeIsParsedAndMatchedExactly() {
		Camera.Parameters parameters = Camera.open().getParameters();
		Camera.Size supported = parameters.getSupportedPictureSizes().get(0);

		// Without an x the text does not parse, so the two-argument form returns false.
		assertFalse(CameraView.setCameraPictureSize("640-480", parameters));
		// The three-argument form accepts only an exact match in the supported list, so a width
		// off by one is refused.
		assertFalse(CameraView.setCameraPictureSize((supported.width + 1) + "x" + supported.height,
				parameters.getSupportedPictureSizes(), parameters));
		assertTrue(CameraView.setCameraPictureSize(supported.width + "x" + supported.height,
				parameters.getSupportedPictureSizes(), parameters));
		assertEquals(supported.width, parameters.getPictureSize().width);
		// The two-argument form checks no list and sets any size that parses, here 123 by 45.
		assertTrue(CameraView.setCameraPictureSize("123x45", parameters));
		assertEquals(45, parameters.getPictureSize().height);
	}
}
