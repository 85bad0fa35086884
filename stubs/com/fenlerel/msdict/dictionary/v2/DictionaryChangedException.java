/*
 * Stand-in for the dictionary library's exception: the open dictionary was replaced, for example by
 * its downloaded whole copy.
 */
package com.fenlerel.msdict.dictionary.v2;

public class DictionaryChangedException extends Exception {
}
