/*
 * Runs a bound Android service that keeps one stored location and a cached web bundle fresh.
 * Location fixes arrive as broadcasts through the PendingIntent pi, and the receiver writes each
 * one into row 1 of a content provider. A repeating timer reads that row back on the main thread
 * into latestResult. It then starts a worker thread that, when a network is connected and the
 * bundle is older than reload, downloads it into the SD cache path and then notifies every
 * registered remote listener. Clients bind with an action equal to this class name, and the
 * service stops itself once the stored lastQuit time is more than 8 hours old.
 */
package com.ralvovel.mobile;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class LocationService extends Service {
	private Handler mHandler;
	private Context mContext;
	/**
	 * Created once in onCreate and passed to every requestLocationUpdates and removeUpdates call,
	 * so a single removeUpdates(pi) drops whichever provider it was registered with.
	 */
	PendingIntent pi;
	/**
	 * Null until onCreate calls newTimers; each setVariables call replaces it with a new Timer.
	 */
	private Timer mTimer = null;
	
	/**
	 * Milliseconds; setVariables takes seconds, so passing 900 gives 900000 ms, which is 15
	 * minutes.
	 */
	public int interval = 1000*60*15; //15 minutes by default	
	public int timeout = 1000*45;// 45 seconds to get location
	/**
	 * Milliseconds; onCreate overwrites this from the stored oldReloadInterval before the first
	 * timer run.
	 */
	public int reload = 1000*60*60*2; // rebundle pages only every 2 hours
	
	/*
	 * This is a hack (IMO) but seems the easiest way to get the latest GPS result
	 */
	private final Object latestResultLock = new Object();
	/**
	 * Written on the main thread and read on binder threads, always under latestResultLock; only
	 * non-null results are assigned, so readers never get null.
	 */
	private LocationResult latestResult = new LocationResult();
	
	/*
	 * registered location listeners
	 */
	private List<LocationListener> listeners = new ArrayList<LocationListener>();
	
	/**
	 * Kept so onDestroy can unregister the same receiver instance.
	 */
	BroadcastReceiver locReceiver = null;
	
	/**
	 * Binder returned from onBind; its methods run on binder threads, which is why the shared list
	 * and result are locked.
	 */
	private LocationListenerApi.Stub listenerApi = new LocationListenerApi.Stub()
	{
			
		@Override
		public LocationResult getLatestLocationResult() throws RemoteException
		{
			synchronized(latestResultLock) { 
					return latestResult;
			}
		}

		@Override
		public void removeListener(LocationListener listener)
				throws RemoteException {
		
			// The updater thread iterates this list under the same lock, so removal cannot
			// interleave with notification; remove drops only the first matching entry.
			synchronized(listeners) {
				listeners.remove(listener);
			}
		}

		@Override
		public void addListener(LocationListener listener)
				throws RemoteException {
		
			// Duplicates are allowed, so a listener added twice is notified twice per tick.
			synchronized(listeners) {
				listeners.add(listener);
			}
		}
				
		@Override
		public void setVariables(int interval_new, int reload_new)
			throws RemoteException {

			// Cancelling first keeps two timers from running; newTimers then fires immediately
			// with the new interval.
			if (mTimer != null) mTimer.cancel();
				interval = interval_new*1000;
				reload = reload_new*1000;
				
				newTimers();
		}
	
		@Override
		public void registerGPS() throws RemoteException {
			int oldGpsInterval;		
			SharedPreferences prefs;
			prefs = getSharedPreferences("CDOT_MOBILE_PREFS", Context.MODE_PRIVATE);
			// The request interval is the stored value minus 5 seconds, e.g. the default 900000
			// becomes 895000 ms, with a 2 metre minimum distance.
			oldGpsInterval = prefs.getInt("oldGpsInterval", 1000*60*15);
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						oldGpsInterval - 5000,
						2, pi);
			} catch (Exception e) {
				Log.e("CDOT_LOCATION_SERVICE", e.toString());
			}
		}

		@Override
		public void unregisterGPS() throws RemoteException {
			LocationManager locationManager;
			int oldGpsInterval;		
			SharedPreferences prefs;
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The GPS request is removed before the network provider is registered in its place.
			locationManager.removeUpdates(pi);
			prefs = getSharedPreferences("CDOT_MOBILE_PREFS", Context.MODE_PRIVATE);
			oldGpsInterval = prefs.getInt("oldGpsInterval", 1000*60*15);
			try {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						oldGpsInterval - 5000,
						2, pi);
			} catch (Exception e) {
				Log.e("CDOT_LOCATION_SERVICE", e.toString());
			}			
		}
	};
	
	private void newTimers()
	{
		// The timer fires off a thread to update the location and/or the bundle
		TimerTask locationTask = new TimerTask() {

			@Override
			public void run() {
				
				// Defaults to -1 when never stored, in which case the service never expires by
				// age.
				long lastQuit = mContext.getSharedPreferences("CDOT_MOBILE_PREFS", Context.MODE_PRIVATE).getLong("lastQuit", -1);
				long currentTime = System.currentTimeMillis();
				
				final int SERVICE_TIMEOUT = 1000 * 60 * 60 * 8; // 8 hours
				if (lastQuit != -1) {
					// Example: if lastQuit was 9 hours ago, lastQuit <= now minus 8 hours holds,
					// so stopSelf is posted to the main thread and this tick does no update.
					if (lastQuit <= (currentTime - SERVICE_TIMEOUT)) {
						/* service has expired, time to stop it */
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Log.d("GOBRECK_LOCATION_SERVICE", "Stopping self after timeout");
								LocationService.this.stopSelf();
							}
						});
						return;
					}
				}
				
				// mHandler belongs to the main looper, so the provider query and the latestResult
				// write run there, while the network work below moves to its own thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						
						MyLocation.MyLocationResult locationResult = new MyLocation.MyLocationResult() {

							@Override
							public void gotLocation(Location location) {
								if (latestResult != null) {
									// A missing location leaves the previous latestResult in
									// place.
									if (location != null) {
										LocationResult result = new LocationResult();
										result.setLat(location.getLatitude());
										result.setLon(location.getLongitude());
										result.setAcc(location.getAccuracy());
										synchronized(latestResultLock) {
											latestResult = result;
										}
									}
								}
							}
							
						};
						Log.d("CDOT", "pushing update to content resolver");
						ContentResolver cr = getContentResolver();

						// Row 1 is the row the receiver keeps up to date; columns 1 to 3 are read
						// as latitude, longitude and accuracy, narrowed to float.
						Cursor c = cr.query(Uri.parse("content://com.ralvovel.provider.location/1"), CDOT.locationProjection, null, null, "_ID ASC");
						try {
							if (c.getCount() > 0) {
								c.moveToFirst();
								Location l = new Location("");
								l.setLatitude(c.getFloat(1));
								l.setLongitude(c.getFloat(2));
								l.setAccuracy(c.getFloat(3));
								locationResult.gotLocation(l);
							}
							c.close();
						} 
						catch (Exception e) {
							Log.e ("CDOT_LOCATION_SERVICE", e.toString());
						}
						// Load the bundle and notify listeners on a background thread
						TimerTask tt = new TimerTask() {

							@Override
							public void run() {
								ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo info = connectivity.getActiveNetworkInfo();
								// With no active network nothing happens this tick, not even
								// listener notification; a non-null but disconnected network still
								// notifies listeners below.
								if (info != null) {
									if (info.getState() == NetworkInfo.State.CONNECTED) {
										//TODO: how to determine if the wifi connection is sufficiently stable to always reload bundles?
										//if it was tethered (non-wifi) and the user is on another tab it may re-bundle a lot

										SharedPreferences prefs = getSharedPreferences("CDOT_MOBILE_PREFS", Context.MODE_PRIVATE);
										long bundleAge = prefs.getLong("bundleAge",0);
										String savedSession = prefs.getString("savedSession","");
										
										// Example: bundleAge defaults to 0, so the first check
										// always passes; a bundle saved at time T is refreshed
										// only after T plus reload. An empty savedSession skips
										// the download.
										if ((bundleAge+reload<System.currentTimeMillis()) && !"".equals(savedSession)){
											
											File sdCache = new File(prefs.getString("sdCache",""));
											
											try {
												File oldBundle = new File(sdCache.getAbsolutePath() + "/Files/webBundle/web-bundle.html");
												
												if (oldBundle.exists()) {
													// The old file is removed before downloading, so a
													// failed download leaves no bundle and bundleAge
													// unchanged, and the next tick retries.
													oldBundle.delete();
												}
												
												new File(sdCache.getAbsolutePath() + "/Files/webBundle/").mkdirs();
												
												File bundleFile = new File(sdCache.getAbsolutePath() + "/Files/webBundle/web-bundle.html");
											    bundleFile.createNewFile();
											    
											    // The stored query string, with its default, is
											    // placed directly before the session value in the
											    // request URL.
											    String version = mContext.getSharedPreferences("CDOT_MOBILE_PREFS",MODE_PRIVATE).getString("bundleInterface","p=9&i=I70");
											    
											    URL url = new URL("https://m.bundlehost.example/app.cgi?" + version + "&app=andrmkt&s=" + savedSession);
												   
												// A fresh cookie store per download, so no cookies
												// carry over between runs.
												CookieStore cookieStore = new BasicCookieStore();
												HttpContext localContext = new BasicHttpContext();
												localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
												HttpClient httpClient = new DefaultHttpClient();
												// The user agent combines this package's versionName
												// with the Android release string.
												HttpProtocolParams.setUserAgent(httpClient.getParams(),
														"Acme Mobile / "
														+ getPackageManager().getPackageInfo(
																getPackageName(),
																0).versionName
														+ " for AppleWebKit (Android OS "
														+ Build.VERSION.RELEASE + ")");
												HttpGet pageGet = new HttpGet(url.toURI());				
												InputStream stream = new BufferedInputStream(httpClient.execute(pageGet,
														localContext).getEntity().getContent());
												
												// try gzip first, fall back to the plain stream from its start
												stream.mark(8000);
												FileOutputStream fos = null;
												try {
												BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(stream));
												fos = new FileOutputStream(bundleFile);
												BufferedOutputStream bos = new BufferedOutputStream(fos,4000*2);
											    copy(bis,bos);
											    bos.flush();
											    bos.close();
												} catch (Exception e) {
													// Closing the partial output first, then reopening
													// bundleFile, truncates whatever the gzip attempt
													// wrote.
													if (fos != null) {
														fos.close();
													}
													stream.reset();
													BufferedInputStream bis = new BufferedInputStream(stream);
													fos = new FileOutputStream(bundleFile);
													BufferedOutputStream bos = new BufferedOutputStream(fos,4000*2);
												    copy(bis,bos);
												    bos.flush();
												    bos.close();
												} finally {
													if (fos != null) {
														fos.close();
													}
													httpClient.getConnectionManager().shutdown();
												}

												// Reached only after a copy succeeded, so the age
												// marks a completed download.
												bundleAge = System.currentTimeMillis();
												SharedPreferences.Editor spe = prefs.edit();
												spe.putLong("bundleAge",bundleAge);
												spe.commit();
											} 
											catch (Exception e) {
											    Log.e("CDOT",e.toString());
											}

										}
										
									}
									Log.d("CDOT", "entering synchronized(listeners))");
									// Notification runs on the updater thread; a RemoteException
									// is logged and the loop continues, but that listener stays
									// registered.
									synchronized(listeners) {
										Log.d("CDOT", "entered synchronized(listeners))");
										Log.d("CDOT", "listeners has size " + listeners.size());
										for (LocationListener listener : listeners) {
											try {
												Log.d("CDOT", "calling handleLocationUpdated()");
												listener.handleLocationUpdated();
											} catch (RemoteException e) {
												Log.w("CDOT_SERVICE", "Failed to notify listener " + listener, e);
											}
										}
									}
								} 

							}

						};
						// A new thread starts on each tick, so a download slower than interval can
						// overlap the next tick's work.
						new Thread(tt, "CDOT Thread Updater").start();

					}
				});			
			}
		};
		
		mTimer = new Timer("CDOTLocationTimer");
	    // A delay of 0 runs the first tick at once, then every interval milliseconds.
	    mTimer.schedule(locationTask, 0, interval);
	    Log.d("CDOT", "rescheduling timer with interval of "+interval);

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Kept for use from the timer and updater threads.
		mContext=this;
		
		// Created on the main thread so posted runnables run there; handleMessage is empty because
		// only post is used.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
			}
		};
		
		int oldGpsInterval;
		SharedPreferences prefs;
		prefs = getSharedPreferences("CDOT_MOBILE_PREFS", Context.MODE_PRIVATE);
		oldGpsInterval = prefs.getInt("oldGpsInterval", 1000*60*15);
		// Stored in milliseconds, unlike setVariables, which takes seconds.
		reload = prefs.getInt("oldReloadInterval", 1000*60*60*2);
		
		// FLAG_UPDATE_CURRENT reuses the same PendingIntent identity, so later removeUpdates(pi)
		// calls match this registration.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		
		Intent intent = new Intent("com.ralvovel.mobile.LOCATION_UPDATE_RECEIVED");
		pi = PendingIntent.getBroadcast(this, 0, 
			    intent, flags); 
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				oldGpsInterval - 5000,
				2, pi);
		} catch (Exception e) {
			Log.e("CDOT_LOCATION_SERVICE", e.toString());
		}
		
		locReceiver = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	             String key = LocationManager.KEY_LOCATION_CHANGED;
	             // Broadcasts without this extra yield null and change nothing.
	             Location location = (Location) intent.getExtras().get(key);
	             if (location != null) {
	            	 ContentValues values = new ContentValues();
	            	 values.put("Lat", location.getLatitude());
	            	 values.put("Lon", location.getLongitude());
	            	 values.put("Acc", location.getAccuracy());
	            	 ContentResolver cr = getContentResolver();

	            	 Cursor c = cr.query(Uri.parse("content://com.ralvovel.provider.location/1"), CDOT.locationProjection, null, null, "_ID ASC");
	            	 // Inserts through the base URI when row 1 is absent, otherwise updates row 1,
	            	 // the row the timer reads.
	            	 if (c.getCount() < 1) {
	            		 cr.insert(Uri.parse("content://com.ralvovel.provider.location/"), values);
	            	 } else {
	            		 cr.update(Uri.parse("content://com.ralvovel.provider.location/1"), values, null, null);
	            	 }
	            	 c.close();
	            	
	             }
	         }
	     };
	     
	     IntentFilter locIntentFilter = new IntentFilter("com.ralvovel.mobile.LOCATION_UPDATE_RECEIVED");
	     registerReceiver(locReceiver, locIntentFilter);
	        
		// Started last, after pi and the receiver exist, because the first tick runs immediately.
		newTimers();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("CDOT_LOCATION_SERVICE", "service being destroyed now");
		if (locReceiver != null) {
			unregisterReceiver(locReceiver);
		}	
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(pi);
		
		// Cancelling stops further ticks, but an updater thread already running finishes its work.
		mTimer.cancel();
		mTimer = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose action is this class's full name gets the binder; any other bind
		// gets null.
		if (LocationService.class.getName().equals(intent.getAction())) {
			return listenerApi;
		}
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d ("CDOT","LocationService.onUnbind()");
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}
	
	
	/**
	 * Copies in 256-byte chunks until read returns -1, leaving both streams open for the caller to
	 * flush and close.
	 */
	private void copy(InputStream bis, OutputStream baos) throws IOException {
	    byte[] buf = new byte[256];
	    while (true) {
	      int count = bis.read(buf);
	      if (count < 0) break;
	      baos.write(buf, 0, count);
	    }
	  }

	
}
