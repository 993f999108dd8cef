/*
 * A checkable row that inflates a description label and an icon into itself and swaps background,
 * text color and icon between a normal and a pressed look as its checked state changes. The
 * constructors run readAttributes before initView because bindViews shows the fields the
 * attributes fill. Its own touch handler checks the button on press and reports a click on
 * release, while setOnClickListener and setOnTouchListener only store listeners for that handler
 * to call. Checked changes go through setChecked, which restyles and then notifies the single
 * OnCheckChangeListener.
 */
package com.veldaro.nuba.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaro.nuba.R;
import com.veldaro.nuba.res.Styleable;

public class NubaRadioButton extends RelativeLayout implements Checkable {

  private String description;
  private Drawable icon;
  /**
   * Reported by getValue and matched by NubaRadioGroup.setCheckedByValue; always positive, because
   * a missing or negative attribute is replaced by a generated view id.
   */
  private int value;
  private Drawable pressedIcon;
  private int pressedTextColor;
  private int normalTextColor;
  private TextView descriptionView;
  /**
   * Background held right after inflation, put back by applyNormalStyle once the pressed shape has
   * replaced it.
   */
  private Drawable normalBackground;
  private ImageView iconView;
  private View.OnClickListener clickListener;
  private View.OnTouchListener touchListener;
  private boolean checked;
  private OnCheckChangeListener checkChangeListener;

  public NubaRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    readAttributes(attrs);
    initView();
  }

  public NubaRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(attrs);
    initView();
  }

  public NubaRadioButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
    initView();
  }

  private void readAttributes(AttributeSet attrs) {
    // The indices read below are positions in the Styleable.NubaRadioButton array; the finally
    // block recycles the array even when a read throws.
    TypedArray array = getContext().obtainStyledAttributes(attrs, Styleable.NubaRadioButton, 0, 0);
    Resources resources = getContext().getResources();
    try {
      icon = array.getDrawable(0);
      pressedIcon = array.getDrawable(3);
      description = array.getString(2);
      value = array.getInt(5, -1);
      // -1 marks the attribute as absent, and generateViewId then gives a positive number, so two
      // buttons without a value still get different values.
      if (value < 0) {
        value = generateViewId();
      }
      pressedTextColor = array.getColor(4, Color.WHITE);
      normalTextColor = array.getColor(1,
			              resources.getColor(R.color.dGray));
    } finally {
      array.recycle();
    }
  }

  private void initView() {
    initViews();
    bindViews();
    installTouchHandler();
  }

  protected void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.prefs_radiobutton, this, true);
    descriptionView = (TextView) findViewById(R.id.radio_description);
    iconView = (ImageView) findViewById(R.id.radio_icon);
    normalBackground = getBackground();
  }

  protected void bindViews() {
    // A color of 0 keeps whatever text color the inflated layout set.
    if (normalTextColor != 0) {
      descriptionView.setTextColor(normalTextColor);
    }
    descriptionView.setText(description);
    iconView.setBackground(icon);
  }

  @Override
  public void setOnClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  protected void installTouchHandler() {
    // Registered through super because the overridden setOnTouchListener only stores an outside
    // listener, which TouchHandler calls after its own handling.
    super.setOnTouchListener(new TouchHandler());
  }

  @Override
  public void setOnTouchListener(View.OnTouchListener touchListener) {
    this.touchListener = touchListener;
  }

  public View.OnTouchListener getOnTouchListener() {
    return touchListener;
  }

  private void onTouchDown(MotionEvent event) {
    setChecked(true);
  }

  /**
   * The stored listener is the only click path: setOnClickListener never reaches View, and the
   * consumed touch events never reach View's own click handling.
   */
  private void onTouchUp(MotionEvent event) {
    if (clickListener != null) {
      clickListener.onClick(this);
    }
  }

  private void applyPressedStyle() {
    setBackgroundResource(R.drawable.background_shape_preset_button__pressed);
    descriptionView.setTextColor(pressedTextColor);
    iconView.setBackground(pressedIcon);
  }

  @SuppressWarnings("deprecation")
  private void applyNormalStyle() {
    setBackgroundDrawable(normalBackground);
    descriptionView.setTextColor(normalTextColor);
    iconView.setBackground(icon);
  }

  // Checks the button on press, reports a click on release and always consumes the event.
  private final class TouchHandler implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          onTouchDown(event);
          break;
        case MotionEvent.ACTION_UP:
          onTouchUp(event);
          break;
      }
      // The outside listener sees each event after the button has acted on it, and its return
      // value is ignored.
      if (touchListener != null) {
        touchListener.onTouch(v, event);
      }
      return true;
    }
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
    descriptionView.setText(description);
  }

  public Drawable getIcon() {
    return icon;
  }

  public void setIcon(Drawable icon) {
    // Only stores the drawable; the icon view shows it the next time the normal style is applied.
    this.icon = icon;
  }

  public int getValue() {
    return value;
  }

  /**
   * Sets the state and restyles without notifying checkChangeListener; callers that need the
   * notification use setChecked.
   */
  public void updateCheckedStyle(boolean newValue) {
    this.checked = newValue;
    if (this.checked) {
      applyPressedStyle();
    } else {
      applyNormalStyle();
    }
  }

  public interface OnCheckChangeListener {
    void onCheckChanged(NubaRadioButton button, boolean isChecked);
  }

  public void setOnCheckChangeListener(OnCheckChangeListener listener) {
    this.checkChangeListener = listener;
  }

  public void removeCheckChangeListener() {
    this.checkChangeListener = null;
  }

  @Override
  public void setChecked(boolean checked) {
    // A call with the current state does nothing, so pressing an already checked button neither
    // restyles it nor notifies anyone, and touches never uncheck it.
    if (this.checked != checked) {
      updateCheckedStyle(checked);
      if (checkChangeListener != null) {
        checkChangeListener.onCheckChanged(this, this.checked);
      }
    }
  }

  @Override
  public boolean isChecked() {
    return this.checked;
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

}
