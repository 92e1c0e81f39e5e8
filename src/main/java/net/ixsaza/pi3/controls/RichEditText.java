package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText for bold, italic and underlined text, read and written as HTML. Each style has an
 * action bar toggle: with text selected it sets or clears the style over the selection; with only
 * a cursor it sets the style of what is typed next. The toggles follow the style at the cursor.
 */
public class RichEditText extends EditText {
	static final int BOLD = 0;
	static final int ITALIC = 1;
	static final int UNDERLINE = 2;

	ActionBarEx.BarButton[] mButtons = new ActionBarEx.BarButton[3];
	// The toggle states when a change began; typed text takes these styles.
	boolean[] mTypingStyles = new boolean[3];
	boolean mSettingText;
	int mInsertStart;
	int mInsertEnd;

	public RichEditText(Context context) {
		super(context);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				for (int i = 0; i < 3; i++) {
					mTypingStyles[i] = mButtons[i] != null && mButtons[i].isActive();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mInsertStart = start;
				mInsertEnd = start + count;
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mSettingText || mInsertEnd <= mInsertStart) return;
				for (int i = 0; i < 3; i++) {
					if (mButtons[i] != null) {
						setStyle(s, mInsertStart, Math.min(mInsertEnd, s.length()), i, mTypingStyles[i]);
					}
				}
				updateButtons();
			}
		});
	}

	public void setBoldToggleButton(ActionBarEx.BarButton button) {
		setToggleButton(BOLD, button);
	}

	public void setItalicsToggleButton(ActionBarEx.BarButton button) {
		setToggleButton(ITALIC, button);
	}

	public void setUnderlineToggleButton(ActionBarEx.BarButton button) {
		setToggleButton(UNDERLINE, button);
	}

	private void setToggleButton(final int style, final ActionBarEx.BarButton button) {
		mButtons[style] = button;
		if (button == null) return;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int start = Math.min(getSelectionStart(), getSelectionEnd());
				int end = Math.max(getSelectionStart(), getSelectionEnd());
				boolean on = !button.isActive();
				if (start >= 0 && end > start) {
					setStyle(getText(), start, end, style, on);
				}
				button.setActive(on);
			}
		});
		updateButtons();
	}

	/** The text as HTML; characters past ASCII come out as numeric entities, e.g. "&#65292;". */
	public String getTextHTML() {
		return Html.toHtml(getText());
	}

	/**
	 * Shows html with its styles. Text with no tag or entity is taken as plain text, so its line
	 * breaks stay. Trailing line breaks that paragraphs leave are dropped, so saving and loading
	 * again does not add lines.
	 */
	public void setTextHTML(String html) {
		CharSequence text;
		if (html == null) {
			text = "";
		} else if (html.indexOf('<') < 0 && html.indexOf('&') < 0) {
			text = html;
		} else {
			SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(html));
			while (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) == '\n') {
				ssb.delete(ssb.length() - 1, ssb.length());
			}
			text = ssb;
		}
		setTextQuietly(text);
	}

	public String getStringText() {
		return getText().toString();
	}

	public void setStringText(String text) {
		setTextQuietly(text == null ? "" : text);
	}

	private void setTextQuietly(CharSequence text) {
		mSettingText = true;
		setText(text);
		mSettingText = false;
		updateButtons();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The restored text brings its own styles; the toggles must not restyle it.
		mSettingText = true;
		super.onRestoreInstanceState(state);
		mSettingText = false;
		updateButtons();
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (mButtons != null) updateButtons();
	}

	/**
	 * A toggle is on when the whole selection has its style, or with only a cursor, when the
	 * character before the cursor has it.
	 */
	private void updateButtons() {
		Editable text = getText();
		if (text == null) return;
		int start = Math.min(getSelectionStart(), getSelectionEnd());
		int end = Math.max(getSelectionStart(), getSelectionEnd());
		if (start < 0) return;
		if (start == end) {
			if (start == 0) {
				return;
			}
			start--;
		}
		for (int i = 0; i < 3; i++) {
			if (mButtons[i] != null) {
				mButtons[i].setActive(hasStyle(text, start, end, i));
			}
		}
	}

	private static boolean isStyle(Object span, int style) {
		if (style == UNDERLINE) return span instanceof UnderlineSpan;
		if (!(span instanceof StyleSpan)) return false;
		int s = ((StyleSpan) span).getStyle();
		return style == BOLD ? (s & Typeface.BOLD) != 0 : (s & Typeface.ITALIC) != 0;
	}

	private static CharacterStyle newSpan(int style) {
		if (style == UNDERLINE) return new UnderlineSpan();
		return new StyleSpan(style == BOLD ? Typeface.BOLD : Typeface.ITALIC);
	}

	/** True when every character in start..end has the style. */
	private static boolean hasStyle(Spanned text, int start, int end, int style) {
		for (int i = start; i < end; i++) {
			boolean found = false;
			for (Object span : text.getSpans(i, i + 1, CharacterStyle.class)) {
				if (isStyle(span, style) && text.getSpanStart(span) <= i && text.getSpanEnd(span) > i) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		return end > start;
	}

	/**
	 * Sets or clears a style over start..end. Spans of that style touching the range are merged
	 * into one when setting, and cut around the range when clearing.
	 */
	private static void setStyle(Spannable text, int start, int end, int style, boolean on) {
		if (end <= start) return;
		int newStart = start;
		int newEnd = end;
		int from = Math.max(0, start - 1);
		int to = Math.min(text.length(), end + 1);
		for (Object span : text.getSpans(from, to, CharacterStyle.class)) {
			if (!isStyle(span, style)) continue;
			int ss = text.getSpanStart(span);
			int se = text.getSpanEnd(span);
			if (se < start || ss > end) continue;
			int s = (span instanceof StyleSpan) ? ((StyleSpan) span).getStyle() : 0;
			text.removeSpan(span);
			if (s == Typeface.BOLD_ITALIC) {
				// Keep the other half of a bold-italic span over its whole length.
				text.setSpan(newSpan(style == BOLD ? ITALIC : BOLD), ss, se, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (on) {
				newStart = Math.min(newStart, ss);
				newEnd = Math.max(newEnd, se);
			} else {
				if (ss < start) text.setSpan(newSpan(style), ss, Math.min(se, start), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (se > end) text.setSpan(newSpan(style), Math.max(ss, end), se, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (on) {
			text.setSpan(newSpan(style), newStart, newEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
