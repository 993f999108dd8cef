/*
 * Contract for selectable items: a display label plus a boxed Long id.
 */
package com.veldaro.nuba.util;

public interface SelectableItem {
	String getLabel();
	Long getId();
}
