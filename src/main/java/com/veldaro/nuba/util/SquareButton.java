package com.veldaro.nuba.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/*****************************************************************************
*
* <p>Layout that forces its width to match its height exactly.</p>
*
*****************************************************************************/
public class SquareButton extends LinearLayout {

   /*****************************************************************************
   *
   * Public class constructor.
   *
   * @param context The <code>Context</code> in which the layout is being
   *                created. This is usually the parent <code>Activity</code>.
   * @param attrs The set of attributes referenced by the XML tag.
   *
   *****************************************************************************/
  public SquareButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareButton(Context context) {
    super(context);
  }

  /*****************************************************************************
   *
   * Discards the width spec passed by the caller and measures with the
   * height spec for both dimensions, so the layout comes out square.
   *
   *****************************************************************************/
  @Override
  protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
    // With an exact height of 120px, the width spec also becomes exact 120px, so the layout
    // measures 120 by 120.
    super.onMeasure(pHeightMeasureSpec, pHeightMeasureSpec);
  }
}
