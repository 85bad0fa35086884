/*
 * Lists the open dictionary's headwords and opens an article when one is tapped. onCreate builds
 * the list and passes getStartURL's result to processURL. When the operation finishes,
 * operationCompleted fills the list with the engine's headwords and selects the engine's index. A
 * tap builds an index query for that row and starts ArticleActivity with the dictionary id
 * followed by '?' and that query.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;

import java.io.File;

/**
 * The launcher: the open dictionary's headwords, positioned at the query's match. It opens the
 * dictionary that its intent names, else the last one opened.
 */
public class ListActivity extends DictionaryActivity implements AdapterView.OnItemClickListener {
	ListView _list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_list = new ListView(this);
		_list.setOnItemClickListener(this);
		setContentView(_list);
		processURL(getStartURL());
	}

	String getStartURL() {
		Intent intent = getIntent();
		// A search only applies to a dictionary that is already open: the typed text becomes a
		// text query on its id. Otherwise the intent's data is used, then the last opened path,
		// and null if there is neither.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && getDictionaryId() != null) {
			QueryBuilder query = new QueryBuilder();
			query.setText(intent.getStringExtra(SearchManager.QUERY));
			return getDictionaryId() + "?" + query.toString();
		}
		if (intent.getData() != null)
			return intent.getDataString();
		String path = PreferenceManager.getDefaultSharedPreferences(this).getString("LastOpenDict", null);
		return (path == null) ? null : Uri.fromFile(new File(path)).toString();
	}

	@Override
	public void operationCompleted() {
		super.operationCompleted();
		MSDictEngine engine = MSDictApp.getEngine();
		_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, engine.getHeadwords()));
		_list.setSelection(engine.getIndex());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		QueryBuilder query = new QueryBuilder();
		query.setIndex(position);
		query.setArticleType((byte) 0);
		query.setOperation((byte) 0);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getDictionaryId() + "?" + query.toString()), this,
				ArticleActivity.class));
	}

	@Override
	boolean isReusableArticleActivity() {
		return false;
	}
}
