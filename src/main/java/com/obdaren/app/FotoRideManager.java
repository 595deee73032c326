/*
 * Shows the .jpg photos of a folder in a gallery and lets the user delete a photo or send it to
 * the upload queue. The folder paths come from the shared preferences, with defaults under
 * external storage. Three lists share one index per photo: its file, its thumbnail and the action
 * to take on it. The first photos are decoded at once and the rest get a placeholder until
 * RefreshBitmaps swaps in the real thumbnails. The upload menu item applies every photo's stored
 * action and closes the screen, while the two buttons act on the selected photo right away.
 */
package com.obdaren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * The activity is its own gallery selection and click listener, view factory and gesture listener.
 */
public class FotoRideManager extends Activity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory, GestureDetector.OnGestureListener {
	 //Activity State (Menus)
	 private final static int ACTIVITY_BASE = 1;
	 /**
	  * Values of the "ActivityState" intent extra. refreshFiles uses them to pick each photo's
	  * first action: BASE gives ACTION_PRESERVE and QUEUE gives ACTION_UPLOAD.
	  */
	 private final static int ACTIVITY_QUEUE = 0;
	 //List Files States
	 private final static int ACTION_UPLOAD = 0;
	 /**
	  * Per-photo action codes kept in mImageState and applied by executeOnActions. UPLOAD and
	  * QUEUE both move the file to the queue folder, DELETE removes it and PRESERVE leaves it in
	  * place.
	  */
	 private final static int ACTION_DELETE = 1;
	 private final static int ACTION_PRESERVE = 2;
	 private final static int ACTION_QUEUE = 3;
	 //Limit of preprocessed images (for user responsivenes)
	 private final static int MIN_PREPROCESS_IMAGES = 3;
	 
	 /**
	  * The same preferences file the login screen writes "userId" into. Here it is read for the
	  * "baseFolder" and "queueFolder" paths.
	  */
	 private static final String PREFS_NAME = "FotoRidePrefs";
	 public static String TAG = "FotoRideGallery";
	  
	 //Variables
	 private int mActivityState;
	 /**
	  * mImageLocation, mImageState and mImages run in parallel, with index i of each referring to
	  * the same photo. Every removal has to drop the same index from all three, or thumbnails and
	  * actions shift onto the wrong files.
	  */
	 private ArrayList<File> mImageLocation;
	 private ArrayList<Integer> mImageState;
	 private ArrayList<Bitmap> mImages;
	 private ImageAdapter thumbAdapter;
	 private Gallery mGallery;
	 private GestureDetector mGD;
	 private RelativeLayout mControlPanel;
	 
	 // Storage
	 private String baseFolder;
	 private String queueFolder;
	 
	 /**
	  * Stays -1 until the gallery reports a selection. uploadFile and findAndDeleteFile return
	  * early when it is out of range.
	  */
	 private int imagePointer = -1;
	  public static int IMAGE_MAX_SIZE = 136;
	  private static final float ROTATION_ANGLE_MIN = 2.5f;
	  private static final float ROTATION_ANGLE_EXTRA = 5.5f;
	  private static final float PHOTO_BORDER_WIDTH = 3;
	 
	  private static final Random sRandom = new Random();

	  private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG
	      | Paint.FILTER_BITMAP_FLAG);

	  private static final Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setProgressBarIndeterminateVisibility(false);
    
    //Retrieve the current activity
    //This allows to shape its behaviour depending on what called it
    Intent i = getIntent();
	// When the extra is missing, the screen behaves as the base gallery.
	mActivityState = i.getIntExtra("ActivityState", ACTIVITY_BASE); 
    setContentView(R.layout.fotoride_manager);
	SharedPreferences userData = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    
    //Strings with the default base folder and queue
    String destinationBase = Environment.getExternalStorageDirectory()
    	    + "/"+
    	    getPackageName() + ".FotoRide/";
    // The queue folder is a subfolder of the default base folder. The .jpg filter in refreshFiles
    // keeps it out of the photo list.
    String destinationQueue = Environment.getExternalStorageDirectory()
    	    + "/"+
    	    getPackageName() + ".FotoRide/queue";
    baseFolder = userData.getString("baseFolder", destinationBase);
    queueFolder = userData.getString("queueFolder", destinationQueue);
    
    //Keep a reference to the gestures
    mGD = new GestureDetector(this) ;
    // A false result means refreshFiles has already shown a toast and started CameraView, so no
    // adapter or listeners are set up.
    if (refreshFiles(baseFolder)) {
	    if (mImageLocation != null) {
	    	//Van a haber fotos para mostrar
	    	//Parallel thread cos this can last long
	    	new RefreshBitmaps().execute();
	    	
		    mGallery = findViewById(R.id.gallery);
		    // Use an adapter to bind the Gallery to our images
		    thumbAdapter = new ImageAdapter(this, mImageLocation.size());
		    if (mImageLocation != null) {	
			    mGallery.setAdapter(thumbAdapter);
			    // Set an item selected listener to track the current image
			    mGallery.setOnItemSelectedListener(this);
			    mGallery.setOnItemClickListener(this);
			    // Selection callbacks wait until a fling settles, so imagePointer is updated once
			    // per fling and not for every photo passed.
			    mGallery.setCallbackDuringFling(false);
		    }	    
	    }
    }
    
    mControlPanel = findViewById(R.id.controlPanel);
    
  	Button deleteButton = findViewById(R.id.delete);
  	deleteButton.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {
  			confirmAndDelete();
  		}
  	});
    
  	Button uploadButton = findViewById(R.id.upload);
  	uploadButton.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {
  			uploadFile();
  		}
  	});
        
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent me)
  {
    super.onTouchEvent(me);
    // Touches go to the gesture detector, which is how a scroll fades out the control panel.
    return mGD.onTouchEvent(me);
  }
  
  @Override
  public void onStop() {
	  super.onStop();
  }
    
  // OnItemClickListener
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	  //Toggle the control panel
	  if (mControlPanel.getVisibility() == View.INVISIBLE) {
		  // The panel's visibility flag, set by the fade methods, is what decides the toggle.
		  fadeInPanel();
	  } else {
		  fadeOutPanel();
	  }
  } 

  // OnItemSelectedListener
  public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	  // Selecting a photo shows the panel without an animation.
	  imagePointer = position;
	  mControlPanel.setVisibility(View.VISIBLE);
  }
  
  // OnItemSelectedListener
  public void onNothingSelected(AdapterView<?> parent) {
  }

  // ViewFactory
  public View makeView() {
	  ImageView i = new ImageView(this);
	  i.setBackgroundColor(Color.BLACK);
	  i.setScaleType(ImageView.ScaleType.FIT_CENTER);
	  i.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	  return i;
  }
  
  /**
   * The queue folder is created first so that the moves have a destination.
   */
  public void executeOnActions() {
	  File queueDir = new File(queueFolder);
      if (!queueDir.exists()) {
    	  queueDir.mkdirs();
      }
	  for (int i = 0; i < mImageLocation.size(); i++) {
		  int elem = mImageState.get(i);
		  if (elem == ACTION_UPLOAD) {
			  //Move file to the queue folder
			  moveFile(mImageLocation.get(i), queueFolder);			  
		  }
		  else if (elem == ACTION_DELETE) {
			  //Delete file
			  deleteFile(mImageLocation.get(i));
		  }
		  else if (elem == ACTION_PRESERVE) {
			  //Do nothing
		  }
		  else if (elem == ACTION_QUEUE) {
			  //Move file to the queue folder
			  moveFile(mImageLocation.get(i), queueFolder);
		  }
	  }	  
  }
  
  /**
   * The file keeps its name inside destinationPath, and the boolean result of renameTo is not
   * read.
   */
  private void moveFile(File file, String destinationPath) {
	  file.renameTo(new File(destinationPath, file.getName()));
  }
  
  /**
   * Moves the selected photo to the queue at once, drops it from all three lists, then starts
   * FotoRideService.
   */
  private void uploadFile() {
	  // Nothing is selected: no photo was found, or the last one is gone.
	  if (imagePointer < 0 || imagePointer >= mImageLocation.size()) {
		  return;
	  }
	  moveFile(mImageLocation.get(imagePointer), queueFolder);
	  mImageLocation.remove(imagePointer);
	  mImages.remove(imagePointer);
	  mImageState.remove(imagePointer);
	  thumbAdapter.notifyDataSetChanged();
	  //Restart the upload service to update the queue
	  FotoRideService.setMainActivity(this);
	  Intent service = new Intent(this, FotoRideService.class);
	  startService(service);
  }
  
  /**
   * Takes a File and deletes it by its path. It is an overload, separate from
   * Context.deleteFile(String), which works on the app's private files.
   */
  private void deleteFile(File file) {
	  boolean success =  file.delete();
      if (!success) {
          Log.w("PictureDemo", "We had a problem deleting the image.");
      }
  }
  
  /**
   * Deletes the selected photo and drops its index from all three lists so the gallery and the
   * actions stay aligned.
   */
  private void findAndDeleteFile() {
	  // Nothing is selected: no photo was found, or the last one is gone.
	  if (imagePointer < 0 || imagePointer >= mImageLocation.size()) {
		  return;
	  }
	  deleteFile(mImageLocation.get(imagePointer));
	  mImageLocation.remove(imagePointer);
	  mImages.remove(imagePointer);
	  mImageState.remove(imagePointer);
	  thumbAdapter.notifyDataSetChanged();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
  	MenuInflater inflater = getMenuInflater();
  	inflater.inflate(R.menu.manager_menu, menu);
  	
  	return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean result;
    
    switch (item.getItemId()) {
    case R.id.menu_item_upload:
      // The progress indicator is shown and hidden within this one call on the UI thread, before
      // finish closes the screen.
      result = true;
      if (mImageLocation != null) {
    	  setProgressBarIndeterminateVisibility(true);
      }
      executeOnActions();
      setProgressBarIndeterminateVisibility(false);
      finish();
      break;
    default:
      result = super.onMenuItemSelected(featureId, item);
      break;
    }
    return result;
  }
  
  /**
   * Builds the three parallel lists from the .jpg files in directoryInput. listFiles returns null
   * for a missing folder, leaving mImageLocation unset, so the method takes the no-photos branch.
   * An action is added only for the two known activity states.
   */
  private boolean refreshFiles(String directoryInput) {
      File baseFolderFile = new File(directoryInput);

      FilenameFilter filter = new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
              return (name.endsWith(".jpg")); // I just want the jpgs
          }
      };
      
      if (baseFolderFile.listFiles(filter) != null) {
    	  mImageLocation= new ArrayList<File>(
    			  Arrays.asList(
    					  baseFolderFile.listFiles(filter)));
      }
      
      if ((mImageLocation != null) && (mImageLocation.size() > 0)) {
    	  //Generate bitmap list
    	  mImageState = new ArrayList<Integer>();
    	  mImages = new ArrayList<Bitmap>();    	  
    	  for (int i = 0; i < mImageLocation.size(); i++) {
    		  // The test i <= 3 decodes indices 0 to 3 here. With six photos, indices 4 and 5 get
    		  // the app icon until RefreshBitmaps replaces it.
    		  if (i <= MIN_PREPROCESS_IMAGES) {
    			  mImages.add(i, decodeFile(mImageLocation.get(i), 128));
    		  } else {
    			  mImages.add(i, BitmapFactory.decodeResource(getResources(), R.drawable.appicon));
    		  }
    		  if (mActivityState == ACTIVITY_BASE) {
    			  mImageState.add(i, ACTION_PRESERVE);
    		  } else if (mActivityState == ACTIVITY_QUEUE) {
    			  mImageState.add(i, ACTION_UPLOAD);
    		  }
    	  }
    	  
    	  return true;
      } else {
    	  Toast.makeText(this, R.string.no_pics, Toast.LENGTH_SHORT).show();
    	  //If there are no pictures to show, go back to camera view
    	  Intent myIntent = new Intent(this, CameraView.class);
    	  // FLAG_ACTIVITY_CLEAR_TOP reuses a CameraView already in the back stack and finishes the
    	  // activities above it.
    	  myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	  startActivity(myIntent);
    	  return false;
      }
      
  }
    
	/* To recycle bitmap objects, use BitmapFactory.Options.inBitmap */
	private Bitmap decodeFile(File f, int maxSize){
	Bitmap b = null;
	   //Decode image size
	  try {
	   // Decodes in two passes: the first reads only the size, the second decodes with a sample
	   // size. An IO error is logged and null is returned.
	   BitmapFactory.Options o = new BitmapFactory.Options();
	   o.inJustDecodeBounds = true;

	   FileInputStream fis = new FileInputStream(f);
	   BitmapFactory.decodeStream(fis, null, o);
	   
	   int scale = 1;
	   if (o.outHeight > maxSize || o.outWidth > maxSize) {
		   // m is the number of halvings from the longer side down to maxSize: a 1024-pixel
		   // side with 128 gives a = 0.125 and m = 3.
		   double a = (double)maxSize / Math.max(o.outHeight, o.outWidth);
		   double m = Math.log(a)/Math.log(0.5);
		   // Rounding m up keeps the result at or under maxSize. A 1000-pixel side with 128 gives
		   // a = 0.128, m ≈ 2.97, rounded up to 3, so the scale is 8 and the side becomes 125.
		   scale = (int) Math.pow(2, Math.ceil(m));
	   }
	   
	   //Decode with inSampleSize based on image size
	   fis.close();
	   
       BitmapFactory.Options o2 = new BitmapFactory.Options();
       // The decoder shrinks each side by about this factor, and a power of two matches what
       // inSampleSize works with.
       o2.inSampleSize = scale;
	   // The first pass consumed the stream, so the file is opened again.
	   fis = new FileInputStream(f);
	   b = BitmapFactory.decodeStream(fis, null, o2);
	   fis.close();
	       
	  } catch (FileNotFoundException e) {
		  Log.e(TAG, "Error openning files for decoding", e);
	  } catch (IOException e) {
		  Log.e(TAG, "Unkwon IO error", e);
	  }
	  
	  return b;
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent s, MotionEvent m, float dx, float dy) {
		// Any scroll over the activity hides the control panel. Returning false leaves the event
		// unconsumed.
		fadeOutPanel();
		return false;
	}
	
	public void onShowPress(MotionEvent e) {
	}
	
	private void fadeInPanel() {
		// Load the animation
	    Animation animation  =  AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
	    mControlPanel.startAnimation(animation);
	    // The visibility is set along with the animation because onItemClick tests it to choose
	    // between fading in and fading out.
	    mControlPanel.setVisibility(View.VISIBLE);
	}
	
	private void fadeOutPanel() {
		Animation animation  =  AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
	    mControlPanel.startAnimation(animation);
	    mControlPanel.setVisibility(View.INVISIBLE);
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	private void confirmAndDelete() {
		// The photo is deleted only when the user presses OK, and Cancel does nothing.
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle(R.string.delete_confirmation)
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	findAndDeleteFile();
	    }
	    })
	    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

	    public void onClick(DialogInterface dialog, int whichButton) {
	    }
	    })
	    .create().show();
	}
	
  /**
   * Serves the photos to the gallery from the activity's own lists and does not copy them, so
   * callers must call notifyDataSetChanged after changing those lists.
   */
  public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    
	    public ImageAdapter(Context c, int cacheSize) {
	        mContext = c;
	    }
	    
	    public int getCount() {
	        // The count comes from mImageLocation while getView reads mImages, so both lists must
	        // keep the same length.
	        return mImageLocation.size();
	    }
	    
	    public Object getItem(int position) {
	        return position;
	    }
	    
	    public long getItemId(int position) {
	        return position;    
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {	    	
	    	RelativeLayout rl = new RelativeLayout(mContext);
	    	
	    	//background image
	    	ImageView background = new ImageView(mContext);
	    	background.setImageBitmap(mImages.get(position));
	    	background.setAdjustViewBounds(true);
	    	background.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	background.setId(100);
	    	
	    	//add the background layout
	    	RelativeLayout.LayoutParams lp_background = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT);
	    	
	    	rl.addView(background, lp_background);
	    	
	    	return rl;
	    }
  }

  /* Decodes the thumbnails in the background */
  
  class RefreshBitmaps extends AsyncTask<Void, Void, Void> {
      // The photos as listed at the start and their decoded thumbnails. Only the UI thread
      // touches the shared lists.
      private ArrayList<File> files;
      /**
       * Keyed by File and not by index, because the shared lists can shrink while decoding runs.
       */
      private HashMap<File, Bitmap> decoded = new HashMap<File, Bitmap>();
      protected Void doInBackground(Void... unused) {
    	  for (int i = 0; i < files.size(); i++) {
    		  // Mirrors the i <= MIN_PREPROCESS_IMAGES split in refreshFiles, so only the photos
    		  // that got a placeholder are decoded here.
    		  if (i > MIN_PREPROCESS_IMAGES) {
    			  //replaces the stored placeholder in onPostExecute
				  decoded.put(files.get(i), decodeFile(files.get(i), 
					  128));
    		  }
    	  }
    	  return null;
      }     
      protected void onProgressUpdate(Void... item) {
      }
      protected void onPreExecute() {
          // The copy is made on the UI thread, so the background loop never reads mImageLocation
          // while a button removes from it.
          files = new ArrayList<File>(mImageLocation);
          setProgressBarIndeterminateVisibility(true);
      }
      protected void onPostExecute(Void unused) {
          // A photo deleted or queued in the meantime is no longer listed and keeps no bitmap.
          for (int i = 0; i < mImageLocation.size(); i++) {
              // Matching by file keeps each thumbnail on its own photo after removals. If photo 2
              // is deleted during decoding, the photo that was at index 5 is now at 4 and is still
              // found by its key.
              if (decoded.containsKey(mImageLocation.get(i))) {
                  mImages.set(i, decoded.get(mImageLocation.get(i)));
              }
          }
          // Redraws the gallery so the placeholders give way to the decoded thumbnails.
          thumbAdapter.notifyDataSetChanged();
          setProgressBarIndeterminateVisibility(false);
      }
  }
}
