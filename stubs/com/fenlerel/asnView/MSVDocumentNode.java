/*
 * Stand-in for the article renderer's document model: a tree of typed nodes with text, attributes
 * and a style. Types used: 0 document, 1 text, 2 paragraph, 10 line break, 12 image block, 13 image
 * (attribute 4 names it).
 */
package com.fenlerel.asnView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSVDocumentNode {
	private final int _type;
	private String _text = null;
	private MSVStyle _style = null;
	private final Map<Integer, String> _attributes = new HashMap<Integer, String>();
	private final List<MSVDocumentNode> _children = new ArrayList<MSVDocumentNode>();

	private MSVDocumentNode(int type) {
		_type = type;
	}

	public static MSVDocumentNode Create(int type) {
		return new MSVDocumentNode(type);
	}

	public MSVDocumentNode AppendChild(int type) {
		return AppendChild(Create(type));
	}

	public MSVDocumentNode AppendChild(MSVDocumentNode node) {
		_children.add(node);
		return node;
	}

	public int GetType() {
		return _type;
	}

	public List<MSVDocumentNode> GetChildren() {
		return _children;
	}

	public String GetText() {
		return _text;
	}

	public void SetText(String text) {
		_text = text;
	}

	public String GetAttribute(int key) {
		return _attributes.get(key);
	}

	public void SetAttribute(int key, String value) {
		_attributes.put(key, value);
	}

	public MSVStyle GetStyle() {
		return _style;
	}

	public void SetStyle(MSVStyle style) {
		_style = style;
	}
}
