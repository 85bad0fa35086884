/*
 * Gives this dictionary package its own search suggestions provider class, which adds nothing and
 * takes all its behavior from SearchSugguestionsProvider.
 */
package com.fenlerel.msdict.embedded.wireless.handmark.oxford.dictionaryofenglish.full;

import com.fenlerel.msdict.viewer.SearchSugguestionsProvider;

public class SSProvider extends SearchSugguestionsProvider {
}
