/*
 * Builds a list row from a full-width plain TextView label, with no background of its own, and a
 * themed delete ImageButton over the label's right edge. The constructor creates and lays out both
 * children. No text or click handlers are set here, so callers set them through the protected
 * fields.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class RemovableListItem extends RelativeLayout {
    protected TextView mLabel;
    protected ImageButton mDeleteButton;

    public RemovableListItem(Context context) {
        super(context);
        
        setGravity(Gravity.CENTER);
        
        RelativeLayout.LayoutParams layout;
        
        // scal is the gap Utils.scale returns for 4.0f. It is added to the icon width for the
        // label's side padding, e.g. icon 48 and scal 6 gives 54 on each side.
        final int scal = Utils.scale(context, 4.0f);
        
        // The label fills the whole row, so the later-added delete button is drawn over its right
        // end.
        mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mLabel.setGravity(Gravity.CENTER);
        layout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addRule(RelativeLayout.CENTER_VERTICAL);
        mLabel.setLayoutParams(layout);
        addView(mLabel);
        
        mDeleteButton = new ImageButton(context);
        mDeleteButton.setBackgroundDrawable(ThemePrefs.getInstance(context).getButtonBg());
        Drawable draw = Utils.getColoredIcon(context, R.drawable.btn_delete, ThemePrefs.COLOR_ICONS);
        mDeleteButton.setImageDrawable(draw);
        // Keeping focus off the delete button leaves focus and key navigation to the surrounding
        // row.
        mDeleteButton.setFocusable(false);
        // Zero minimums let the button shrink to its icon and background instead of the default
        // minimum size.
        mDeleteButton.setMinimumHeight(0); 
        mDeleteButton.setMinimumWidth(0);
        
        // keep the label text clear of the delete icon on both sides so it stays centered
        mLabel.setPadding(draw.getIntrinsicWidth()+scal, scal, draw.getIntrinsicWidth()+scal, scal);
        
        // The button's width wraps its icon and its height fills the row, pinned to the right
        // edge.
        layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mDeleteButton.setLayoutParams(layout);
        addView(mDeleteButton);
    }
}
