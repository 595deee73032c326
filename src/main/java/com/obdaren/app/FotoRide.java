package com.obdaren.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FotoRide extends Activity {
	private static final String URL = "https://www.login-host.example/p/login-android/";
	private static final String PREFS_NAME = "FotoRidePrefs";
	
	// References
	private EditText user = null;
	private EditText password = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fotoride_login);
		
		Button send = findViewById(R.id.send);
        send.setOnClickListener(onSend);
        		
		user = findViewById(R.id.user);
		password = findViewById(R.id.password);
	}
	
	/**
	 * The code's address, or the same path on the server that the "fotoride.server" system property
	 * names (such as http://127.0.0.1:8080), for login and upload alike.
	 */
	static String server(String address) {
		String server = System.getProperty("fotoride.server");
		return server == null ? address : address.replaceFirst("^https?://[^/]+", server);
	}
	
	private void executeLogIn() {
		// Argument order matters: doInBackground reads params[0] as the URL, params[1] as the
		// email and params[2] as the password.
		new LogIn().execute(server(URL), user.getText().toString(), password.getText().toString());
	}
	
	private void goToCapture() {
		Intent myIntent = new Intent(this, CameraView.class);
		startActivity(myIntent);
	}
	
	/**
	 * Posts the credentials off the UI thread and, on success, stores the returned body as userId
	 * and opens the camera view. It must be created and executed on the UI thread, which the click
	 * handler ensures.
	 */
	private class LogIn extends AsyncTask<String, Void, Void> {
		private final HttpClient client = new DefaultHttpClient();
		private String error = null;
		private ProgressDialog dialog = new ProgressDialog(FotoRide.this);
		private String userId = "";
		
        protected void onPreExecute() {
            // NOTE: You can call UI Element here.
        	dialog.setMessage("Iniciando Sesi\u00c3\u00b3n..");
            dialog.show();
        }
        
		@Override
		protected Void doInBackground(String... params) {			
	    	try {
	            DefaultHttpClient hc = new DefaultHttpClient();

	            ResponseHandler<String> res = new BasicResponseHandler();

	            HttpPost postMethod = new HttpPost(params[0]);
	            // Add your data
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("email", params[1]));
	            nameValuePairs.add(new BasicNameValuePair("password", params[2]));

	            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	            // BasicResponseHandler returns the body as a string and throws
	            // HttpResponseException, a ClientProtocolException, for status codes of 300 and
	            // above.
	            String response = hc.execute(postMethod, res);
	            try {
	            	// A numeric body of "401" marks the login as rejected. A numeric body longer
	            	// than three characters, such as "12345", becomes the userId. Other numbers of
	            	// up to three digits, such as "42", leave error and userId unchanged.
	            	int i = Integer.parseInt(response.trim());
	            	if (i == 401 || response.length() <= 3) {
	            		if (i == 401) {
		            		// mark the login as rejected
		            		error = "401";
	            		}
	            	}
	            	else {
	            		error = null;
	            		userId = response;
	            	}
	            }
	            catch (NumberFormatException e) {
	            	//the response was not a number...should be fine
	            	userId = response;
	            	return null;
	            }
	            
	            
	        } catch (ClientProtocolException e) {
	            error = e.getMessage();
	        } catch (IOException e) {
	            error = e.getMessage();
	        } 
			
			return null;
		}
		
        protected void onPostExecute(Void unused) {
            // NOTE: You can call UI Element here.
            dialog.dismiss();

            // Any non-null error, including a network error message, shows the same
            // wrong-credentials toast.
            if (error != null) {
            	Toast.makeText(FotoRide.this, R.string.wrongEmailPassword, Toast.LENGTH_LONG).show();
            } else {
            	// FotoRidePrefs is the same preferences file that FotoRideManager reads its
            	// folders from.
            	SharedPreferences userData = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        		SharedPreferences.Editor editor = userData.edit();
        		editor.putString("userId", userId);
        		editor.commit();
            	
            	Toast.makeText(FotoRide.this, R.string.confirmLogIn, Toast.LENGTH_LONG).show();
            	goToCapture();            	
            }
        }
		
	}
	
	private View.OnClickListener onSend = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			executeLogIn();
		}
	};
}
