/*
 * Kind of check event; status classes treat only IN as checked in.
 */
package com.veldaro.nuba.android.model;

public enum CheckType {
	OUT, IN, CHANGE
}
