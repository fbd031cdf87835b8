/*
 * Renders a text label inside a widget by keeping one child TextView. loadParams applies line
 * mode, color, font and alignment to it, and layoutSubviews sets its text size and places it
 * inside the padded area. Both methods call computeText, which builds the text from "source" and
 * requests a new layout only when that text changed. When the params hold an "on" map with a
 * "measure" key, a fixed-size multiline label reports its laid-out size as a "measure" widget
 * event during layout. release detaches the TextView and drops the font, so a later loadParams
 * builds a fresh TextView.
 */
package com.evdarix.ml451.core.widget.widgets.components.label;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import org.apache.commons.lang.math.NumberUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class LabelWidgetView extends WidgetView {
	private TextView	mTextView;
	private Typeface	mFont;
	private boolean		mMultiline = false;
	private boolean		mListenOnMeasure = false;

	public LabelWidgetView(InstructionsEngineEnvironment instructionsEngineEnvironment, RunnableInstruction variablesInstructions, RunnableInstruction instructions, String forceClassName, String forcedPrefix, Integer pageNumber) {
		super(instructionsEngineEnvironment, variablesInstructions, instructions, forceClassName, forcedPrefix, pageNumber);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void loadParams(Map<String, Object> params, Map<String, Object> defaultParams) {
		super.loadParams(params, defaultParams);

		// Recomputed on every load, so params without the "measure" handler turn the event off
		// again.
		if (params.get("on") instanceof Map && ((Map<?,?>)params.get("on")).containsKey("measure")) {
			mListenOnMeasure = true;
		} else {
			mListenOnMeasure = false;
		}

		// The TextView is created once and reused across reloads. Its layout params start as a
		// copy of this view's current layout params.
		if (mTextView == null) {
			mTextView = new TextView(getContext());
			mTextView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams()));
			mTextView.setEllipsize(TextUtils.TruncateAt.END);
		}

		boolean isMultiline = false;
		Object multiline = mParams.get("multiline");
		// Only an absent value, a Number equal to zero or Boolean false gives a single line;
		// anything else is multiline, e.g. the String "0" is neither Number nor Boolean and so
		// counts as multiline.
		if (multiline != null && (!(multiline instanceof Number) || ((Number)multiline).intValue() != 0) && (!(multiline instanceof Boolean) || (boolean)multiline)) {
			mTextView.setSingleLine(false);
			// A large cap for now; with a fixed size, layoutSubviews replaces it with the number
			// of lines that fit.
			mTextView.setMaxLines(9999);
			isMultiline = true;
		} else {
			mTextView.setSingleLine(true);
		}
		mMultiline = isMultiline;
		mTextView.setBackgroundColor(Color.TRANSPARENT);

		Object o = mParams.get("color");
		if (o != null) {
			mTextView.setTextColor(Colors.asColor(o));
		} else {
			mTextView.setTextColor(Color.BLACK);
		}

		// Reset to centered first, so an absent or unknown "align" gives centered text. Multiline
		// left or right drops CENTER_VERTICAL, so the text starts at the top.
		mTextView.setGravity(Gravity.CENTER);
		// The value is cast to String, so a non-String "font" throws. The typeface is kept and
		// applied in layoutSubviews.
		mFont = Typefaces.asTypeface((String) mParams.get("font"));

		Object align = mParams.get("align");
		if (align != null && align instanceof String) {
			if (((String)align).equals("right")) {
				if (isMultiline) {
					mTextView.setGravity(Gravity.RIGHT);
				} else {
					mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				}
			} else if (((String)align).equals("left")) {
				if (isMultiline) {
					mTextView.setGravity(Gravity.LEFT);
				} else {
					mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				}
			} else {
				mTextView.setGravity(Gravity.CENTER);
			}
		}
		// Attach only once, so reloads do not add the same TextView twice.
		if (mTextView.getParent() == null) {
			addView(mTextView);
		}

		computeText();
	}

	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);

		if (mParams != null) {
			Object o = mParams.get("size");
			// Any size string other than "auto" is parsed, e.g. "12" becomes 12; an unparsable
			// string throws NumberFormatException.
			if (o instanceof String && !"auto".equals(o)) {
				o = NumberUtils.createNumber((String)o);
			}
			Rect space = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), new Rect(0, 0, width, height));

			float factor = Typefaces.textSizeFactor();
			// Auto size uses 200 × density × factor pixels and leaves the height unset, e.g.
			// density 2 and factor 1 give 400 px.
			if (o == null || (o != null && o.equals("auto"))) {
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 200*DeviceInfo.getDensity()*factor);
				mTextView.setX(space.left);
				mTextView.setY(space.top);
				mTextView.getLayoutParams().width = Math.max(1, space.width());
			} else {
				// Fixed size in pixels is size × density × factor, e.g. 14 at density 3 and factor
				// 1 gives 42 px.
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Number)o).floatValue()*DeviceInfo.getDensity()*factor);
				mTextView.setX(space.left);
				mTextView.setY(space.top);
				mTextView.getLayoutParams().width = Math.max(1, space.width());
				mTextView.getLayoutParams().height = Math.max(1, space.height());

				if (mMultiline) {
					if (mListenOnMeasure) {
						// The reported size is divided by Units.scaleFactor and rounded, e.g. a
						// 301 px height at scale 2 reports 151. It measures the text set before
						// the computeText call below.
						StaticLayout staticLayout = new StaticLayout(mTextView.getText(), mTextView.getPaint(), mTextView.getLayoutParams().width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
						triggerWidgetEvent("measure", Maps.asMap(new Object[]{
								"width", new BigDecimal(Math.round((staticLayout.getWidth() * 1.0f) / Units.scaleFactor())),
								"height", new BigDecimal(Math.round((staticLayout.getHeight() * 1.0f) / Units.scaleFactor()))
						}));
					}

					mTextView.setHeight(Math.min(mTextView.getHeight(), Math.max(1, space.height())));
					mTextView.setSingleLine(false);
					// Caps lines to what fits in the padded height, at least 1, e.g. 100 / 33
					// gives 3 lines.
					mTextView.setMaxLines(Math.max(1, space.height()/mTextView.getLineHeight()));
				} else {
					StaticLayout staticLayout = new StaticLayout(mTextView.getText(), mTextView.getPaint(), mTextView.getLayoutParams().width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
					int textHeight = staticLayout.getHeight();
					int viewHeight = space.height();
					// Centers single-line text by measuring it, e.g. space 100 tall and text 40
					// tall gives y = top + 30. Taller text gives a negative offset and moves up.
					mTextView.setY(space.top + (viewHeight-textHeight)/2);

					// The view height then shrinks to the text height, at least 1.
					mTextView.getLayoutParams().height = Math.max(1, textHeight);
				}
			}

			mTextView.setTypeface(mFont);
			computeText();
		}
	}

	protected void computeText() {
		String textBefore = mTextView.getText().toString();

		// In a List source, the first element is a template, and element i replaces each
		// standalone number i that has no digit next to it. Example: ["1 of 2", 3, 7] gives "3 of
		// 7", while "12" is not touched when 1 is replaced. Replacements run in order, so ["1 2",
		// "2", "x"] becomes "2 2" and then "x x".
		if (mParams.get("source") instanceof List) {
			String text = "";
			int i = 0; for (Object o : (List<?>)mParams.get("source")) {
				if (i == 0) {
					text = "" + o;
				} else {
					// quoteReplacement keeps any $ or \ in the value literal.
					text = text.replaceAll("(?<!\\d)" + i + "(?!\\d)", Matcher.quoteReplacement("" + o));
				}
				i++;
			}
			mTextView.setText(text);
		} else {
			Object source = mParams.get("source");
			if (source != null) {
				if (!(source instanceof String)) {
					source = String.valueOf(source);
				}
				// The string "null" is shown as empty text.
				if ("null".equals(source)) {
					mTextView.setText("");
				} else {
					mTextView.setText(String.valueOf(source));
				}
			} else {
				mTextView.setText("");
			}
		}

		// Layout is requested only on change; layoutSubviews calls computeText, so requesting it
		// every time would repeat layouts.
		if (!mTextView.getText().toString().equals(textBefore)) {
			requestLayout();
		}
	}

	@Override
	public boolean release() {
		boolean result = super.release();

		if (mTextView != null) {
			removeView(mTextView);

			mTextView = null;
		}
		mFont = null;

		return result;
	}

}
