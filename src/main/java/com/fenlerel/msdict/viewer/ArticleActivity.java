/*
 * Shows one article in an ArticleView. onCreate passes the launching intent's data string to
 * processURL, and operationCompleted then fills the view with the engine's current article
 * document.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;

import com.fenlerel.msdict.viewer.views.ArticleView;

/**
 * Shows the article that its intent's query names.
 */
public class ArticleActivity extends DictionaryActivity {
	ArticleView _article;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_article = new ArticleView(this);
		setContentView(_article);
		processURL(getIntent().getDataString());
	}

	@Override
	public void operationCompleted() {
		super.operationCompleted();
		_article.setDocument(MSDictApp.getEngine().getArticle());
	}

	@Override
	boolean isReusableArticleActivity() {
		return true;
	}
}
