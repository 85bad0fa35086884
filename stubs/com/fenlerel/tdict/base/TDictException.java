/*
 * Stand-in for the dictionary library's exception: the dictionary file holds a bad line or number.
 */
package com.fenlerel.tdict.base;

public class TDictException extends Exception {
	public TDictException(String message) {
		super(message);
	}
}
