/*
 * Exposes public methods that each forward a call to the CDOT activity held as the context, so the
 * context must be a CDOT. set_interface stores the bundleInterface preference that
 * BundleDownloader reads when it builds its URL. The gaq_ methods configure and feed the
 * activity's tracker. show_notifications parses a delimited string into CDOTNotification items and
 * posts one system notification for each item; tapping a notification reopens CDOT with a
 * notificationID extra.
 */
package com.ralvovel.mobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;

public class CDOTJavascriptInterface  {
	Context mContext;

	/**
	 * Holds one parsed notification entry. id must be integer text, because Integer.valueOf turns
	 * it into both the notification id and the PendingIntent request code.
	 */
	public class CDOTNotification {
		String title = "";
		String text = "";
		String id = "";
		String sound = "";
	}
    /** Instantiate the interface and set the context */
    CDOTJavascriptInterface(Context c) {
        mContext = c;
    }

    public void set_interface(String function){
    	// The stored value becomes the leading part of the bundle query in BundleDownloader; the
    	// banner is then reloaded for it.
    	mContext.getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE).edit().putString("bundleInterface", function).commit();
    	
		((CDOT)mContext).loadBannerForInterface();
    }
    
    public void set_variables(int kqready, int kqreload){
    	((CDOT)mContext).setVariables(kqready, kqreload);
    }

    public void set_variables(int kqready, int kqreload, int gainterval){
    	((CDOT)mContext).setVariables(kqready, kqreload, gainterval);
    }

    /**
     * Replaced with a new list on each show_notifications call.
     */
    ArrayList<CDOTNotification> notifications;
    
    public void gaq_start_tracking(String uiAccount){
		SharedPreferences prefs = mContext.getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE);
		
        try {
			((CDOT)mContext).tracker.setProductVersion("Android Native", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			((CDOT)mContext).tracker.setProductVersion("Android Native", "1.6.3");
			e.printStackTrace();
		}
        
		((CDOT)mContext).tracker.setAnonymizeIp(true);
		((CDOT)mContext).tracker.startNewSession(uiAccount, prefs.getInt("gainterval", 60), mContext);
    }
    
    public void gaq_track_event(String category, String action, String label, int value){
        ((CDOT)mContext).tracker.trackEvent(category, action, label, value);
    }
    
    /**
     * This overload sends an event value of 0.
     */
    public void gaq_track_event(String category, String action, String label){
        ((CDOT)mContext).tracker.trackEvent(category, action, label, 0);
    }
    
    public void gaq_track_page(String page){
        ((CDOT)mContext).tracker.trackPageView(page);
    }
    
    public void log_out(){
    	((CDOT)mContext).logOut();
    }
    
    public void reload_bundle(){
    	((CDOT)mContext).reload();
    }
    
    /**
     * The flag is set before updateLocation, so that call sees the maps API as loaded.
     */
    public void api_load_completed(){
    	((CDOT)mContext).mapsApiLoaded = true;
    	
		((CDOT)mContext).updateLocation();
    }
    
    /**
     * Example: "A||hi||7||x;;B||bye||8||y;;" gives items (A, hi, 7, x) and (B, bye, 8, y). Text
     * after the last ";;" is ignored. An entry with fewer than three "||" separators throws
     * StringIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
     */
    public void show_notifications(String msgs){
    	notifications = new ArrayList<CDOTNotification>();
    	String s;
    	// entries are "title||text||id||sound;;"
    	while(msgs.contains(";;")){
    		// s keeps the trailing ";;", so the sound field below is cut at it.
    		s = msgs.substring(0, msgs.indexOf(";;") + 2);
    		
    		CDOTNotification item = new CDOTNotification();
    		
        	item.title = s.substring(0, s.indexOf("||"));
        	s = s.substring(s.indexOf("||")+2, s.length());
        	item.text = s.substring(0, s.indexOf("||"));
        	s = s.substring(s.indexOf("||")+2, s.length());

        	item.id = s.substring(0, s.indexOf("||"));
        	s = s.substring(s.indexOf("||")+2, s.length());
        	item.sound = s.substring(0, s.indexOf(";;"));
        	
        	notifications.add(item);
    		
    		// Drops the consumed entry so the loop condition checks the rest of the string.
    		msgs = msgs.substring(msgs.indexOf(";;")+2,msgs.length()); 
    	}	
    	ArrayList<Intent> intents = new ArrayList<Intent>();
    	ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
    	ArrayList<Notification> notifs = new ArrayList<Notification>();
		
    	NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	int icon = R.drawable.icon;
    	long when = System.currentTimeMillis();

    	// A string with no ";;" produces no items, so a toast is shown and nothing is posted.
    	if(notifications.size() < 1){
    		Toast.makeText(mContext, "error: app threw blank notification!", Toast.LENGTH_LONG).show();
    		
    	} else {
    		notifs.add(new Notification(icon, notifications.get(0).text, when));

			intents.add(new Intent(mContext.getApplicationContext(), CDOT.class));
    		intents.get(intents.size()-1).putExtra("notificationID", notifications.get(0).id + "");
    		intents.get(intents.size()-1).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intents.get(intents.size()-1).setAction(Intent.ACTION_MAIN);
    		intents.get(intents.size()-1).addCategory(Intent.CATEGORY_LAUNCHER);

    		// FLAG_UPDATE_CURRENT with the id as request code means entries with the same id share
    		// one PendingIntent, whose extras are updated.
    		pendingIntents.add(PendingIntent.getActivity(mContext.getApplicationContext(), Integer.valueOf(notifications.get(0).id), intents.get(intents.size()-1),PendingIntent.FLAG_UPDATE_CURRENT));
    		notifs.get(notifs.size()-1).setLatestEventInfo(mContext.getApplicationContext(), notifications.get(0).title, notifications.get(0).text, pendingIntents.get(pendingIntents.size()-1));
    		

    		// Each notification is cancelled when tapped, plays the default sound and blinks an
    		// opaque green LED, 300 ms on and 1000 ms off.
    		notifs.get(notifs.size()-1).flags |= Notification.FLAG_AUTO_CANCEL;
    		notifs.get(notifs.size()-1).defaults |= Notification.DEFAULT_SOUND;
    		notifs.get(notifs.size()-1).flags |= Notification.FLAG_SHOW_LIGHTS;
    		notifs.get(notifs.size()-1).ledARGB = 0xff00ff00; 
    		notifs.get(notifs.size()-1).ledOnMS = 300; 
    		notifs.get(notifs.size()-1).ledOffMS = 1000;
    		mNotificationManager.notify(Integer.valueOf(notifications.get(0).id), notifs.get(notifs.size()-1));

    		// The remaining entries get the same settings as the first.
    		for(CDOTNotification n: notifications.subList(1, notifications.size())){
    			CharSequence tickerText = n.text;
    			notifs.add(new Notification(icon, tickerText, when));
	    		Context context = mContext.getApplicationContext();
	    		CharSequence contentTitle = n.title;
	    		CharSequence contentText = n.text;

	    		intents.add(new Intent(mContext.getApplicationContext(), CDOT.class));
	    		intents.get(intents.size()-1).putExtra("notificationID", n.id + "");
	    		intents.get(intents.size()-1).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		intents.get(intents.size()-1).setAction(Intent.ACTION_MAIN);
	    		intents.get(intents.size()-1).addCategory(Intent.CATEGORY_LAUNCHER);

	    		pendingIntents.add(PendingIntent.getActivity(mContext.getApplicationContext(), Integer.valueOf(n.id), intents.get(intents.size()-1),PendingIntent.FLAG_UPDATE_CURRENT));
	    		notifs.get(notifs.size()-1).setLatestEventInfo(context, contentTitle, contentText, pendingIntents.get(pendingIntents.size()-1));
	    		

	    		notifs.get(notifs.size()-1).flags |= Notification.FLAG_AUTO_CANCEL;
	    		notifs.get(notifs.size()-1).defaults |= Notification.DEFAULT_SOUND;
	    		notifs.get(notifs.size()-1).flags |= Notification.FLAG_SHOW_LIGHTS;
	    		notifs.get(notifs.size()-1).ledARGB = 0xff00ff00; 
	    		notifs.get(notifs.size()-1).ledOnMS = 300; 
	    		notifs.get(notifs.size()-1).ledOffMS = 1000; 
	    		// Posting with an id already in use replaces the earlier notification, so
	    		// duplicate ids leave only the last one.
	    		mNotificationManager.notify(Integer.valueOf(n.id), notifs.get(notifs.size()-1));
    		}
    	}
    }
}
