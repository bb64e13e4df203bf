/*
 * Base for fragments that receive search text through applySearch, each with an injected keyboard
 * helper.
 */
package com.sytanix.fragment;

import com.sytanix.nativeui.Keyboard;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;

public abstract class AbstractSearchFragment extends RoboFragment {
    @Inject
    Keyboard keyboard;

    public abstract void applySearch(final String input);
}
