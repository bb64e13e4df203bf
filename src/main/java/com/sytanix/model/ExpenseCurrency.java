/*
 * Holds a currency abbreviation and full name for the suggestion editor, showing the abbreviation
 * alone or both together.
 */
package com.sytanix.model;

import android.content.res.Resources;

import com.sytanix.view.editor.SuggestionEditor;

import java.io.Serializable;

public class ExpenseCurrency implements SuggestionEditor.SuggestionEditorInterface, Serializable {

    private static final long serialVersionUID = 1;

    private String abbr;

    private String fullName;

    public ExpenseCurrency() {
    }

    public ExpenseCurrency(String abbr, String fullName) {
        this.abbr = abbr;
        this.fullName = fullName;
    }

    @Override
    public String getDialogString(Resources resources) {
        // For example, abbr "EUR" and fullName "Euro" give "EUR (Euro)".
        return String.format("%s (%s)", abbr, fullName);
    }

    public String getDisplayString(Resources resources) {
        return this.abbr;
    }

    public String getDisplayFullString(Resources resources) {
        return this.fullName;
    }

    @Override
    public String toString() {
        // Returns only the abbreviation, so string conversion shows the short form.
        return abbr;
    }
}
