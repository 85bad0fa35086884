/*
 * Stand-in for the article renderer: a plain TextView that shows a document's text, ends each
 * paragraph, image block and line-break node with a new line, shows image nodes through its
 * ImageLoader and ImageDrawer, and hands tapped web addresses to its OnLinkListener.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ReplacementSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;

public class ArticleView extends TextView {
	public interface OnLinkListener {
		void onLink(String url);

		void onWord(String headword, String index);
	}

	public interface ImageLoader {
		Bitmap loadImage(Context context, MSVDocumentNode node);
	}

	public interface ImageDrawer {
		void drawImage(Canvas canvas, Bitmap image, float x, float y);
	}

	private ImageLoader _imageLoader = null;
	private ImageDrawer _imageDrawer = null;
	private OnLinkListener _linkListener = null;

	public ArticleView(Context context) {
		super(context);
	}

	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Words are not scrolled to in this stand-in.
	public void enableWordScrolling(boolean enable) {
	}

	public void setImageLoader(ImageLoader loader) {
		_imageLoader = loader;
	}

	public void setImageDrawer(ImageDrawer drawer) {
		_imageDrawer = drawer;
	}

	public void setOnLinkListener(OnLinkListener listener) {
		_linkListener = listener;
	}

	public void setDocument(MSVDocumentNode document) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		if (document != null)
			append(text, document);
		Linkify.addLinks(text, Linkify.WEB_URLS);
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			text.setSpan(new URLSpan(span.getURL()) {
				@Override
				public void onClick(View widget) {
					if (_linkListener != null)
						_linkListener.onLink(getURL());
				}
			}, text.getSpanStart(span), text.getSpanEnd(span), 0);
			text.removeSpan(span);
		}
		setText(text);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void append(SpannableStringBuilder text, MSVDocumentNode node) {
		final Bitmap image = (node.GetType() == 13 && _imageLoader != null) ? _imageLoader.loadImage(getContext(), node) : null;
		if (image != null) {
			text.append('\uFFFC');
			text.setSpan(new ReplacementSpan() {
				@Override
				public int getSize(Paint paint, CharSequence t, int start, int end, Paint.FontMetricsInt fm) {
					if (fm != null) {
						fm.ascent = fm.top = -image.getHeight();
						fm.descent = fm.bottom = 0;
					}
					return image.getWidth();
				}

				@Override
				public void draw(Canvas canvas, CharSequence t, int start, int end, float x, int top, int y, int bottom, Paint paint) {
					if (_imageDrawer != null)
						_imageDrawer.drawImage(canvas, image, x, bottom - image.getHeight());
				}
			}, text.length() - 1, text.length(), 0);
		}
		if (node.GetText() != null)
			text.append(node.GetText());
		for (MSVDocumentNode child : node.GetChildren())
			append(text, child);
		if (node.GetType() == 2 || node.GetType() == 10 || node.GetType() == 12)
			text.append('\n');
	}
}
