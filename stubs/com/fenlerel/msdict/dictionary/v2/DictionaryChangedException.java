package com.fenlerel.msdict.dictionary.v2;

/**
 * Stand-in for the dictionary library's exception: the open dictionary was replaced, for example by
 * its downloaded whole copy.
 */
public class DictionaryChangedException extends Exception {
}
