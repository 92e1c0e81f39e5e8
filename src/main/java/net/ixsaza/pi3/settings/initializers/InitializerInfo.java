package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;

/**
 * A read-only row whose title is the text itself. It is neither enabled nor selectable, so the
 * row takes no taps and keeps the normal text colour at the smaller disabled size.
 */
public class InitializerInfo extends SettingInitializer {

	@Override
	public CharSequence getValue() {
		return null;
	}

	@Override
	public Drawable getRightDrawable() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public boolean getRightPriority() {
		return false;
	}

	@Override
	public boolean isInMenuTrigger(View view, int x, int y) {
		return false;
	}

	@Override
	public void onTap(Context ctx, GroupedListAdapter adapter) {
	}
}
