/*
 * Holds arrays of attribute ids for obtainStyledAttributes.
 */
package com.veldaro.nuba.res;

import com.veldaro.nuba.R;

/**
 * Attribute sets read with obtainStyledAttributes. Each array lists its attribute ids in
 * ascending order, as obtainStyledAttributes requires; the index of an attribute in its array is
 * the index the reader uses.
 */
public final class Styleable {

    /**
     * NubaRadioButton: 0 icon, 1 normal text colour, 2 description, 3 pressed icon, 4 pressed text
     * colour, 5 value.
     */
    public static final int[] NubaRadioButton = {
            R.attr.buttonIcon,
            R.attr.buttonTextColor,
            R.attr.caption,
            R.attr.pressedIcon,
            R.attr.pressedTextColor,
            R.attr.value
    };

    /**
     * Info icon of a settings row (NubaRadioPreference, InfoIconClickListener): 0 title, 1 text.
     */
    public static final int[] InfoIcon = {
            R.attr.infoTitle,
            R.attr.infoText
    };

    /**
     * Private so the class is never instantiated; it holds only constants.
     */
    private Styleable() {
    }
}
