/*
 * Checkbox preference whose four constructors pass straight to the support-library base; it
 * differs only in binding, where the title TextView is made multi-line after the base has bound
 * the row. Use it in place of CheckBoxPreference where a long title must not be cut to a single
 * line.
 */
package com.jalnenia.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference (Context context) {
        super(context);
    }

    public CustomCheckboxPreference (Context context, AttributeSet attrs){
        super (context, attrs);
    }

    public CustomCheckboxPreference (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference (Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    // Lets the title wrap over several lines
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // findViewById can return null when the bound layout has no view with the framework title
        // ID, so the check skips such layouts instead of failing.
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
