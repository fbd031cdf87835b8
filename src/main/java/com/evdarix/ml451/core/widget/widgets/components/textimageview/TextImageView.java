/*
 * Shows one line of text beside an image in a horizontal row inside the widget. loadParams reads
 * color, font, alignment and the source map's text and image, and starts the image load. It
 * rebuilds the row on every call but reuses the same text and image views. layoutSubviews then
 * sets text size and typeface, recomputes the text and places the row inside the padding.
 * computeText serves both methods and requests layout only when the shown text changes.
 */
package com.evdarix.ml451.core.widget.widgets.components.textimageview;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import org.apache.commons.lang.math.NumberUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class TextImageView extends WidgetView {
	private TextView mTextView;
	private Typeface mFont;
	private ImageView mImageView;
	private LinearLayout mLayoutView;

	// ---
	// INITIALIZATION
	// ---

	public TextImageView(InstructionsEngineEnvironment env,
						 RunnableInstruction variablesInstructions,
						 RunnableInstruction instruction,
						 String parentType,
						 String type,
						 Integer index) {
		super(env,
				variablesInstructions,
				instruction,
				parentType,
				type,
				index);
	}

	public void loadParams(Map<String, Object> params, Map<String, Object> prevParams) {
		super.loadParams(params, prevParams);

		// The views are created on the first load, or after release, and reused on reloads; end
		// ellipsis is set only when the text view is created.
		if (mTextView == null) {
			mTextView = new TextView(getContext());
			mTextView.setEllipsize(TextUtils.TruncateAt.END);
		}

		if (mImageView == null) {
			mImageView = new ImageView(getContext());
		}

		mTextView.setSingleLine(true);
		mTextView.setBackgroundColor(0x00);

		Object color = mParams.get("color");
		if (color != null) {
			mTextView.setTextColor(Colors.asColor(color));
		} else {
			mTextView.setTextColor(0xFF000000);
		}

		mTextView.setGravity(Gravity.CENTER);

		mFont = Typefaces.asTypeface((String) mParams.get("font"));

		// A missing or non-string align keeps the centred gravity set above, and any string other
		// than right or left also centres.
		Object align = mParams.get("align");
		if ((align != null) && (align instanceof String)) {
			if (((String) align).equals("right"))
				mTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			else if (((String) align).equals("left"))
				mTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			else
				mTextView.setGravity(Gravity.CENTER);
		}

		computeText();

		String url = null;
		// Expects params to hold a source map. An image entry starting with http, https or file is
		// used as given; any other is taken relative to the data source directory, so img/a.png
		// becomes dir/img/a.png.
		String path = (String) ((Map<String, Object>) mParams.get("source")).get("image");
		if (path instanceof String) {
			if (!(path.startsWith("http://")
					|| path.startsWith("https://")
					|| path.startsWith("file://"))) {
				path = mDataSource.getDirectoryPath() + "/" + path;
			}
			url = path;
		}

		if ((url != null) && url.startsWith("file:///android_asset/"))
			url = "assets://" + url.substring(22);

		ImageLoader.getInstance().displayImage(url, mImageView);

		// A reload takes the text and image out of the previous row, and that row out of the widget.
		if (mLayoutView != null) {
			mLayoutView.removeAllViews();
			removeView(mLayoutView);
		}

		mLayoutView = new LinearLayout(getContext());
		mLayoutView.setOrientation(LinearLayout.HORIZONTAL);
		mLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLayoutView.setGravity(Gravity.CENTER);

		// The views are also detached from the widget itself, since a view still held by a parent
		// cannot be added to the new row.
		removeView(mTextView);
		removeView(mImageView);

		mLayoutView.addView(mTextView);
		mLayoutView.addView(mImageView);

		removeView(mLayoutView);
		addView(mLayoutView);
	}

	// ---
	// PRIVATES
	// ---

	protected void computeText() {
		// A list in source.text is a template followed by values. Element i replaces each
		// standalone number i, and a neighbouring digit blocks the match, so ["1 of 2", 3, 10]
		// gives 3 of 10 while 12 is left untouched. Replacements run in order, so a value that
		// contains a later number gets replaced again; quoteReplacement keeps $ and backslash
		// literal.
		String textBefore = mTextView.getText().toString();

		if ((((Map<String, Object>) mParams.get("source")).get("text")) instanceof List) {
			String output = "";
			int loop = 0;

			for (Object el : (List<Object>) ((Map<String, Object>) mParams.get("source")).get("text")) {
				if (loop == 0)
					output = output + el;
				else
					output = output.replaceAll("(?<!\\d)" + String.format("%d", loop) + "(?!\\d)", Matcher.quoteReplacement(el + ""));

				++loop;
			}

			mTextView.setText(output);
		} else {
			Object text = ((Map<String, Object>) mParams.get("source")).get("text");
			// Null text, or text whose string form is null, shows as empty.
			if (text != null) {
				if (!(text instanceof String))
					text = text + "";

				if ("null".equals(text))
					mTextView.setText("");
				else
					mTextView.setText(text + "");
			} else {
				mTextView.setText("");
			}
		}

		// Requesting layout only on a change keeps the call from layoutSubviews from asking for
		// another pass when nothing changed.
		if (!mTextView.getText().toString().equals(textBefore))
			requestLayout();
	}

	// ---
	// LAYOUT / RELEASE
	// ---

	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);

		if (mParams != null) {
			// A size string other than auto is parsed as a number, and no size or auto means 200.
			// The value is scaled to pixels by density and the typeface factor, e.g. 14 at density
			// 2 and factor 1 gives 28 px.
			Object size = mParams.get("size");

			if ((size instanceof String) && !size.equals("auto"))
				size = NumberUtils.createNumber((String) size);

			// The scaled padding is taken off the widget bounds; the row sits at the padded origin
			// and is never sized below 1 px.
			Rect imageRect = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), new Rect(0, 0, width, height));
			float textFactor = Typefaces.textSizeFactor();

			if ((size == null) || ((size != null) && size.equals("auto")))
				mTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 200f * DeviceInfo.getDensity() * textFactor);
			else
				mTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ((Number) size).floatValue() * DeviceInfo.getDensity() * textFactor);

			mTextView.setTypeface(mFont);

			computeText();

			mLayoutView.setX(imageRect.left);
			mLayoutView.setY(imageRect.top);
			mLayoutView.getLayoutParams().width = Math.max(1, imageRect.width());
			mLayoutView.getLayoutParams().height = Math.max(1, imageRect.height());
		}
	}

	@Override
	public boolean release() {
		boolean result = super.release();

		if (mTextView != null) {
			removeView(mTextView);
			mTextView = null;
		}

		if (mImageView != null) {
			removeView(mImageView);
			mImageView = null;
		}

		if (mLayoutView != null) {
			removeView(mLayoutView);
			mLayoutView = null;
		}

		mFont = null;

		return result;
	}
}
