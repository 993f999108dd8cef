// Stand-in for the TextFieldBoxes library's TextFieldBoxes: a horizontal box holding the text
// field given in the layout, followed by an end icon button.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Lays the inflated text field in a row, then appends a button with a fixed info icon.
 */
public class TextFieldBoxes extends LinearLayout {

    private final AppCompatImageButton endIconImageButton;

    public TextFieldBoxes(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        endIconImageButton = new AppCompatImageButton(context);
        endIconImageButton.setImageResource(android.R.drawable.ic_dialog_info);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(endIconImageButton);
    }

    public AppCompatImageButton getEndIconImageButton() {
        return endIconImageButton;
    }
}
