/*
 * Edit text that holds a SuggestionAdapter set by its owner and hands it back on request; it never
 * reads the adapter itself. The three constructors only pass through to AppCompatEditText, so the
 * view can be built from code or inflated from layout XML.
 */
package com.sytanix.view.editor;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.sytanix.adapter.SuggestionAdapter;

public class SuggestionEditor extends AppCompatEditText {

    private SuggestionAdapter adapter;

    public SuggestionEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SuggestionEditor(Context context) {
        super(context);
    }

    public SuggestionEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    public SuggestionAdapter getAdapter() {
        return adapter;
    }

    /**
     * Implementers return a string built from the Resources they are given.
     */
    public interface SuggestionEditorInterface {

        String getDialogString(Resources resources);

    }

}
