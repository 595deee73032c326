/*
 * Drives FotoRideManager over two 1024x768 photos in the base folder, with AsyncTasks run in place
 * and the main looper idled after start. The tests cover down-sampled gallery items, deletion that
 * waits for the dialog's OK, the upload button and the upload menu in each activity state, the
 * empty case, and the control panel's show and hide. Files are counted before and after to show
 * where each action moved or removed photos.
 */
package com.obdaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FotoRideManagerTest {
	/**
	 * The same base folder and queue layout that CameraView writes to.
	 */
	private final File baseFolder = new File(Environment.getExternalStorageDirectory(), "com.obdaren.app.FotoRide");
	private final File queueFolder = new File(baseFolder, "queue");

	@Before
	public void twoPhotos() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// As the first photo taken leaves them: the base folder and its queue.
		queueFolder.mkdirs();
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			// 1024x768 photos are large enough that the gallery must down-sample them.
			CameraViewTest.writeJpeg(new File(baseFolder, name), 1024, 768);
		}
	}

	private FotoRideManager start(Intent intent) {
		FotoRideManager manager = Robolectric.buildActivity(FotoRideManager.class, intent).setup().get();
		// Idling lets the gallery's posted loading work finish before the test reads the adapter.
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	private static Gallery gallery(FotoRideManager manager) {
		return manager.findViewById(R.id.gallery);
	}

	private int jpgsIn(File folder) {
		String[] names = folder.list((dir, name) -> name.endsWith(".jpg"));
		// list() gives null for a missing folder, counted here as zero photos.
		return names == null ? 0 : names.length;
	}

	@Test
	public void showsDownSampledPhotosAndDeletesOnlyAfterOk() {
		FotoRideManager manager = start(null);
		Gallery gallery = gallery(manager);
		assertEquals(2, gallery.getAdapter().getCount());
		ViewGroup item = (ViewGroup) gallery.getAdapter().getView(0, null, gallery);
		// 1024 pixels down to 128 or less takes three halvings: a sample size of 8.
		assertEquals(128, ((BitmapDrawable) ((ImageView) item.getChildAt(0)).getDrawable()).getBitmap().getWidth());

		manager.findViewById(R.id.delete).performClick();
		// The negative button only closes the dialog: both photos remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, jpgsIn(baseFolder));

		manager.findViewById(R.id.delete).performClick();
		// OK deletes just the selected photo, and the adapter count drops with it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, jpgsIn(baseFolder));
		assertEquals(1, gallery.getAdapter().getCount());

		// Once the last photo is gone, delete and upload have nothing left to act on.
		manager.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, gallery.getAdapter().getCount());
		// With no photos left, delete and OK must run without error.
		manager.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		manager.findViewById(R.id.upload).performClick();
		// Upload with nothing selected starts no service.
		assertNull(shadowOf(manager).getNextStartedService());
	}

	@Test
	public void uploadButtonQueuesSelectedPhotoAndStartsService() {
		FotoRideManager manager = start(null);
		// The upload button moves the selected photo from the base folder to the queue and starts
		// the upload service.
		manager.findViewById(R.id.upload).performClick();

		assertEquals(1, jpgsIn(baseFolder));
		assertEquals(1, jpgsIn(queueFolder));
		Intent service = shadowOf(manager).getNextStartedService();
		assertEquals(FotoRideService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void menuUploadInQueueStateQueuesAllAndCloses() {
		// The ActivityState extra 0 selects the state in which the upload menu moves every photo
		// and closes the screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FotoRideManager.class).putExtra("ActivityState", 0);
		FotoRideManager manager = start(intent);

		assertTrue(shadowOf(manager).clickMenuItem(R.id.menu_item_upload));
		assertEquals(0, jpgsIn(baseFolder));
		assertEquals(2, jpgsIn(queueFolder));
		assertTrue(manager.isFinishing());
	}

	@Test
	public void menuUploadInBaseStateKeepsPhotos() {
		FotoRideManager manager = start(null);

		assertTrue(shadowOf(manager).clickMenuItem(R.id.menu_item_upload));
		// Without the extra, the upload menu moves nothing from the base folder to the queue.
		assertEquals(2, jpgsIn(baseFolder));
		assertEquals(0, jpgsIn(queueFolder));
	}

	@Test
	public void withoutPhotosSaysSoAndGoesBackToCamera() {
		new File(baseFolder, "a.jpg").delete();
		new File(baseFolder, "b.jpg").delete();
		FotoRideManager manager = start(null);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_pics), ShadowToast.getTextOfLatestToast());
		// With no photos the manager hands back to the camera screen.
		assertEquals(CameraView.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
		manager.findViewById(R.id.upload).performClick();
		// The upload button still does nothing in this state.
		assertNull(shadowOf(manager).getNextStartedService());
	}

	@Test
	public void tapTogglesControlPanelAndScrollHidesIt() {
		FotoRideManager manager = start(null);
		View panel = manager.findViewById(R.id.controlPanel);
		Gallery gallery = gallery(manager);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// A tap on the shown item hides the panel, and the next tap shows it again.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// A drag over the free space above the gallery.
		manager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 190, 0));
		// The move goes 60 pixels left and 40 up from the down point; the panel hides with an
		// animation still attached.
		manager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertNotNull(panel.getAnimation());
	}
}
