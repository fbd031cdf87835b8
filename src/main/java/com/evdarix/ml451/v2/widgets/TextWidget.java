/*
 * Buffers text, color, font, size, alignment and line settings in fields so that they can be set
 * before or after the TextView exists. Each setting case in runInstruction stores the field and,
 * if mView is already built, pushes the change to it at once; onCreateView then replays every
 * field onto a freshly created view. createView picks one of three TextView subclasses from
 * mEllipsize, mMultiline and mScaleToFit, so those flags only choose the view class if they are
 * set before creation. Each subclass calls onWidgetMeasureInternal with the same specs before the
 * normal TextView measure.
 */
package com.evdarix.ml451.v2.widgets;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.lib.text.AutoResizeTextView;
import com.evdarix.ml451.v2.lib.text.EllipsizingTextView;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

public class TextWidget extends BaseWidget {

    protected String mText = "";
    protected boolean mMultiline = false;
    protected int mTextColor = Color.BLACK;
    protected String mFontName = null;
    protected boolean mScaleToFit = false;
    protected int mTextGravity = Gravity.CENTER;
    /**
     * The base size of 16 is multiplied by the shared text-size factor and rounded, so a factor of
     * 1.25 gives 20.
     */
    protected int mTextSize = Math.round(16.0f * Typefaces.textSizeFactor());
    protected boolean mEllipsize = false;

    @Override
    public View createView() {
        TextView view;
        // The ellipsizing subclass is used only when both flags are set, and it then wins over
        // scale-to-fit; a single-line ellipsized widget gets a plain or auto-resizing view with
        // end truncation applied later in onCreateView.
        if (mEllipsize && mMultiline) {
            view = new EllipsizingTextView(getContext()) {
                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The widget-level measure hook runs before the superclass measure, with the
                    // same width and height specs.
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                @Override
                public String toString() {
                    return viewToString(this);
                }
            };
        } else {
            if (mScaleToFit) {
                TextView textView = new AutoResizeTextView(getContext()){
                    @Override
                    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }

                    @Override
                    public String toString() {
                        return viewToString(this);
                    }
                };

                view = textView;
            } else {

                view = new TextView(getContext()) {
                    @Override
                    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }

                    @Override
                    public String toString() {
                        return viewToString(this);
                    }
                };
            }
        }

        // A color value of 0 is fully transparent, so whatever lies behind the widget shows
        // through.
        view.setBackgroundColor(0);
        return view;
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_TEXT:
                mText = Strings.asString(instruction.params[0]);
                // A null parameter and the literal string "null" both become empty text, so the
                // view never displays the word null.
                if ((mText == null) || mText.equals("null")) {
                    mText = "";
                }
                if (mView != null)
                   ((TextView) mView).setText(mText);
                break;
            case WIDGET_SET_MULTILINE:
                // The parameter must be a Boolean, because the cast and unboxing fail on any other
                // type or on null.
                mMultiline = (Boolean) instruction.params[0];
                if (mView != null) {
                    // 9999 lines acts as no practical line limit for multiline text.
                    if (mMultiline) {
                        ((TextView) mView).setSingleLine(false);
                        ((TextView) mView).setMaxLines(9999);
                    } else {
                        ((TextView) mView).setSingleLine(true);
                    }
                }
                break;
            case WIDGET_SCALE_TO_FIT:
                // Only the flag changes, so an existing view keeps its class and this matters only
                // if it arrives before createView.
                mScaleToFit = true;
                break;
            case WIDGET_SET_COLOR:
                mTextColor = Colors.asColor(instruction.params[0]);
                if (mView != null)
                    ((TextView)mView).setTextColor(mTextColor);
                break;
            case WIDGET_SET_FONT:
                mFontName = (String) instruction.params[0];
                if (mView != null)
                    ((TextView) mView).setTypeface(Typefaces.asTypeface(mFontName));
                break;
            case WIDGET_SET_ALIGNMENT_LEFT:
                // Single-line text also gets vertical centering, while multiline text keeps only
                // the horizontal gravity.
                mTextGravity = Gravity.LEFT;
                if (mView != null) {
                    if (mMultiline) {
                        ((TextView) mView).setGravity(mTextGravity);
                    } else {
                        ((TextView) mView).setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
                    }
                }
                break;
            case WIDGET_SET_ALIGNMENT_RIGHT:
                mTextGravity = Gravity.RIGHT;
                if (mView != null) {
                    if (mMultiline) {
                        ((TextView) mView).setGravity(mTextGravity);
                    } else {
                        ((TextView) mView).setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
                    }
                }
                break;
            case WIDGET_SET_ALIGNMENT_CENTER:
                // Gravity.CENTER already covers both axes, so no multiline check is needed here.
                mTextGravity = Gravity.CENTER;
                if (mView != null) {
                    ((TextView) mView).setGravity(mTextGravity);
                }
                break;
            case WIDGET_SET_TEXT_SIZE:
                // The requested size is scaled by the same factor as the default, so 12 with a
                // factor of 1.5 becomes 18.
                mTextSize = Math.round(((Number) instruction.params[0]).floatValue() * Typefaces.textSizeFactor());
                if (mView != null)
                    ((TextView) mView).setTextSize(mTextSize);
                break;
            case WIDGET_ELLIPSIZE:
                // Like scale-to-fit, this flag is read only by createView and onCreateView and
                // does not change a view that already exists.
                mEllipsize = true;
                break;
            default:
                // Any instruction type not listed here is handled by BaseWidget.
                super.runInstruction(instruction);
                break;
        }
    }

    @Override
    public void onCreateView() {
        TextView view = (TextView) getView();
        // Horizontal scrolling is turned off so that text wraps or truncates within the view
        // width.
        view.setHorizontallyScrolling(false);
        if (mEllipsize) {
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (mMultiline) {
            view.setSingleLine(false);
            view.setMaxLines(9999);
        } else {
            view.setSingleLine(true);
            // Single-line mode is paired with one max line so that both settings agree.
            view.setMaxLines(1);
        }
        view.setTextColor(mTextColor);
        if (mFontName != null) {
            view.setTypeface(Typefaces.asTypeface(mFontName));
        }
        // Single-line text is centered vertically unless fully centered already
        if (mTextGravity == Gravity.CENTER) {
            view.setGravity(mTextGravity);
        } else {
            if (mMultiline) {
                view.setGravity(mTextGravity);
            } else {
                view.setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
            }
        }
        // mTextSize is already scaled, so it is applied without scaling again.
        view.setTextSize(mTextSize);
        view.setText(mText);
    }

    /**
     * The view holds no extra resources here, so there is nothing to release.
     */
    @Override
    public void onDestroyView() {

    }
}
