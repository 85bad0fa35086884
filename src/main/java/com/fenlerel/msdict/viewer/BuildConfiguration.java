/*
 * Build-time constants for the viewer: debug off, a commercial build, the platform name, and the
 * device variant.
 */
package com.fenlerel.msdict.viewer;

public class BuildConfiguration {
	public static final boolean DEBUG = false;
	public static final boolean COMMERCIAL = true;
	public static final String ANDROID_PLATFORM_NAME = "Android";

	public static final String PRODUCT_BUY_URL = "";

	public static final String[] MORE_PRODUCTS_URLS = null;
	// variants are Undefined(0), NOOK(1)
	public static final int DEVICE = BuildConfiguration.DEVICE_UNDEFINED;
	/**
	 * The DEVICE field above is set to this undefined variant rather than to DEVICE_NOOK.
	 */
	public static final int DEVICE_UNDEFINED = 0;
	public static final int DEVICE_NOOK = 1;

	public static final boolean MERGE_ABOUTS = true;
}
