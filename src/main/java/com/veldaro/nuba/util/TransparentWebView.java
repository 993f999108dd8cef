/*
 * WebView that fills its parent and draws no background of its own; setTransparent sets a
 * transparent color, then removes the background drawable, and can be called again later.
 */
package com.veldaro.nuba.util;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * WebView with a transparent background that fills its parent.
 */
public class TransparentWebView extends WebView {

	public TransparentWebView(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setTransparent();
	}

	public void setTransparent() {
		setBackgroundColor(Color.TRANSPARENT);
		setBackgroundDrawable(null);
	}
}
