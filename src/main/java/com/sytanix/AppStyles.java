package com.sytanix;

/**
 * Names for the styleable attribute arrays the custom views read.
 */
public final class AppStyles {

    private AppStyles() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * The attributes of SortFilterItemView, read by index: 0 = the radio text (string),
         * 1 = caret shown (boolean), 2 = additional info shown (boolean). The indices follow the
         * order of the attribute ids (attrs.xml: itemText, showCaret, showInfo, named so that
         * their order holds).
         */
        public static final int[] SortFilterItemView = R.styleable.SortFilterItemView;
    }
}
