/*
 * Answers the SDK's device questions by querying Android system services, secure settings and the
 * package manager through the context it is given. The identity values are ANDROID_ID, its SHA-1
 * hash via OXMUtils, and a stored random UUID shared with the preferences code. Calendar and video
 * actions hand the work to other apps by starting activities, while storePicture downloads the
 * image itself into the public pictures directory.
 */
package com.elrilor.ad.mobile.sdk.managers;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elrilor.ad.mobile.sdk.OXMUtils;
import com.elrilor.ad.mobile.sdk.entity.OXMCalendarEvent;
import com.elrilor.ad.mobile.sdk.interfaces.OXMDeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

class OXMDeviceManagerImpl implements OXMDeviceManager {

	private Context mContext;

	OXMDeviceManagerImpl(Context context) {
		mContext = context;
	}

	private Context getContext() {
		return mContext;
	}

	@Override
	public boolean isPermissionGranted(String permission) {
		// checkCallingOrSelfPermission grants when either the host app or a current IPC caller
		// holds the permission.
		return getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public String getCarrier() {
		return ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}

	@Override
	public String getDeviceId() {
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public String getODIN1() {
		String androidId = getDeviceId();
		// A null ANDROID_ID yields null instead of being hashed.
		return androidId != null ? OXMUtils.generateSHA1(androidId) : null;
	}

	@Override
	public String getOpenUDID() {
		// Uses the same preferences file and id routine as the ad-truth id but a different key, so
		// the two ids differ and each stays stable across calls.
		return OXMPreferencesManagerImpl.loadOrCreateId(getContext(), "openudid");
	}

	@Override
	public String getDeviceMacAddress() {
		try {
			// Any exception along this chain of service lookups is logged and turned into a null
			// result.
			return ((WifiManager) getContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			OXMUtils.log(this, e.getMessage());
			return null;
		}
	}

	@Override
	public boolean isScreenOn() {
		return ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}

	@Override
	public boolean isScreenLocked() {
		return ((KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
	}

	@Override
	public int getScreenWidth() {
		return getContext().getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getScreenHeight() {
		return getContext().getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public void createCalendarEvent(OXMCalendarEvent event) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", event.getSummary());
		intent.putExtra("description", event.getDescription());
		intent.putExtra("eventLocation", event.getLocation());
		intent.putExtra("beginTime", event.getStart());
		intent.putExtra("endTime", event.getEnd());
		// The context held here need not be an activity, and starting an activity from a
		// non-activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	@Override
	public void storePicture(String url) throws Exception {
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The mkdirs result is ignored; if the directory still does not exist, the
		// FileOutputStream below throws.
		directory.mkdirs();
		// The file is named after the URL's last path segment, so a path ending in /a/b.png stores
		// b.png; with no path segment it is named "picture", and an existing file of the same name
		// is overwritten.
		String name = Uri.parse(url).getLastPathSegment();
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(new File(directory, name != null ? name : "picture"));
		try {
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 only at the end of the stream; a zero-length read writes nothing and
			// loops again.
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	@Override
	public void playVideo(String url) throws IOException {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Maps the case of no installed player onto the IOException the interface declares.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public boolean hasTelephony() {
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	@Override
	public boolean canStorePicture() {
		// MEDIA_MOUNTED means mounted with write access; a read-only mount reports a different
		// state and gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
