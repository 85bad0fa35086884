/*
 * Stand-in for the article renderer's style: the fields the viewer sets; mask tells which are set.
 */
package com.fenlerel.asnView;

public class MSVStyle {
	public int alignment;
	public int fontStyle;
	public int leftMargin;
	public int rightMargin;
	public int topMargin;
	public int bottomMargin;
	public int mask;
	public long textColor;

	public static MSVStyle BasicStyle() {
		return new MSVStyle();
	}
}
