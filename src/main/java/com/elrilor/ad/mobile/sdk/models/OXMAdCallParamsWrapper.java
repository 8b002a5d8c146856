package com.elrilor.ad.mobile.sdk.models;

import android.text.TextUtils;

import com.elrilor.ad.mobile.sdk.OXMAdCallParams;
import com.elrilor.ad.mobile.sdk.OXMUtils;
import com.elrilor.ad.mobile.sdk.entity.OXMPreference;
import com.elrilor.ad.mobile.sdk.errors.OXMPermissionDeniedForApplication;
import com.elrilor.ad.mobile.sdk.errors.OXMUnknownError;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModelEventsListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMAdTruthManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMDeviceManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMLocationManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMNetworkManager;
import com.elrilor.ad.mobile.sdk.interfaces.OXMPreferencesManager;
import com.elrilor.ad.mobile.sdk.managers.OXMManagersResolver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper class for setting till generation ad callparams. And also some method for detection
 * some params automatically for ad call.
 */
class OXMAdCallParamsWrapper {

	/**
	 * Строка с Id вертикального баннера
	 */
	private String mPortraitId;

	/**
	 * Строка с Id горизонтального баннера
	 */
	private String mLandscapeId;

	/**
	 * Строка с домено, на котом будет происходить коммуникация клиента рекламного сервера OX Mobile
	 */
	private String mDomain;

	/**
	 * Рецфрейс на объект получения событий о ходе выполнения ыаза с рекламным сервером OX Mobile.
	 */
	private transient OXMAdModelEventsListener mModelEventsListener;

	/**
	 * Признак определяет как интерпритировать переданные Id (Если true - то Id берется как pageGroup).
	 * В обратном случае Id будет интерпритированны как отдельные баннеры
	 */
	private boolean mIsGroupIds = false;

	/**
	 * ССылка на объект OXMAdCallParams с помощью которого настраиваются url параметры обращения с рекламному серверу
	 */
	private transient OXMAdCallParams mAdCallParams;

	/**
	 * Конструктор с необходимыми параметрами для генерации URL обащения за рекламой к серверу OX
	 * 
	 * @param clParams - ссылка на объект генерации URL обращения (OX Mobile)
	 * @param domain - домен на котором будет происходить обращения к рекламному серверу.
	 * @param pid - отдельный Id баннера или pageGroup Id (в зависимости от isGroupId)
	 * @param lid - отдельный Id баннера или pageGroup Id (в зависимости от isGroupId)
	 * @param isGroupIds - интерпретировать ли pId и lId как pageGroup Id
	 * @param listener - слушатель событий происходящих с моделью в ходе общения с рекламным сервером
	 */
	public OXMAdCallParamsWrapper(OXMAdCallParams clParams, String domain,
	        String pid, String lid, boolean isGroupIds, OXMAdModelEventsListener listener) {
		setAdCallParams(clParams);
		setAdDomain(domain);
		setPortraitId(pid);
		setLandscapeId(lid);
		setIsGroupIds(isGroupIds);
		setAsyncCallbacksListener(listener);
	}

	/**
	 * Взвращает слушатель событий моделив, генерируемых в ходе общения с рекламным сервером
	 */
	private OXMAdModelEventsListener getAsyncCallbacksListener() {
		return mModelEventsListener;
	}

	/**
	 * Устаналвивает слушатель событий модели, генерируемых в ходе общения с рекламным сервером
	 * @param listener - слушатель событий
	 */
	private void setAsyncCallbacksListener(OXMAdModelEventsListener listener) {
		mModelEventsListener = listener;
	}

	private void setIsGroupIds(boolean isGroup) {
		mIsGroupIds = isGroup;
	}

	private boolean isGroupIds() {
		return mIsGroupIds;
	}

	private void setAdCallParams(OXMAdCallParams clParams) {
		mAdCallParams = clParams;
	}

	private OXMAdCallParams getAdCallParams() {
		return mAdCallParams;
	}

	private String getPortraitId() {
		return mPortraitId;
	}

	private String getLandscapeId() {
		return mLandscapeId;
	}

	private void setPortraitId(String id) {
		mPortraitId = id;
	}

	private void setLandscapeId(String id) {
		mLandscapeId = id;
	}

	private void setAdDomain(String domain) {
		mDomain = domain;
	}

	private String getAdDomain() {
		return mDomain;
	}

	/**
	 * Генерирует URL обращения к рекламному серверу OX Mobile, исключительно на осноавнии настроечных параметров
	 * переданных в рамкая OXMAdCallParams
	 * @return Сгенерированное URL обращения к серверу.
	 */
	public String generateURL() {
		String adcallURL = null;

		StringBuilder link = new StringBuilder();
		// A null params object is replaced with an empty one, so the URL still carries the
		// detected parameters.
		if (getAdCallParams() == null) {
			setAdCallParams(new OXMAdCallParams());
		}

		OXMPreferencesManager manager =
		        OXMManagersResolver.getInstance().getPreferencesManager();
		OXMAdTruthManager at =
                OXMManagersResolver.getInstance().getAdTruthManager();

		// The stored lcookie is sent back only when it has a value and has not expired. It is
		// written into this call's copy of the params, so each call sends the one stored now.
		OXMPreference lcookie = manager.loadLCookieValue();
		Hashtable<String, String> params = new Hashtable<String, String>(getAdCallParams().getParameters());
		if (!TextUtils.isEmpty(lcookie.getValue()) && !lcookie.isExpired()) {
			params.put("lcookie", lcookie.getValue());
		}

		Hashtable<String, String> cParams = getAdCallParams().getCustomParameters();

		link.append(getAdCallParams().isSSL() ? "https://" : "http://");
		// A missing domain or id, or an empty domain, returns null. The scheme already appended is
		// dropped.
		if ((getAdDomain() == null)
		        || (getPortraitId() == null)
		        || (getLandscapeId() == null)
		        || (getAdDomain().equals(""))) {
			return null;
		} else {
			link.append(getAdDomain());

			at.setDomain(link.toString());

			link.append("/ma/1.0/arj?");

			// Equal ids are sent once. Ids "1" and "2" give "auid=1,2", ids "1" and "1" give
			// "auid=1". Group ids use the same rule under the key pgid.
			if (!isGroupIds()) {

				if (!getPortraitId().equals(getLandscapeId())) {
					link.append("auid=" + getPortraitId() + "," + getLandscapeId());
				} else {
					link.append("auid=" + getPortraitId());
				}
			} else {

				if (!getPortraitId().equals(getLandscapeId())) {
					link.append("pgid=" + getPortraitId() + "," +
							getLandscapeId());
				} else {
					link.append("pgid=" + getPortraitId());
				}
			}

			// Detection writes into this call's copy, so each call detects afresh while the values
			// the caller set still win, and the caller's table is left as it was.
			detectUnspecifiedParams(params);
			link.append(convertParamsToString(params));
			// Custom parameters follow the standard ones. A key present in both tables appears
			// twice in the query.
			link.append(convertParamsToString(cParams));
			adcallURL = link.toString();
		}

		return adcallURL;
	}

	/**
	 * Конвертирует объект содержащий параметры набора ключ - значение в String, 
	 * пригодный для осуществления обычного get запроса
	 * @param src - объект с параметрами
	 * @return обработанный объект String с параметрами
	 */
	private String convertParamsToString(Hashtable<String, String> src) {
		StringBuilder result = new StringBuilder();
		Enumeration<String> keys = src.keys();

		String key = null;
		String value = null;

		// The order follows Hashtable enumeration, not insertion order. Null or empty values are
		// left out of the query entirely.
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			value = src.get(key);
			if ((value == null) || (value.equals("")))
				continue;
			try {
				// "af" is not encoded, so a list such as "3,5" keeps its literal comma.
				if (!key.equals("af")) {
					value = URLEncoder.encode(value, "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, the raw value is still appended and the failure is reported
				// as a non-critical error.
				OXMUnknownError err = new OXMUnknownError(e.getMessage());
				OXMUtils.log(this, err.getMessage());
				if (getAsyncCallbacksListener() != null) {
					getAsyncCallbacksListener().adModelNonCriticalError(err);
				}
			}
			result.append("&" + key + "=" + value);
		}
		return result.toString();
	}

	/**
	 * Автоматическое определение неопределенных пользователем параметров для генерации
	 * запроса к серверу OX Mobile.
	 * 
	 * @param params - GET параметры запроса для сервера OX Mobile
	 */
	private void detectUnspecifiedParams(Hashtable<String, String> params) {
		OXMDeviceManager device = OXMManagersResolver.getInstance().getDeviceManager();
		OXMLocationManager coordsManager = OXMManagersResolver.getInstance().getLocationManager();
		OXMNetworkManager networkManager = OXMManagersResolver.getInstance().getNetworkManager();
		OXMAdTruthManager adTruthManager =
		        OXMManagersResolver.getInstance().getAdTruthManager();

		// Without fine location permission, lat and lon are not detected, but values set by the
		// caller are still sent. The denial is reported as a non-critical error.
		if (device.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION")) {

			if (!params.containsKey("lat")) {
				Double latitude = coordsManager.getLatitude();
				if (latitude != null) {
					params.put("lat", String.valueOf(latitude));
				}
			}

			if (!params.containsKey("lon")) {
				Double longtitude = coordsManager.getLongtitude();
				if (longtitude != null) {
					params.put("lon", String.valueOf(longtitude));
				}
			}
		} else {
			OXMPermissionDeniedForApplication permDenied =
			        new OXMPermissionDeniedForApplication(
			                "android.permission.ACCESS_FINE_LOCATION");
			OXMUtils.log(this, permDenied.getMessage());

			if (getAsyncCallbacksListener() != null) {
				getAsyncCallbacksListener().adModelNonCriticalError(permDenied);
			}
		}

		// This and the following keys are filled only when the caller has not set them. Null or
		// empty detected values are skipped.
		if (!params.containsKey("sp")) {
			params.put("sp", "Android");
		}

		if (!params.containsKey("sv")) {
			try {
				String sdkVersion = OXMUtils.getSdkVersion();
				if (sdkVersion != null) {
					params.put("sv", sdkVersion);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Default ad formats, unless JavaScript Core formats are to be avoided
		if (!params.containsKey("af")
		        && OXMUtils.avoidJSC_MOB273() == false) {
			params.put("af", "3,5");
		}

		if (!params.containsKey("crr")) {
			String carrier = device.getCarrier();
			if ((carrier != null) && (!carrier.equals(""))) {
				params.put("crr", carrier);
			}
		}

		if (!params.containsKey("cnt")) {
			String country = coordsManager.getCountry();
			if ((country != null) && (!country.equals(""))) {
				params.put("cnt", country);
			}
		}

		if (!params.containsKey("cty")) {
			String city = coordsManager.getCity();
			if ((city != null) && (!city.equals(""))) {
				params.put("cty", city);
			}
		}

		if (!params.containsKey("stt")) {
			String state = coordsManager.getState();
			if ((state != null) && (!state.equals(""))) {
				params.put("stt", state);
			}
		}

		if (!params.containsKey("zip")) {
			String zip = coordsManager.getZipCode();
			if ((zip != null) && (!zip.equals(""))) {
				params.put("zip", zip);
			}
		}

		// The device id hashes are always recomputed and overwrite any caller value under these
		// keys.
		String androidId = device.getDeviceId();
		if (!TextUtils.isEmpty(androidId)) {
			params.put("did.ai.md5", OXMUtils.md5(androidId));
			params.put("did.ai.sha1", OXMUtils.generateSHA1(androidId));
		}

		if (!params.containsKey("did.o1")) {
			String odin1 = device.getODIN1();
			if ((odin1 != null) && (!odin1.equals(""))) {
				params.put("did.o1", odin1);
			}
		}

		if (!params.containsKey("did.oi")) {
			String OpenUDID = device.getOpenUDID();
			if ((OpenUDID != null) && (!OpenUDID.equals(""))) {
				params.put("did.oi", OpenUDID);
			}
		}

		String macAddress = device.getDeviceMacAddress();
		if (!TextUtils.isEmpty(macAddress)) {
			// Colons are removed before hashing, so "AA:BB:CC" is hashed as "AABBCC".
			macAddress = macAddress.replace(":", "");
			params.put("did.ma.md5", OXMUtils.md5(macAddress));
			params.put("did.ma.sha1", OXMUtils.generateSHA1(macAddress));
		}

		if (device
		        .isPermissionGranted("android.permission.ACCESS_NETWORK_STATE")) {
			if (!params.containsKey("net")) {
				OXMAdCallParams.OXMConnectionType detectedValue =
						networkManager.getConnectionType();

				// Connection types other than WIFI and CELL leave net unset.
				if (detectedValue == OXMAdCallParams.OXMConnectionType.WIFI) {
					params.put("net", "wifi");
				} else if (detectedValue == OXMAdCallParams.OXMConnectionType.CELL) {
					params.put("net", "cell");
				}
			}
		} else {
			OXMPermissionDeniedForApplication permDenied =
			        new OXMPermissionDeniedForApplication(
			                "android.permission.ACCESS_NETWORK_STATE");
			OXMUtils.log(this, permDenied.getMessage());

			if (getAsyncCallbacksListener() != null) {
				getAsyncCallbacksListener().adModelNonCriticalError(permDenied);
			}
		}

		if (!params.containsKey("tp.at.i")) {
			String uuid = adTruthManager.readAdTruth();
			if (!TextUtils.isEmpty(uuid)) {
				// The ad truth id is encoded once, when the query string is built.
				params.put("tp.at.i", uuid);
			}
		}
	}
}
