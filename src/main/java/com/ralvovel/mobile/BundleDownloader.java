/*
 * Downloads a web bundle over HTTP on a background thread and writes it to
 * Files/webBundle/web-bundle.html under the given cache directory, then hands control back to the
 * CDOT activity on the UI thread. Before the download it copies the local storage database file in
 * the app's databases directory to a .temp file, and after a successful write it copies that file
 * back. The SharedPreferences file CDOT_MOBILE_PREFS carries its inputs (bundleInterface,
 * invalidateSession) and its outputs (BundleError, CDOT_PREFS_SESSION_ID). The session field is
 * filled from a response cookie in doInBackground and read in onPostExecute. The context must be a
 * CDOT instance, because it is cast to CDOT there.
 */
package com.ralvovel.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The task takes no input and reports no progress; the Boolean result is true only when the whole
 * download-and-restore block finishes without an exception.
 */
public class BundleDownloader extends AsyncTask<Void, Void, Boolean> {

	private File mSdCache = null;
	private Context mContext = null;
	/**
	 * Appended unchanged to the end of the request query string.
	 */
	private String mUrlParams = "";
	
	/**
	 * Stays "" unless the response sets a cookie whose name contains "session"; onPostExecute
	 * always copies it to the activity.
	 */
	private String session = "";
	
	BundleDownloader(File sdCache, Context context, String urlParams) {
		mSdCache = sdCache;
		mContext = context;
		mUrlParams = urlParams;
		SharedPreferences prefs = context.getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE);
		// When the invalidateSession flag is set, a fixed session parameter replaces the caller's
		// parameters, and the flag is cleared so only this one download uses it.
		if(prefs.getBoolean("invalidateSession", false)){
			mUrlParams = "&s=123456789123456789";
			Log.d("CDOT", "invalidated the session key");
			context.getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE).edit().putBoolean("invalidateSession", false).commit();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Log.d("CDOT DOWNLOADER", "downloader starting");
		
		// The .temp copy is what the restore step after the download puts back in place of the
		// database file.
		File localStorage = new File("/data/data/" + mContext.getPackageName() + "/databases/file__0.localstorage");
		File localStorageBackup = new File("/data/data/" + mContext.getPackageName() + "/databases/file__0.temp");
		
		    // back up the local storage database before downloading
		    if (localStorage.exists()) {
		    	System.out.println("temp1 exists, copying");
		      try {
		        InputStream in = new FileInputStream(localStorage);
		        OutputStream out = new FileOutputStream(localStorageBackup);

		        byte[] buf = new byte[1024];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		          out.write(buf, 0, len);
		        }
		        in.close();
		        out.close();
		      }
		      catch(FileNotFoundException ex){
		        System.out.println(ex.getMessage() + " in   the specified directory.");
		        // A partial backup is removed so the restore step never copies a truncated file
		        // back.
		        localStorageBackup.delete();
		      }
		      catch(IOException e){
		        System.out.println(e.getMessage());
		        localStorageBackup.delete();
		      }

		    }
		    // end of switching temporary files
		    
		try {
			// If there's an old file, kill it
			File oldFile = new File(mSdCache.getAbsolutePath() + "/Files/webBundle/web.bundle");
			if(oldFile.exists()){
				oldFile.delete();
				Log.d("CDOT_BUNDLE_DOWNLOADER", "Removing old web.bundle");
			}

			oldFile = new File(mSdCache.getAbsolutePath() + "/Files/webBundle/web-bundle.html");
			if(oldFile.exists()){
				oldFile.delete();
			}


			// Create a file on the SD card to hold the bundle
			new File(mSdCache.getAbsolutePath() + "/Files/webBundle/").mkdirs();
			File txtFile = new File(mSdCache.getAbsolutePath() + "/Files/webBundle/web-bundle.html");
			// Any existing content is dropped later, because FileOutputStream truncates the file
			// when it opens it.
			txtFile.createNewFile();
						
			// Build the URL for the bundle
			SharedPreferences mSettings = mContext.getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE);
			// set_interface in CDOTJavascriptInterface writes this key; with the default value and
			// mUrlParams "&s=abc", the query becomes "p=9&i=I70&app=andrmkt&s=abc".
			String bundleFile = mSettings.getString("bundleInterface", "p=9&i=I70");
			
			URL url = new URL("https://m.apphub.example/app.cgi?" + bundleFile + "&app=andrmkt" + mUrlParams);
			// Only the protocol, host and path are logged, which leaves out the query and its
			// session parameters.
			Log.d("CDOT_DOWNLOADER", url.getProtocol() + "://" + url.getHost() + url.getPath());
			
			
		    CookieStore cookieStore = new BasicCookieStore();
		    HttpContext localContext = new BasicHttpContext();
		    // The cookie store is bound to this context so that the cookies the response sets can
		    // be read after execute.
		    localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		    HttpClient httpClient = new DefaultHttpClient();
		    HttpProtocolParams.setUserAgent(httpClient.getParams(), "Example Corp / " + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName + " for AppleWebKit (Android OS " + Build.VERSION.RELEASE + ")");
			Log.d("CDOT_DOWNLOADER", "user agent = Example Corp / " + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName + " for AppleWebKit (Android OS " + Build.VERSION.RELEASE + ")");
			HttpGet pageGet = new HttpGet(url.toURI());
			
		    HttpResponse response = httpClient.execute(pageGet, localContext);
		    // Any status other than 200 returns false before any bundle bytes are written;
		    // onPostExecute still runs and shows the web app.
		    if(response.getStatusLine().getStatusCode() != 200) {
		       httpClient.getConnectionManager().shutdown();
		       return false;
		    }
		    InputStream stream = new BufferedInputStream(response.getEntity().getContent());
		    
			// A text/plain response marks the bundle as an error in prefs, and any other content
			// type clears the mark.
			if(response.getEntity().getContentType().toString().contains("text/plain")){
				SharedPreferences.Editor spe = mContext.getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE).edit();
				spe.putBoolean("BundleError", true);
				spe.commit();
			} else {
				SharedPreferences.Editor spe = mContext.getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE).edit();
				spe.putBoolean("BundleError", false);
				spe.commit();
			}
		    
		    List<Cookie> cookieList = cookieStore.getCookies();
		    for(int i = 0; i < cookieList.size(); i++){
		    	// If several cookie names contain "session", the last one in the list wins.
		    	if(cookieList.get(i).getName().contains("session")){
		    		session = cookieList.get(i).getValue();
		    	}
		    }
			
		    FileOutputStream fos = null;
		    try {
		        // try the response as gzip first, fall back to the raw stream from its start
		        stream.mark(8000);
				BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(stream));       
				fos = new FileOutputStream(txtFile);
		        BufferedOutputStream bos = new BufferedOutputStream(fos, 8000);
		        copy(bis, bos);
		        bos.flush();
		        bos.close();
		    
	        } catch (Exception e) {
	        	if (fos != null) {
	        		// Closing here and reopening the file below truncates it, which drops any
	        		// partial gzip output.
	        		fos.close();
	        	}
	        	stream.reset();
				BufferedInputStream bis = new BufferedInputStream(stream);       
				fos = new FileOutputStream(txtFile);
		        BufferedOutputStream bos = new BufferedOutputStream(fos, 8000);
		        copy(bis, bos);
		        bos.flush();
		        bos.close();
	        } finally {
	        	if (fos != null) {
	        		fos.close();
	        	}
	        	// The connection manager is shut down whether the gzip path or the raw path ran.
	        	httpClient.getConnectionManager().shutdown();
	        }
			
			//restore db 
		    if (localStorageBackup.exists()) {
		    	System.out.println("temp1b exists, copying back");
		    	// The current database file is deleted and replaced by the backup; the backup is
		    	// deleted only after a full copy.
		    	localStorage.delete();
		      try {
		        InputStream in = new FileInputStream(localStorageBackup);
		        OutputStream out = new FileOutputStream(localStorage);

		        byte[] buf = new byte[1024];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		          out.write(buf, 0, len);
		        }
		        in.close();
		        out.close();
		        localStorageBackup.delete();
		      }
		      catch(FileNotFoundException ex){
		        System.out.println(ex.getMessage() + " in   the specified directory.");
		      }
		      catch(IOException e){
		        System.out.println(e.getMessage());
		      }

		    }
		
		} 
		catch(Exception e){
			// Any failure, including a missing Content-Type header, ends the task with false.
			Log.e("CDOT", e.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs on the UI thread after doInBackground. The session is saved as "&s=<session>" only when
	 * result is true, but the activity's sessionCookie is always set, possibly to "".
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		((CDOT)mContext).sessionCookie = session;
		if (result) {
			mContext.getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE).edit().putString("CDOT_PREFS_SESSION_ID", "&s=" + session).commit();
		}
		((CDOT)mContext).showWebApp();
	}
	
	/**
	 * Copies until read returns -1 and leaves both streams open, so the caller must close them.
	 */
	private void copy(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[256];

        int read;
        while((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
        }
    }

};
