/*
 * Runs the camera screen: it shows a live preview and takes a JPEG when the shutter button or
 * camera key is pressed. Each picture is written to a folder on external storage by a background
 * task, and a small thumbnail of the last picture is then shown. onCreate loads the stored folders
 * and user id, sends users with no id to login, and copies JPEGs shared through ACTION_SEND into
 * the queue folder. onResume attaches the surface callback; surfaceCreated opens the camera,
 * caches its parameters and applies the preferences through setPrefs; takeShot reapplies those
 * parameters and hands the picture bytes to SavePhotoTask. mStatus and mFocusState are shared
 * between these paths and decide whether a shot or a focus may start.
 */
package com.obdaren.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The app showing the camera preview.
 *
 */
public class CameraView extends Activity implements ShutterButton.OnShutterButtonListener {
    private static final String TAG = "PictureDemo";

	/**
	 * One callback instance is passed to every camera.autoFocus call.
	 */
	private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
	
    /**
     * Elapsed milliseconds between autoFocus starting and the focus callback arriving; onAutoFocus
     * sets it.
     */
    public long mAutoFocusTime;
    private long mFocusCallbackTime;
    private long mFocusStartTime;
    

    /**
     * Looked up once by reflection in the static block. Each stays null if its lookup fails, so
     * callers test for null before invoking.
     */
    private static Method mParameters_getSupportedPictureSizes;
    private static Method mParameters_getFocusMode;
    
    // auth tokens
    private String userId;
    
    // service specific data
    private boolean svcIsAuto = true;
    
    // camera specific data
    private int mStatus = IDLE;
    
    // auto focus data
	private static final int FOCUS_NOT_STARTED = 0;
	/**
	 * Values of mFocusState; updateFocusIndicator maps each one to a look of the focus rectangle.
	 */
	private static final int FOCUSING = 1;
	private static final int FOCUSING_SNAP_ON_FINISH = 2;
	private static final int FOCUS_SUCCESS = 3;
	private static final int FOCUS_FAIL = 4;

	// preferences
    public static final String PARM_JPEG_QUALITY = "jpeg-quality";
    /**
     * Default returned for a missing preference; setPrefs treats it as not set, picks a default
     * and writes the result back.
     */
    private static final String UNSET = "<unset>";
    /**
     * Private preference file holding baseFolder, queueFolder, userId and lastPic, separate from
     * the default preferences read by setPrefs.
     */
    private static final String PREFS_NAME = "FotoRidePrefs";
    /**
     * onCreate always replaces both folder fields, with the stored value or a path under external
     * storage.
     */
    private String baseFolder = ".FotoRide/";
    private String queueFolder = "queue/";
    private String destinationFolder = "";
    private String captureResolution = "";
    /**
     * Replaced in setPrefs by the jpeg_qlty preference.
     */
    private int jpegQuality = 75;
	private int mFocusState = FOCUS_NOT_STARTED;
	
	/**
	 * Built in onCreate; startSvc and stopSvc both use this same intent.
	 */
	private Intent svc=null;

	
	static {
		// Runs once when the class loads, so the reflected methods are settled before any surface
		// is created.
		initCompatibility();
	}
	
	private static void initCompatibility() {
		try {
			// If this lookup throws, the next one is skipped and both methods stay null.
			mParameters_getSupportedPictureSizes = Camera.Parameters.class.getMethod("getSupportedPictureSizes" );
			
			// This is not available in some native SDK environments:
			mParameters_getFocusMode = Camera.Parameters.class.getMethod("getFocusMode");
		} catch (NoSuchMethodException nsme) {}
	}
	
    /**
     * Values of mStatus: SNAPSHOT_IN_PROGRESS holds from takeShot until photoCallback or
     * surfaceCreated sets IDLE again.
     */
    private static final int IDLE = 1;
    private static final int SNAPSHOT_IN_PROGRESS = 2;

    /**
     * Matches the -1 that indexOf returns when the character is absent.
     */
    private static final int NOT_FOUND = -1;

    private SurfaceView preview;
    private SurfaceHolder previewHolder;
    private Camera camera;

    private ShutterButton mShutterButton;
    
    private FocusRectangle mFocusRectangle;
    
    private String mFocusMode;
    
    private ImageView mLastPicThumb;
    private Bitmap mLastPicBmp;
    
    // Save photo async
    class SavePhotoTask extends AsyncTask<byte[], Integer, String> {
    	/**
    	 * Set on the UI thread in onPreExecute and read on the worker thread in doInBackground.
    	 */
    	private String photoName;
    	
		/**
		 * The name is taken on the UI thread at execute time, to the second. Two shots in the same
		 * second get the same name, which doInBackground numbers.
		 */
		@Override
		protected void onPreExecute() {
			long dateTaken = System.currentTimeMillis();
			String title = createName(dateTaken);
			photoName = title + ".jpg";		
		}
		
		/**
		 * Writes the JPEG under baseFolder, publishes -1 on a write failure or 1 on success, then
		 * decodes the thumbnail on the worker thread; onPostExecute shows it.
		 */
		@Override
		protected String doInBackground(byte[]... jpeg) {
			// do the stuff: ie. create dir struct
	        File photoDir = new File(baseFolder);
			// The queue folder is only created together with a missing base folder.
			if (!photoDir.exists()) {
				photoDir.mkdirs();
				File queueDir = new File(queueFolder);
				queueDir.mkdirs();
			}
			// Persisting the folder paths means the next onCreate reads them instead of
			// recomputing defaults.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("baseFolder", baseFolder);
			editor.putString("queueFolder", queueFolder);
			editor.commit();
			
			File photo = new File(photoDir, photoName);
			// A shot in the same second as an earlier one gets a numbered name, so none is replaced.
			for (int n = 1; photo.exists(); n++) {
				// With photoName.jpg and photoName_1.jpg both present, the loop stops at n = 2 and
				// writes photoName_2.jpg.
				photo = new File(photoDir, photoName.replace(".jpg", "_" + n + ".jpg"));
			}
			
			try {
				FileOutputStream fos = new FileOutputStream(photo.getPath());
				// The finally block closes the stream even when the write fails; an error from
				// either step lands in the catch.
				try {
					fos.write(jpeg[0]);
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				//SD Problem
				publishProgress(-1);
				// Returning here skips makeThumbnail, so onPostExecute keeps showing the previous
				// thumbnail.
				return null;
			}
			
			publishProgress(1);
			
			// generate thumbnail etc.
			makeThumbnail(photo);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Any value other than -1 shows the queued message.
			int textOutput = R.string.picIsQueued;
			if(progress[0] == -1) {
				textOutput = R.string.picSdProblem;
			}
            Toast.makeText(CameraView.this, textOutput, Toast.LENGTH_LONG).show();
		}
		
		@Override
	     protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, where the ImageView may be touched.
			updateThumb();
	     }
    }
    
    /**
     * Saving runs asynchronously, so the preview restarts and mStatus returns to IDLE right away,
     * allowing the next shot.
     */
    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			new SavePhotoTask().execute(data);
			// The camera stops its preview after takePicture, so it has to be restarted here.
			camera.startPreview();
			mStatus = IDLE;
		}
	};
	
    SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {	
		public void surfaceCreated(SurfaceHolder holder) {
			// A camera is opened for each created surface and released in surfaceDestroyed or
			// onPause.
			camera=Camera.open();
			// A shot cut off by a pause never calls back; the new camera takes the next one.
			mStatus = IDLE;
			
			try {
					camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
					// The error is only shown; setup continues with the parameters and
					// preferences.
					Toast.makeText(CameraView.this, t.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			// Cached here; takeShot reapplies it before each picture, which is how setPrefs' size
			// and quality take effect.
			mParameters = camera.getParameters();
			if (mParameters_getFocusMode != null) {
				try {
					mFocusMode = (String) mParameters_getFocusMode.invoke(mParameters);
				} catch (Exception ex) {
					Log.e(TAG, "Error executing mParameters_getFocusMode" , ex);
				}
			} else {
				// Without the reflected getter the focus mode comes from a string resource.
				mFocusMode = getString(R.string.pref_camera_focusmode_default);
			}
			
			// Must run after mParameters is assigned, since setPrefs writes into it.
			setPrefs();
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Sets the preview size to the surface size on every change, then starts the preview. A
			// size the camera doesn't support is rejected, and the camera keeps its own.
			Camera.Parameters parameters=camera.getParameters();
		
			parameters.setPreviewSize(width, height);
			parameters.setPictureFormat(PixelFormat.JPEG);
				
			try {
				camera.setParameters(parameters);
			} catch (RuntimeException e) {
				Log.e(TAG, "Preview size not supported", e);
			}
			// The preview is started whether or not the new parameters were accepted.
			camera.startPreview();
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			// onPause may already have released the camera; both paths null the field, so release
			// happens once.
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
	};

	private Camera.Parameters mParameters;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    /** Called when the activity is first created. */ 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With package com.obdaren.app this gives <external>/com.obdaren.app.FotoRide/, and the
        // next line gives <external>/com.obdaren.app.FotoRide/queue.
        String destinationBase =  Environment.getExternalStorageDirectory() + "/" + this.getPackageName() + baseFolder;
        String destinationQueue =  Environment.getExternalStorageDirectory()+ "/" + this.getPackageName() + ".FotoRide" + "/queue";
        // Stored paths win over the computed ones.
        baseFolder = settings.getString("baseFolder", destinationBase);
        queueFolder = settings.getString("queueFolder", destinationQueue);
        svc = new Intent(this, FotoRideService.class);
        
        if (Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A missing stream or a type other than image/jpeg ends the activity at once.
            if (uri == null || !type.equals("image/jpeg")) {
                finish();
                return;
            }
            try {
				// The shared image is decoded and recompressed at quality 75, not jpegQuality,
				// then copied in 1 KB chunks into destinationQueue rather than the stored
				// queueFolder.
				Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);  
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

				String title = createName(System.currentTimeMillis());

				File sharedPhoto = new File(destinationQueue+"/"+title+".jpg");
				// Creates the queue folder and any missing parents.
				sharedPhoto.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(sharedPhoto);
				try {
					byte[] buffer = new byte[1024];
					int read;
					while((read = bais.read(buffer)) > 0){
						fos.write(buffer, 0, read);
					}
					bais.close();
				} finally {
					fos.close();
				}
				// The service starts only after the file is written; an IOException skips it.
				startSvc();
			} catch (IOException e) {
				Log.e(TAG,"File problem",e);
			}
			// The toast is outside the try, so it appears even when the copy failed.
			Toast.makeText(this, R.string.sharePicAddedToQueue, Toast.LENGTH_SHORT).show();
		}
        
        // Is a user Id set?
        userId = settings.getString("userId","0");
        // "0" is the no-user value, also written by resetUserId.
        if (userId.equals("0")){
        	// The layout is not set on this path, so the views stay null; onResume checks userId
        	// before touching preview.
        	goToLogin();
        } else {
            setContentView(R.layout.viewfinder);
	
            preview=findViewById(R.id.preview);
            mShutterButton = findViewById(R.id.mode_button);
            mShutterButton.setImageResource(R.drawable.btn_ic_camera_shutter);
            mShutterButton.setOnShutterButtonListener(this);
            
            // Thumb preview
            mLastPicThumb = findViewById(R.id.previewThumb);
            mLastPicThumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openPicManager();
				}
			});
			
            mFocusRectangle = findViewById(R.id.focus_rectangle);
            // Path written by makeThumbnail; "0" means no picture yet. The thumbnail is decoded on
            // the UI thread here.
            String lastPic = settings.getString("lastPic","0");
            if (!lastPic.equals("0")){
            	makeThumbnail(new File(lastPic));
            	updateThumb();
            }
        }
    }
    
    private void openPicManager() {
        Intent frm = new Intent(this, FotoRideManager.class);
    	startActivity(frm);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // The camera is only opened when logged in, because only then does the surface callback
        // get attached.
        if (!userId.equals("0")){
	        previewHolder=preview.getHolder();
	        previewHolder.addCallback(surfaceCallback);
	        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);        	
        }
        // Is there stuff to upload?
        File fileFolder = new File(queueFolder);
        if(fileFolder.isDirectory()){
        	File[] fileList = fileFolder.listFiles();
	        // Any entry in the queue folder starts the service.
	        if (fileList.length > 0){
	        	startSvc();
	        }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here lets other apps use the camera; surfaceDestroyed then sees null and does
        // nothing.
        stopCamera();
    }

    private void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
	}

	private void goToLogin() {
    	Intent intent = new Intent(this, FotoRide.class);
    	// FLAG_ACTIVITY_NO_HISTORY keeps the login activity off the back stack once it is left.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
    }
    
    private void resetUserId(){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userId", "0"); // Default
		// Don't forget to commit your edits!!!
		editor.commit();    	
    }
    
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.camera_menu, menu);
		MenuItem autoRefresh = menu.findItem(R.id.menu_item_refresh);
		// The refresh item's title and icon follow svcIsAuto.
		if (svcIsAuto) {
			autoRefresh.setTitle(R.string.refresh);
			autoRefresh.setIcon(R.drawable.menu_refresh_on);
		} else {
			autoRefresh.setTitle(R.string.not_refresh);
			autoRefresh.setIcon(R.drawable.menu_refresh_off);
		}
		return super.onCreateOptionsMenu(menu);
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean menuConsumed = true;
        switch(item.getItemId()) {
		// Opens FotoRideManager, the same screen the thumbnail tap opens.
		case R.id.menu_item_refresh:
			Intent frm = new Intent(this, FotoRideManager.class);
			this.startActivity(frm);
			break;
		case R.id.menu_item_logout:
			// The stored id is cleared before login opens, so a restart of this activity goes to
			// login too.
			resetUserId();
			goToLogin();
			break;
		case R.id.menu_item_settings:
			Intent pref = new Intent(this, FotoRidePreferences.class);
			this.startActivity(pref);
			break;
		default:
			menuConsumed = super.onMenuItemSelected(featureId, item);
			break;
        }
        return menuConsumed;
	}
	
	private void takeShot() {
		// The camera takes one picture at a time: a press during a shot is dropped.
		if (mStatus == SNAPSHOT_IN_PROGRESS) {
			return;
		}
		try {
			// A rejected parameter set is only logged; the picture is still taken with the
			// camera's current settings.
			camera.setParameters(mParameters);
		} catch (RuntimeException e){
			Log.e(TAG,"Problema con setParameters"); 
		}
		
		// Set before takePicture so a press arriving before the callback is dropped by the check
		// above.
		mStatus = SNAPSHOT_IN_PROGRESS;
		camera.takePicture(null, null, photoCallback);
	}

	private static String createName(long dateTaken) {
		// Names have one-second resolution; camera shots and shared images both use it.
		return DateFormat.format("yyyy-MM-dd_kk-mm-ss", dateTaken).toString();
	}

	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_CAMERA:
            // A repeat count of 0 means holding the key fires once, not per repeat.
            if (event.getRepeatCount() == 0) {
                takeShot();
            }
            // The camera key is still passed on to the default handling.
            break;
        case KeyEvent.KEYCODE_FOCUS:
            if (event.getRepeatCount() == 0) {
                // Key down starts focusing and key up cancels; returning true consumes the focus
                // key.
                doFocus(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_FOCUS:
            doFocus(false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void doFocus(boolean pressed) {
        // Do the focus
        if (preview.isShown() ) {
            if (pressed) {  // Focus key down.
                autoFocus();
            } else {  // Focus key up.
            	cancelAutoFocus();
            }
        }
    }


	private void startSvc() {
    	try{
    		// The service is given this activity before it is started.
    		FotoRideService.setMainActivity(this);
    		startService(svc);
    	} catch (Exception e) {
    		Log.e(TAG, "Problem Starting the service", e);
    	}
    }
    
    private void stopSvc() {
    	stopService(svc);
    }


	private boolean isCameraIdle() {
        // Both must be idle: after a completed focus, state FOCUS_SUCCESS refuses autoFocus until
        // cancelAutoFocus resets it.
        return mStatus == IDLE && mFocusState == FOCUS_NOT_STARTED;
    }

	private boolean canTakePicture() {
        return isCameraIdle();
    }

	// This can only be called after the camera is opened.
    private void autoFocus() {
        if (canTakePicture()) {
            // The preview stays disabled while focusing; cancelAutoFocus enables it again.
            preview.setEnabled(false);
            mFocusStartTime = System.currentTimeMillis();
            mFocusState = FOCUSING;
            updateFocusIndicator();
            camera.autoFocus(mAutoFocusCallback);
        }
    }

    private void cancelAutoFocus() {
        if (mFocusState == FOCUSING || mFocusState == FOCUS_SUCCESS || mFocusState == FOCUS_FAIL) {
            preview.setEnabled(true);
        }

        // Clears the state in every case except FOCUSING_SNAP_ON_FINISH, which survives the key
        // release.
        if (mFocusState != FOCUSING_SNAP_ON_FINISH) {
            clearFocusState();
        }
    }

    private void clearFocusState() {
        mFocusState = FOCUS_NOT_STARTED;
        updateFocusIndicator();
    }

    private void updateFocusIndicator() {
        if (mFocusRectangle != null) {
            // Both focusing states show the same start look.
            if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH) {
                mFocusRectangle.showStart();
            } else if (mFocusState == FOCUS_SUCCESS) {
                mFocusRectangle.showSuccess();
            } else if (mFocusState == FOCUS_FAIL) {
                mFocusRectangle.showFail();
            } else {
                mFocusRectangle.clear();
            }
        }
    }

    private final class AutoFocusCallback implements Camera.AutoFocusCallback {
        public void onAutoFocus(boolean focused, Camera camera) {
            mFocusCallbackTime = System.currentTimeMillis();
            mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
            // For snap-on-finish, records the focus result and sets mStatus to
            // SNAPSHOT_IN_PROGRESS.
            if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
                mStatus = SNAPSHOT_IN_PROGRESS;
            } else if (mFocusState == FOCUSING) {
                // User is half-pressing the focus key.
                if (focused) {
                    mFocusState = FOCUS_SUCCESS;
                } else {
                    mFocusState = FOCUS_FAIL;
                }
            }
            updateFocusIndicator();
        }
    }
    
    public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
        // Only the shutter's own id is handled; other buttons are ignored.
        switch (b.getId()) {
            case R.id.mode_button:
                doFocus(pressed);
                break;
        }
    }

	public void onShutterButtonClick(ShutterButton b) {
		switch (b.getId()) {
        case R.id.mode_button:
        	takeShot();
            break;
		}
	}
	
    /**
     * Applies the size unchecked and always returns true.
     */
    public static boolean setCameraPictureSize(
            int width, int height, Camera.Parameters parameters) {
    	parameters.setPictureSize(width, height);
        
    	return true;
    }
    
    // Parses a "WIDTHxHEIGHT" value and applies it as the picture size.
    public static boolean setCameraPictureSize(String pictureSizeValue,
            Camera.Parameters parameters) {
        // For "640x480", pos is 3, width 640, height 480. No 'x' returns false; non-digits throw
        // NumberFormatException.
        int pos = pictureSizeValue.indexOf('x');
        if (pos == NOT_FOUND) return false;
        int width = Integer.parseInt(pictureSizeValue.substring(0, pos));
        int height = Integer.parseInt(pictureSizeValue.substring(pos + 1));
        
        parameters.setPictureSize(width, height);
        return true;
    }

    // Applies the "WIDTHxHEIGHT" value only if it is among the supported picture sizes.
    public static boolean setCameraPictureSize(String pictureSizeValue,
            List<Camera.Size> supportedPictureSizes, Camera.Parameters parameters) {
        int pos = pictureSizeValue.indexOf('x');
        if (pos == NOT_FOUND) return false;
        int width = Integer.parseInt(pictureSizeValue.substring(0, pos));
        int height = Integer.parseInt(pictureSizeValue.substring(pos + 1));
        // Both dimensions must match: "640x480" against a list holding 1024x768 and 640x480
        // matches the second entry.
        for (Camera.Size size : supportedPictureSizes) {
            if (size.width == width && size.height == height) {
                return setCameraPictureSize(width, height, parameters);
            }
        }
        return false;
    }
    
    /**
     * Reads capture_resolution, jpeg_qlty and base_folder from the default preferences, fills any
     * unset one with a default, writes all three back if any was unset, and puts size and quality
     * into mParameters.
     */
    private void setPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isReset = false;
		captureResolution = prefs.getString("capture_resolution", UNSET);
        String jpegQualityString;
        
		if (mParameters_getSupportedPictureSizes != null) {
			List<Camera.Size> supportedPictureSizes = null;
			try {
				// A failed invocation leaves the list null.
				supportedPictureSizes = (List<Camera.Size>) mParameters_getSupportedPictureSizes.invoke(mParameters);
			} catch (Exception ex) {
				Log.e(TAG, "Problem invoking getSupportedPictureSizes", ex);
			}
			if (captureResolution.equals(UNSET)) {
	            // The default resolution is the last entry of the supported list.
	            captureResolution = supportedPictureSizes.get(supportedPictureSizes.size()-1).width + "x" +supportedPictureSizes.get(supportedPictureSizes.size()-1).height;
	            isReset = true;
	        }
			setCameraPictureSize(captureResolution, supportedPictureSizes, mParameters);
		} else {
			// Without the reflected getter, the first entry of the resource array is used and not
			// checked against the camera.
			String[] captureResolutionValues = getResources().getStringArray(R.array.pref_camera_picturesize_entryvalues);
				setCameraPictureSize(captureResolutionValues[0], mParameters);
				captureResolution = captureResolutionValues[0];
		}

		
        jpegQualityString = prefs.getString("jpeg_qlty", UNSET);
        if (jpegQualityString.equals(UNSET)) {
        	jpegQualityString = "75";
        	isReset = true;
        } 
        // The stored value must be an integer string, or parseInt throws.
        jpegQuality = Integer.parseInt(jpegQualityString);
        // Only stored in mParameters; the camera receives it at the next setParameters in
        // takeShot.
        mParameters.set(PARM_JPEG_QUALITY, jpegQuality);
		
	        
        destinationFolder = prefs.getString("base_folder",UNSET);
        if (destinationFolder.equals(UNSET)) {
        	destinationFolder = Environment.getExternalStorageDirectory() + "/" + this.getPackageName();
        	isReset = true;
        } 
        if(isReset){
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString("capture_resolution", captureResolution);
        	editor.putString("jpeg_qlty", jpegQualityString);
        	editor.putString("base_folder", destinationFolder);
        	// Don't forget to commit your edits!!!!!!
        	editor.commit();        	
        }
	}
    
    // Thumbnail generator
    private Bitmap makeThumbnail(File fileName){
    	// Stores the path as lastPic so onCreate can restore the thumbnail; returns null if
    	// decoding failed.
    	mLastPicBmp = decodeFile(fileName, 44);
    	
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("lastPic", fileName.getAbsolutePath());
    	editor.commit();
    	
    	return mLastPicBmp;
    }
    
    private void updateThumb() {
    	// On a failed decode the previous image stays.
    	if(mLastPicBmp != null){
    		mLastPicThumb.setImageBitmap(mLastPicBmp);
    	}
    }
    
    private Bitmap decodeFile(File f, int maxSize){
    	Bitmap b = null;
    	try {
    		//Decode image size
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		// The bounds-only pass reads the dimensions without allocating pixels.
    		o.inJustDecodeBounds = true;

    		FileInputStream fis = new FileInputStream(f);
    		BitmapFactory.decodeStream(fis, null, o);
			    
    		int scale = 1;
    		if (o.outHeight > maxSize || o.outWidth > maxSize) {
    			// Picks the power of two that brings the larger side to at most maxSize: 2048x1536
    			// with 44 gives log2(2048/44) ≈ 5.54, rounded up to 6, so scale 64 and width 32.
    			scale = (int)Math.pow(2, Math.ceil(Math.log(maxSize / (double)Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
    		}

    		fis.close();

    		//Decode with inSampleSize
    		BitmapFactory.Options o2 = new BitmapFactory.Options();
    		o2.inSampleSize = scale;
    		// Reopened because the bounds pass consumed the first stream.
    		fis = new FileInputStream(f);
    		b = BitmapFactory.decodeStream(fis, null, o2);
    		fis.close();
    	} catch (FileNotFoundException e) {
    		Log.e(TAG,"Error openning files for decoding",e);
    	} catch (IOException e) {
    		Log.e(TAG, "Unkwon IO error", e);
    	} 
    	// Null when a file error occurs or the decoder returns nothing.
    	return b;
    }
}
