package com.fenlerel.msdict.dictionary;

/**
 * Stand-in for the dictionary library's exception: the dictionary lacks a part it must have.
 */
public class DictionaryCorruptedException extends Exception {
	public DictionaryCorruptedException(String message) {
		super(message);
	}
}
