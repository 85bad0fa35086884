/*
 * Builds a new in-memory cursor for each query from the engine's headword list. Nothing is stored,
 * so insert, update and delete change nothing.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Answers the search box with the open dictionary's headwords that start with the typed text.
 */
public class SearchSugguestionsProvider extends ContentProvider {
	private static final int MAX_SUGGESTIONS = 10;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The search framework appends the typed text to .../search_suggest_query/
		String text = SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getLastPathSegment()) ? "" : uri.getLastPathSegment();
		MatrixCursor result = new MatrixCursor(new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_QUERY });
		// The match is a case-insensitive prefix test, so "do" matches "Dog". Each row id is the
		// count before the row is added, so ids run from 0 to 9. The loop still walks every
		// headword after the cap is reached.
		for (String word : MSDictApp.getEngine().getHeadwords())
			if (result.getCount() < MAX_SUGGESTIONS && word.regionMatches(true, 0, text, 0, text.length()))
				result.addRow(new Object[] { result.getCount(), word, word });
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
