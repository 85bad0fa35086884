/*
 * Implements both ArticleView hooks. loadImage opens and decodes the asset that the node names and
 * scales it down to the display width; drawImage draws the bitmap at the given point with no
 * Paint.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.Display;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the publisher logo that an image node names (attribute 4) from assets/&lt;name&gt;.png, no wider
 * than the display, and draws it.
 */
public class PublisherLogoFactory implements ArticleView.ImageLoader, ArticleView.ImageDrawer {
	private final Display _display;

	public PublisherLogoFactory(Display display) {
		_display = display;
	}

	@Override
	public Bitmap loadImage(Context context, MSVDocumentNode node) {
		try {
			InputStream in = context.getAssets().open(node.GetAttribute(4) + ".png");
			Bitmap logo = BitmapFactory.decodeStream(in);
			in.close();
			int width = _display.getWidth();
			// Scaling only shrinks and keeps the aspect ratio: a 960x300 logo on a 480-wide
			// display becomes 480x150 (300*480/960). Narrower logos, and null from a failed
			// decode, pass through unchanged.
			if (logo != null && logo.getWidth() > width)
				logo = Bitmap.createScaledBitmap(logo, width, logo.getHeight() * width / logo.getWidth(), true);
			return logo;
		} catch (IOException e) {
			// A missing asset gives null instead of an exception.
			return null;
		}
	}

	@Override
	public void drawImage(Canvas canvas, Bitmap image, float x, float y) {
		canvas.drawBitmap(image, x, y, null);
	}
}
