/*
 * Horizontal layout that builds an EditText and a 24dp clear icon in code, with the field taking
 * the remaining width. Layout attributes are copied onto the inner field before it is added.
 * updateRightIcon recomputes the icon's visibility after every text, focus, enabled or mode
 * change. A click on the icon empties the text, and the text watcher then hides the icon. Most
 * public methods forward to the inner field, and getEditText exposes it directly.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.common.util.DensityUtils;

/**
 * An EditText with a clear icon on its right. Reads android:hint, inputType, maxLength, textSize,
 * textColor, textColorHint and imeOptions from the layout; it is single-line.
 */
public class ClearEdit extends LinearLayout {

    /**
     * The mode is stored and set as a plain int, so any value other than 1 or 2 behaves like NONE
     * in updateRightIcon.
     */
    public enum RightIconMode {
        NONE(0), // 不显示
        CLEAR(1), // 获得焦点且有内容时显示清除
        ALL(2); // 有内容时即显示清除

        public final int value;

        RightIconMode(int value) {
            this.value = value;
        }
    }

    private EditText editText;
    private ImageView clearView;
    /**
     * CLEAR by default, so the icon shows only while the field is focused and has text.
     */
    private int rightIconMode = RightIconMode.CLEAR.value;

    public ClearEdit(Context context) {
        this(context, null);
    }

    public ClearEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = new EditText(context);
        // With no background and no inner padding, the field sits flush with the icon.
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setSingleLine(true);
        // Runs before the field is added. An inputType from the layout replaces the field's whole
        // input type, including what setSingleLine set.
        applyAttrs(context, attrs);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        clearView = new ImageView(context);
        clearView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        int size = DensityUtils.dip2px(24);
        addView(clearView, new LayoutParams(size, size));
        clearView.setOnClickListener(v -> editText.setText(""));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRightIcon();
            }
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> updateRightIcon());
        // Sets the starting visibility, which is GONE because the new field is empty and
        // unfocused.
        updateRightIcon();
    }

    private void applyAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // Each attribute is read through its own one-entry array, so index 0 always means that
        // attribute. Each TypedArray is recycled before the next one is obtained.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        editText.setHint(a.getText(0));
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.inputType});
        if (a.hasValue(0)) {
            editText.setInputType(a.getInt(0, editText.getInputType()));
        }
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLength});
        if (a.hasValue(0)) {
            // The LengthFilter replaces any filters already on the field, so maxLength is the only
            // filter.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(a.getInt(0, Integer.MAX_VALUE))});
        }
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        if (a.hasValue(0)) {
            // getDimensionPixelSize has already turned sp or dp into pixels, hence the PX unit;
            // e.g. 14sp at a font scale of 2 arrives as 28 and is applied as 28px.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
        }
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        if (a.hasValue(0)) {
            editText.setTextColor(a.getColorStateList(0));
        }
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColorHint});
        if (a.hasValue(0)) {
            editText.setHintTextColor(a.getColorStateList(0));
        }
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.imeOptions});
        if (a.hasValue(0)) {
            editText.setImeOptions(a.getInt(0, 0));
        }
        a.recycle();
    }

    private void updateRightIcon() {
        // A disabled widget counts as empty, so the icon is hidden while disabled. Example: in
        // mode CLEAR with text "ab", enabled and unfocused, show is false; focusing makes it true;
        // in mode ALL it is true in both cases.
        boolean hasText = editText.length() > 0 && isEnabled();
        boolean show = rightIconMode == RightIconMode.ALL.value ? hasText
                : rightIconMode == RightIconMode.CLEAR.value && hasText && editText.hasFocus();
        clearView.setVisibility(show ? VISIBLE : GONE);
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        // Returns a String copy; getSpannableText returns the live Editable, so later edits show
        // through it.
        return editText.getText().toString();
    }

    public Editable getSpannableText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public void setRightIconMode(int mode) {
        rightIconMode = mode;
        updateRightIcon();
    }

    public void setEtFocusable(boolean focusable) {
        // Both flags are set, so with false the field takes focus neither from the keyboard nor
        // from touch.
        editText.setFocusable(focusable);
        editText.setFocusableInTouchMode(focusable);
    }

    public void requestEtFocus() {
        editText.requestFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // editText is assigned only after super returns, so this check covers a call that arrives
        // earlier.
        if (editText != null) {
            editText.setEnabled(enabled);
            updateRightIcon();
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // The inner field is the view that takes input, so the focus setting is passed on to it as
        // well.
        if (editText != null) {
            editText.setFocusable(focusable);
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        if (editText != null) {
            editText.setFocusableInTouchMode(focusableInTouchMode);
        }
    }
}
