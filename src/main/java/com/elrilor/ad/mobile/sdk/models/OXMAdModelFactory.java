package com.elrilor.ad.mobile.sdk.models;

import com.elrilor.ad.mobile.sdk.interfaces.OXMAdModel;

/**
 * Factory for ad model.
 * Singleton pattern applied to fabric object.
 */
public class OXMAdModelFactory {
		
	/** 
	 * Should be private to avoid create class object not via getInstance method.
	 */
	private OXMAdModelFactory() { }
	
	
	/**
	 * Getting instance of OXMAdModelFactory.
	 * @return OXMAdModelFactory instance.
	 */
	public static OXMAdModelFactory getInstance() {
		// The holder class is loaded on first call, so the single instance is created lazily and
		// thread-safely by the JVM without locking.
		return OXMAdModelFactoryHolder.instance;
	}
	
	
	/**
	 * Factory method for creating an OXM ad model.
	 * 
	 * @return OXMAdModel instance
	 */
	public OXMAdModel createNewModel() {
		// Every call returns a fresh model; models are never shared between callers.
		return new OXMAdModelImpl();
	}
	
	/**
	 * Class which contain one instance of OXMAdModelFactory class. 
	 */
	private static class OXMAdModelFactoryHolder {
		public static final OXMAdModelFactory instance = new OXMAdModelFactory();
	}
	
}
