/*
 * Stand-in for the dictionary library's query builder: builds the query part of a dictionary Uri
 * that the engine stand-in reads back.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import android.net.Uri;

public class QueryBuilder {
	private final Uri.Builder _query = new Uri.Builder();

	public void setText(String text) {
		_query.appendQueryParameter("text", text);
	}

	public void setOperation(byte operation) {
		_query.appendQueryParameter("operation", Byte.toString(operation));
	}

	public void setArticleType(byte articleType) {
		_query.appendQueryParameter("type", Byte.toString(articleType));
	}

	public void setIndex(int index) {
		_query.appendQueryParameter("index", Integer.toString(index));
	}

	@Override
	public String toString() {
		return _query.build().getEncodedQuery();
	}
}
