/*
 * Checks that CustomCheckboxPreference lets a long title wrap when it is bound to a row. The
 * helper builds a row with one single-line TextView under a chosen id, binds the preference to
 * that row, and the tests check whether the view is still single-line.
 */
package com.melbebex.djakusukadia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Binds the preference to a row holding one single-line text view with the given id. */
    private TextView bindRowWithTextView(int id) {
        LinearLayout row = new LinearLayout(context);
        TextView textView = new TextView(context);
        textView.setId(id);
        textView.setSingleLine(true);
        row.addView(textView);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A preference title long enough to need a second line on a phone");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        return textView;
    }

    @Test
    public void longTitleWraps() {
        // The view under android.R.id.title is the one the binding makes multi-line.
        assertFalse(bindRowWithTextView(android.R.id.title).isSingleLine());
    }

    @Test
    public void layoutWithoutTitleKeepsTheDefault() {
        // A view under any other id, here the summary's, is left single-line.
        assertTrue(bindRowWithTextView(android.R.id.summary).isSingleLine());
    }
}
