/*
 * Provides an editable single-field text widget whose properties (text, hint, color, font,
 * alignment, size, input type) are kept in fields so they survive view recreation. Each
 * runInstruction case first stores the value, then applies it at once only if a view already
 * exists. onCreateView pushes every stored value into a newly built view. createView builds an
 * EditText that runs the widget's measure hook before the platform measure, and reports every text
 * edit as an event carrying the full current text. Instructions not handled here fall through to
 * the base widget.
 */
package com.evdarix.ml451.v2.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

public class TextFieldWidget extends BaseWidget {

    /**
     * Only the exact value "password" is checked; any other value, including empty, gives plain
     * text with suggestions turned off.
     */
    protected String mInputType = "";

    protected String mText = "";

    protected String mHint = "";

    protected boolean mMultiline = false;

    protected int mTextColor = Color.BLACK;

    protected String mFontName = null;

    protected boolean mScaleToFit = false;

    /**
     * Holds only the horizontal part of the alignment; vertical centering is added when the
     * gravity is applied to the view.
     */
    protected int mTextGravity = Gravity.LEFT;

    /**
     * Scaled by the global text-size factor, e.g. a factor of 1.5 gives round(16 × 1.5) = 24.
     */
    protected int mTextSize = Math.round(16f * Typefaces.textSizeFactor());

    protected boolean mEllipsize = false;

    @Override
    public View createView() {

        EditText textField = new EditText(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The widget's measure hook runs before the EditText measures itself.
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            @Override
            public String toString() {

                return viewToString(this);
            }
        };
        textField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Fires for programmatic setText calls as well as typing, so setting text by
            // instruction also emits an event.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Sends the whole current text, not just the changed range.
                emitOnTextChangeEvent(Maps.asMap(
                        "text", String.valueOf(s)
                    )
                );
            }
        });
        // A transparent background removes the EditText's default underline drawable.
        textField.setBackgroundColor(Color.TRANSPARENT);

        return textField;
    }

    @Override
    public void runInstruction(Instruction instruction) {

        switch (instruction.type) {
            case WIDGET_SET_TEXT:
                mText = Strings.asString(instruction.params[0]);
                // Both null and the literal text "null" become empty, so neither is shown in the
                // field.
                if (mText == null || mText.equals("null"))
                    mText = "";
                if (mView != null) {
                    ((EditText) mView).setText(mText);
                }
                break;
            case WIDGET_SET_COLOR:
                mTextColor = Colors.asColor(instruction.params[0]);
                if (mView != null) {
                    ((EditText) mView).setTextColor(mTextColor);
                }
                break;
            case WIDGET_SET_FONT:
                mFontName = (String) instruction.params[0];
                if (mView != null) {
                    ((EditText) mView).setTypeface(Typefaces.asTypeface(mFontName));
                }
                break;
            case WIDGET_SET_ALIGNMENT_LEFT:
                mTextGravity = Gravity.LEFT;
                if (mView != null) {
                    // Single-line fields are also centered vertically within their height;
                    // multiline fields keep only the horizontal gravity.
                    if (mMultiline)
                        ((EditText) mView).setGravity(mTextGravity);
                    else
                        ((EditText) mView).setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
                }
                break;
            case WIDGET_SET_ALIGNMENT_RIGHT:
                mTextGravity = Gravity.RIGHT;
                if (mView != null) {
                    if (mMultiline)
                        ((EditText) mView).setGravity(mTextGravity);
                    else
                        ((EditText) mView).setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
                }
                break;
            case WIDGET_SET_ALIGNMENT_CENTER:
                // CENTER already centers both ways, so it needs no multiline check.
                mTextGravity = Gravity.CENTER;
                if (mView != null) {
                    ((EditText) mView).setGravity(mTextGravity);
                }
                break;
            case WIDGET_SET_TEXT_SIZE:
                // For example, 14 with a factor of 1.25 gives 17.5, which rounds to 18.
                mTextSize = Math.round(((Number) instruction.params[0]).floatValue() * Typefaces.textSizeFactor());
                if (mView != null) {
                    ((EditText) mView).setTextSize(mTextSize);
                }
                break;
            case WIDGET_SET_HINT:
                mHint = Strings.asString(instruction.params[0]);
                if (mHint == null || mHint.equals("null"))
                    mHint = "";
                if (mView != null) {
                    ((EditText) mView).setHint(mHint);
                }
                break;
            case WIDGET_SET_INPUT_TYPE:
                mInputType = Strings.asString(instruction.params[0]);
                Log.e("451/BaseWidget", "INPUT TYPE: " + mInputType);
                if (mView != null) {
                    // The view is updated only when it exists; otherwise onCreateView applies the
                    // stored type later.
                    if (mInputType.equals("password"))
                        ((EditText) mView).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    else {
                        ((EditText) mView).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    // Setting the input type can reset the typeface, so the font is applied again afterwards.
                    if (mFontName != null)
                        ((EditText) mView).setTypeface(Typefaces.asTypeface(mFontName));
                }
                break;
            case WIDGET_HIDE_KEYBOARD:
                if (mView != null) {
                    closeKeyboardIfNeeded(mView);
                }
                break;
            default:
                super.runInstruction(instruction);
        }
    }

    @Override
    public void onCreateView() {

        EditText editText = (EditText) getView();

        // Apply the stored params to the newly created view
        editText.setTextColor(mTextColor);

        if (mFontName != null)
            editText.setTypeface(Typefaces.asTypeface(mFontName));

        // Mirrors the alignment cases in runInstruction: center is used as is, multiline keeps
        // horizontal gravity only, and single-line adds vertical centering.
        if (mTextGravity == Gravity.CENTER)
            editText.setGravity(mTextGravity);
        else if (mMultiline)
            editText.setGravity(mTextGravity);
        else
            editText.setGravity(mTextGravity | Gravity.CENTER_VERTICAL);

        editText.setTextSize(mTextSize);

        // An empty hint is skipped, so the EditText keeps its default hint.
        if (mHint != null && mHint.length() > 0) {
            editText.setHint(mHint);
        }

        // Text is set before the input type, and the font is applied again at the end, because
        // setting the input type can reset the typeface.
        editText.setText(mText);
        if (mInputType.equals("password"))
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // Setting the input type can reset the typeface, so the font is applied again afterwards.
        if (mFontName != null)
            editText.setTypeface(Typefaces.asTypeface(mFontName));
    }

    @Override
    public void onDestroyView() {}

    public void closeKeyboardIfNeeded(View view){
        // Looks up the input method service from the widget's context.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS asks the system to hide the keyboard unless it was shown with
        // SHOW_FORCED. The window token comes from the view, so the view must be attached to a
        // window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
