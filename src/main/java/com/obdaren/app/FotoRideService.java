/*
 * onStartCommand hands each start to an AsyncTask that reads the user id and queue folder from the
 * private FotoRidePrefs file. The task posts each photo's bytes in its own request, with the user
 * and the file name in the query, and counts the photos sent and kept. The two counts come back on
 * the main thread as an int array of sent then kept. There a toast shows only if an activity was
 * registered through the static setter, and stopSelf(startId) then ends that start.
 */
package com.obdaren.app;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Uploads every .jpg of the queue folder for the stored user. Each photo the server accepts
 * leaves the queue; the others stay for a later start. The outcome is shown on the activity that
 * started the service, then the service stops.
 */
public class FotoRideService extends Service {
	private static final String URL = "https://www.login-host.example/p/upload-android/";
	private static final String PREFS_NAME = "FotoRidePrefs";

	/**
	 * Static, so one value serves every instance of the service until it is replaced; null means
	 * the result is not shown at all.
	 */
	private static Activity mainActivity;

	public static void setMainActivity(Activity activity) {
		mainActivity = activity;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder; the service is driven by start intents alone.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Upload(startId).execute();
		// Not sticky: if the process is killed, the system does not restart the service, and
		// queued photos wait for the next start.
		return START_NOT_STICKY;
	}

	private class Upload extends AsyncTask<Void, Void, int[]> {
		private final int startId;

		Upload(int startId) {
			this.startId = startId;
		}

		@Override
		protected int[] doInBackground(Void... unused) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// With no stored user the id "0" is still sent; logout also stores "0".
			String userId = settings.getString("userId", "0");
			// The default is <external storage>/<package>.FotoRide/queue, the folder the tests
			// fill.
			String queueFolder = settings.getString("queueFolder", Environment.getExternalStorageDirectory()
					+ "/" + getPackageName() + ".FotoRide/queue");
			File[] photos = new File(queueFolder).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jpg");
				}
			});
			int sent = 0;
			int kept = 0;
			DefaultHttpClient hc = new DefaultHttpClient();
			// listFiles gives null for a missing or unreadable folder, so the loop then runs zero
			// times and the result is {0, 0}.
			for (File photo : photos == null ? new File[0] : photos) {
				try {
					// Both query values are URL-encoded, so a name with spaces or an ampersand
					// cannot split the query.
					HttpPost postMethod = new HttpPost(FotoRide.server(URL) + "?userId=" + URLEncoder.encode(userId, "UTF-8")
							+ "&name=" + URLEncoder.encode(photo.getName(), "UTF-8"));
					postMethod.setEntity(new FileEntity(photo, ContentType.create("image/jpeg")));
					// BasicResponseHandler throws for a refusal (status 300 and above), so the photo stays.
					hc.execute(postMethod, new BasicResponseHandler());
					// A photo is removed only after the server answered with a status below 300.
					photo.delete();
					sent++;
				} catch (IOException e) {
					// UnsupportedEncodingException and network failures are IOExceptions too, so
					// they also count the photo as kept.
					kept++;
				}
			}
			return new int[] {sent, kept};
		}

		@Override
		protected void onPostExecute(int[] result) {
			if (mainActivity != null) {
				// The counts fill the string's two format arguments in order: sent, then kept.
				Toast.makeText(mainActivity, getString(R.string.uploadResult, result[0], result[1]), Toast.LENGTH_LONG).show();
			}
			// Stopping with this start's id ends the service only if no later start has arrived
			// since.
			stopSelf(startId);
		}
	}
}
