package net.brilazo.yottaincident.ui.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.Checkable;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import net.brilazo.yottaincident.R;

/**
 * Grid cell wrapper that a multiple-choice GridView can check. A checked cell is covered with a
 * translucent blue tint; an unchecked one shows its child as it is.
 */
public class CheckableLayout extends FrameLayout implements Checkable {

    private boolean checked;

    public CheckableLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setForeground(checked
                ? new ColorDrawable(ContextCompat.getColor(getContext(), R.color.blue_semi_transparent_pressed))
                : null);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
