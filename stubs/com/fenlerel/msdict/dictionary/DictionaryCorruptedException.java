/*
 * Stand-in for the dictionary library's exception: the dictionary lacks a part it must have.
 */
package com.fenlerel.msdict.dictionary;

public class DictionaryCorruptedException extends Exception {
	public DictionaryCorruptedException(String message) {
		super(message);
	}
}
