/*
 * A checkbox preference that lets its title wrap onto several lines instead of being cut to one.
 */
package com.RaldaRa.AhmedAlMaslawi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {

        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {

        super(context, attributeSet, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {

        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Final, so subclasses cannot undo the multi-line title.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The lookup uses the platform title id. A layout without that view is bound as usual,
        // with nothing changed.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
