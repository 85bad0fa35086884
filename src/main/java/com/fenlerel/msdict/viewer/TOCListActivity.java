package com.fenlerel.msdict.viewer;

import android.net.Uri;

/**
 * The table of contents: opens its intent's query, or the dictionary's top level when the extra
 * ForceTopLevel is set.
 */
public class TOCListActivity extends ListActivity {
	private static Uri _lastOpenedQuery = null;

	public static Uri GetLastOpenedQuery() {
		return _lastOpenedQuery;
	}

	@Override
	String getStartURL() {
		String url = getIntent().getBooleanExtra("ForceTopLevel", false) ? getDictionaryId() : super.getStartURL();
		if (url != null)
			_lastOpenedQuery = Uri.parse(url);
		return url;
	}
}
