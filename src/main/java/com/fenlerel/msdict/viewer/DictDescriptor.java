/*
 * An immutable pair of product id and site id: both are set once in the constructor and are only
 * read afterwards.
 */
package com.fenlerel.msdict.viewer;

/**
 * Identifies a dictionary to the licence check.
 */
public class DictDescriptor {
	private final int _productId;
	private final int _siteId;

	public DictDescriptor(int productId, int siteId) {
		_productId = productId;
		_siteId = siteId;
	}

	public int getProductId() {
		return _productId;
	}

	public int getSiteId() {
		return _siteId;
	}
}
