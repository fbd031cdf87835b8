/*
 * Wraps an EditText as a widget that reports "focus", "blur" and "change" events with the current
 * text. The EditText and its listeners are made once on the first loadParams. Each call resets the
 * input type to the captured default and rebuilds it, along with text, color, size and hint, from
 * the params. A static field records the focused instance so code elsewhere can close its
 * keyboard. layoutSubviews repositions the field only when the size changes.
 */
package com.evdarix.ml451.core.widget.widgets.components.textfield;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

public class TextFieldWidgetView extends WidgetView
{
    /**
     * The instance that last gained focus. It is set in the focus listener and cleared only by
     * that same instance in closeKeyboardIfNeeded.
     */
    private static TextFieldWidgetView sCurrentFocusedTextField = null;

    private EditText mTextField;
    private TextWatcher mTextWatcher;
    /**
     * The size last laid out for. loadParams resets it to 0 to force the next layout to reposition
     * the field.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;
    /**
     * The input type the EditText had when created. Each load starts from it, so flags from
     * earlier params do not build up.
     */
    private int mDefaultInputType = InputType.TYPE_NULL;
    /**
     * Tracks focus so that only real changes fire events, and repeated callbacks with the same
     * state fire none.
     */
    private boolean mHasFocus = false;
    private Typeface mFont;

    public TextFieldWidgetView(InstructionsEngineEnvironment instructionsEngineEnvironment, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String widgetDataSourceName, String spreadUUID, Integer index)
    {
        super(instructionsEngineEnvironment, variablesInstructions, instruction, widgetDataSourceName, spreadUUID, index);
    }

    public static void closeKeyboardOfCurrentFocusedTextFieldIfAny()
    {
        TextFieldWidgetView widget = sCurrentFocusedTextField;

        if (widget != null)
        {
            widget.closeKeyboardIfNeeded();
        }
    }

    public EditText getTextField()
    {
        return mTextField;
    }

    public void closeKeyboardIfNeeded()
    {
        // Acts only when this instance is the one recorded as focused; otherwise the call does
        // nothing.
        TextFieldWidgetView widget = sCurrentFocusedTextField;
        EditText textField = mTextField;

        if (widget == this)
        {
            if (textField != null)
            {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // The record is cleared before focus is reset in the activity root view.
            sCurrentFocusedTextField = null;

            // All widget must not have focus

            getActivityRootView().resetFocus();
        }
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams)
    {
        super.loadParams(params, previousParams);

        mFont = Typefaces.asTypeface((String) mParams.get("font"));

        if (mTextField == null)
        {
            mTextField = new EditText(getContext());
            // The EditText copies this widget's layout params when created; layoutSubviews sets
            // its real size and position later.
            mTextField.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams()));
            mTextField.setBackgroundColor(Color.TRANSPARENT);
            mTextField.setSingleLine(true);

            mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if ((hasFocus == true) && (mHasFocus == false))
                    {
                        // Records this widget as the focused one for the static keyboard-closing
                        // helper.
                        sCurrentFocusedTextField = (TextFieldWidgetView) mSelf;
                        mHasFocus = true;

                        triggerWidgetEvent("focus", Maps.asMap(new Object[]{
                                "value", String.valueOf(mTextField.getText())})
                        );
                    } else if ((hasFocus == false) && (mHasFocus == true))
                    {
                        mHasFocus = false;

                        triggerWidgetEvent("blur", Maps.asMap(new Object[]{
                                "value", String.valueOf(mTextField.getText())})
                        );
                    }
                }
            });

            mTextWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                // Fires on every edit, including the setText from the "source" param in
                // loadParams, because the watcher is attached before that call.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // We trigger change
                    triggerWidgetEvent("change", Maps.asMap(new Object[]{
                            "value", String.valueOf(s)})
                    );
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            };
            mTextField.addTextChangedListener(mTextWatcher);

            mTextField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
                {
                    boolean handled = false;

                    // Only the Done action is handled; for any other action false is returned, so
                    // the editor keeps its default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        handled = true;

                        closeKeyboardIfNeeded();
                    }

                    return handled;
                }
            });

            // Captured after single-line mode is set, so the reset in each load keeps single-line
            // input.
            mDefaultInputType = mTextField.getInputType();

            addView(mTextField);
        }

        mTextField.setInputType(mDefaultInputType);

        // With no source param, the text already in the field is kept.
        if (params.get("source") != null)
        {
            mTextField.setText(String.valueOf(params.get("source")));
        }

        if (params.get("color") != null)
        {
            mTextField.setTextColor(Colors.asColor(params.get("color")));
        } else
        {
            mTextField.setTextColor(Color.BLACK);
        }

        final float factor = Typefaces.textSizeFactor();

        if (params.get("size") != null)
        {
            // The size is in pixels: size times density times the text size factor, e.g. size 16,
            // density 2 and factor 1 give 32 px. The default 12 would give 24 px.
            mTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, Numbers.asInt(params.get("size")) * DeviceInfo
                    .getDensity() * factor);
        } else
        {
            mTextField.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * DeviceInfo.getDensity() * factor);
        }

        if (params.get("placeholder") != null)
        {
            mTextField.setHint(String.valueOf(params.get("placeholder")));
        } else
        {
            mTextField.setHint("");
        }

        // Autocorrect is added on every load. Capitalize adds the sentence or word flag only for
        // "sentences" or "words".
        mTextField.setInputType(mTextField.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        if ("sentences".equals(params.get("capitalize")))
        {
            mTextField.setInputType(mTextField.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if ("words".equals(params.get("capitalize")))
        {
            mTextField.setInputType(mTextField.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }

        // For "url" and "email" a variation is OR'd into the current type, and "phone" ORs in the
        // phone class. "twitter" and unknown values leave the type unchanged.
        if (params.get("keyboard") != null)
        {
            if ("url".equals(params.get("keyboard")))
            {
                mTextField.setInputType(mTextField.getInputType() | InputType.TYPE_TEXT_VARIATION_URI);
            } else if ("phone".equals(params.get("keyboard")))
            {
                mTextField.setInputType(mTextField.getInputType() | InputType.TYPE_CLASS_PHONE);
            } else if ("twitter".equals(params.get("keyboard")))
            {
                // Keeps the default keyboard
            } else if ("email".equals(params.get("keyboard")))
            {
                mTextField.setInputType(mTextField.getInputType() | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if ("number".equals(params.get("keyboard")))
            {
                // Replace the text class, otherwise text | number would give the phone class
                mTextField.setInputType((mTextField.getInputType() & ~InputType.TYPE_MASK_CLASS) | InputType.TYPE_CLASS_NUMBER);
            }
        }

        // We need to hide the text

        if (Booleans.asBoolean(params.get("password")) == true)
        {
            // The password variation replaces any variation set above, e.g. an email variation is
            // masked out.
            mTextField.setInputType((mTextField.getInputType() & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Reset so layoutSubviews repositions even at the same size, since the padding may have
        // changed.
        mLastWidth = 0;
        mLastHeight = 0;
        requestLayout();
    }

    @Override
    public void layoutSubviews(int width, int height)
    {
        super.layoutSubviews(width, height);

        if (mParams != null)
        {
            if (mTextField != null)
            {
                // Skipped when the size is unchanged or either dimension is zero.
                if (((mLastWidth != width) || (mLastHeight != height)) && (width > 0) && (height > 0))
                {
                    mLastWidth = width;
                    mLastHeight = height;

                    Rect containingRect = new Rect(0, 0, width, height);
                    Rect layoutRect = Margins
                            .sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), containingRect);

                    mTextField.setX(layoutRect.left);
                    mTextField.setY(layoutRect.top);
                    mTextField.getLayoutParams().width = Math.max(1, layoutRect.width());
                    mTextField.getLayoutParams().height = Math.max(1, layoutRect.height());
                }
            }
        }
    }

    @Override
    public boolean release()
    {
        boolean success = super.release();

        if (mTextField != null)
        {
            // The listeners are removed first, and the keyboard is closed while mTextField is
            // still set, because closeKeyboardIfNeeded reads it for the window token.
            mTextField.setOnEditorActionListener(null);
            mTextField.removeTextChangedListener(mTextWatcher);
            mTextField.setOnFocusChangeListener(null);

            closeKeyboardIfNeeded();

            mTextField = null;
        }

        return success;
    }
}
