/*
 * Resolves theme attributes to colours or style resources, and reads a style's text colours from a
 * TypedArray whose indexes 0 and 1 follow STYLE_COLORS.
 */
package com.velsafen.ajmal.adan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles out of the current theme. */
final class ThemeUtils {
	private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

	private ThemeUtils()
	{
	}

	static int getThemeColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows references through to the final value; an unset attribute gives 0,
		// which is transparent.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.data;
		}
		return 0;
	}

	/** The style resource that a theme attribute names, or 0 when the theme sets none. */
	static int getToolbarThemeRes(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The primary and secondary text colours of a style. */
	static TypedArray getStyle(Context context, int styleRes)
	{
		// The caller owns the returned TypedArray and should recycle it after reading.
		return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
	}

	static int getStyleColor(TypedArray style)
	{
		return style.getColor(0, Color.WHITE);
	}

	/** The style's secondary text colour, or the given colour at half its alpha. */
	static int getContrastColor(TypedArray style, int color)
	{
		// The fallback keeps the RGB bits and halves the alpha, so 0xFF123456 gives 0x7F123456.
		return style.getColor(1, (color & 0x00ffffff) | ((color >>> 25) << 24));
	}
}
