/*
 * Unchecks the previously checked NubaRadioButton child whenever another one becomes checked, and
 * lets an OnCheckedChangeListener veto each such check. Buttons are keyed by id in the buttons map
 * as they are added, get a generated id if they lack one, and receive the shared CheckChangeRelay.
 * The relay unchecks the old button and hands the new id to setCheckedId, which asks the listener
 * and rolls back on false. An outside hierarchy listener is chained behind the group's own instead
 * of replacing it.
 */
package com.veldaro.nuba.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;

public class NubaRadioGroup extends LinearLayout {

  private OnCheckedChangeListener listener;
  /**
   * Id of the checked button, or -1 when none is checked.
   */
  private int checkedId = -1;
  // Set while the group changes buttons itself, so the relay ignores those changes.
  private boolean suppressChecking = false;
  private HashMap<Integer, NubaRadioButton> buttons = new HashMap<Integer, NubaRadioButton>();
  private NubaRadioButton.OnCheckChangeListener checkChangeRelay;
  private HierarchyListener hierarchyListener;

  public NubaRadioGroup(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initGroup();
  }

  public NubaRadioGroup(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    initGroup();
  }

  public NubaRadioGroup(Context context) {
    super(context);
    initGroup();
  }

  public NubaRadioGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    initGroup();
  }

  private void initGroup() {
    this.checkChangeRelay = new CheckChangeRelay();
    this.hierarchyListener = new HierarchyListener();
    super.setOnHierarchyChangeListener(this.hierarchyListener);
  }

  @Override
  public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
    hierarchyListener.delegate = listener;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // An id already recorded when inflation ends is checked quietly, then reported through
    // setCheckedId, which may still roll it back.
    if (checkedId != -1) {
      suppressChecking = true;
      setButtonChecked(checkedId, true);
      suppressChecking = false;
      setCheckedId(checkedId);
    }
  }

  private void setCheckedId(int id) {
    int oldValue = checkedId;
    checkedId = id;

    if (listener != null) {

      // A false return vetoes the change: with 7 checked and 9 pressed, the relay has already
      // unchecked 7, so switchChecked(9, 7) unchecks 9, rechecks 7 and sets checkedId back to 7.
      boolean success = listener.onCheckedChanged(this, buttons.get(checkedId), checkedId);

      if (!success) {
        switchChecked(checkedId, oldValue);
      }
    }
  }

  /**
   * Unchecks the first id and checks the second, then records the second, all without the relay
   * reacting.
   */
  private void switchChecked(int oldId, int newId) {
    suppressChecking = true;
    setButtonChecked(oldId, false);
    setButtonChecked(newId, true);
    checkedId = newId;
    suppressChecking = false;
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof GroupLayoutParams;
  }

  /**
   * Checks quietly, so the group listener is not called, and unchecks the button checked before.
   * Without a match nothing changes.
   */
  public void setCheckedByValue(int value) {
    // The loop does not stop at a match, so when several buttons share a value, each is checked in
    // turn and the last one visited in HashMap order stays checked.
    for (NubaRadioButton button : buttons.values()) {
      if (button.getValue() == value) {
        suppressChecking = true;
        if (checkedId != -1) {
          setButtonChecked(checkedId, false);
        }
        button.setChecked(true);
        checkedId = button.getId();
        suppressChecking = false;
      }
    }
  }

  /**
   * Looks in the map first and falls back to findViewById, caching what it finds; an id found
   * nowhere, such as -1, changes nothing.
   */
  private void setButtonChecked(int id, boolean checked) {
    NubaRadioButton radioBtn = buttons.get(id);
    if (radioBtn == null) {
      radioBtn = (NubaRadioButton) findViewById(id);
      if (radioBtn != null) {
        buttons.put(id, radioBtn);
      }
    }
    if (radioBtn != null) {
      radioBtn.setChecked(checked);
    }
  }

  @Override
  public GroupLayoutParams generateLayoutParams(AttributeSet attrs) {
    return new GroupLayoutParams(getContext(), attrs);
  }

  private class CheckChangeRelay implements NubaRadioButton.OnCheckChangeListener {
    @Override
    public void onCheckChanged(NubaRadioButton buttonView, boolean isChecked) {
      if (suppressChecking) {
        return;
      }
      // An unchecked button leaves the group with none checked; the listener hears only of checks.
      if (!isChecked) {
        if (buttonView.getId() == checkedId) {
          checkedId = -1;
        }
        return;
      }

      // Suppressed because the old button's uncheck callback would otherwise set checkedId to -1,
      // and setCheckedId would lose the id it needs to roll back a veto.
      suppressChecking = true;
      if (checkedId != -1) {
        setButtonChecked(checkedId, false);
      }
      suppressChecking = false;

      int id = buttonView.getId();
      setCheckedId(id);

    }
  }

  private class HierarchyListener implements OnHierarchyChangeListener {
    private OnHierarchyChangeListener delegate;

    @Override
    public void onChildViewAdded(View parent, View child) {
      if (parent == NubaRadioGroup.this && (child instanceof NubaRadioButton)) {
        NubaRadioButton button = (NubaRadioButton) child;

        int id = child.getId();
        // A generated id lets the button be keyed in the map and found again by setButtonChecked.
        if (id == View.NO_ID) {
          id = View.generateViewId();
          child.setId(id);
        }

        // Only direct NubaRadioButton children are registered and passed to the delegate; removals
        // below reach the delegate for every child.
        button.setOnCheckChangeListener(checkChangeRelay);
        buttons.put(id, button);

        if (delegate != null) {
          delegate.onChildViewAdded(parent, child);
        }
      }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
      if (parent == NubaRadioGroup.this && child instanceof NubaRadioButton) {
        ((NubaRadioButton) child).removeCheckChangeListener();
      }

      buttons.remove(child.getId());

      if (delegate != null) {
        delegate.onChildViewRemoved(parent, child);
      }
    }
  }

  public static class GroupLayoutParams extends LinearLayout.LayoutParams {
    public GroupLayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    @Override
    protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
      // A missing layout_width or layout_height falls back to WRAP_CONTENT instead of making the
      // base class throw, so children in XML may omit them.
      if (a.hasValue(widthAttr)) {
        width = a.getLayoutDimension(widthAttr, "layout_width");
      } else {
        width = WRAP_CONTENT;
      }

      if (a.hasValue(heightAttr)) {
        height = a.getLayoutDimension(heightAttr, "layout_height");
      } else {
        height = WRAP_CONTENT;
      }
    }

  }

  public static interface OnCheckedChangeListener {
    /**
     * Returning false vetoes the check and restores the previously checked button; button is null
     * when the id is not in the map.
     */
    public boolean onCheckedChanged(View group, NubaRadioButton button, int id);
  }

  public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    this.listener = listener;
  }

  public OnCheckedChangeListener getOnCheckedChangeListener() {
    return listener;
  }
}
