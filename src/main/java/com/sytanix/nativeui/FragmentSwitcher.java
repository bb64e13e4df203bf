/*
 * Shows one fragment and hides another in a single transaction on the activity's support
 * FragmentManager. It picks slide animations when a ReceiptHistoryFragment is involved.
 */
package com.sytanix.nativeui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.sytanix.R;
import com.sytanix.fragment.ReceiptHistoryFragment;

public final class FragmentSwitcher {

    public static void showFragment(AppCompatActivity activity, Fragment fragmentShow, Fragment... fragmentsToHide) {

        FragmentTransaction mTransaction = activity.getSupportFragmentManager().beginTransaction();

        // setCustomAnimations applies to the operations added after it, so it is called before the
        // show and before the hide.
        setTransitionAnimations(fragmentShow, mTransaction);

        mTransaction.show(fragmentShow);

        // only the first fragment passed is hidden
        for (int i = 0; i <= 0; i++) {
            Fragment fragment = fragmentsToHide[0];
            if (fragment != null) {
                setTransitionAnimations(fragment, mTransaction);
                mTransaction.hide(fragment);
            }
        }

        mTransaction.commitAllowingStateLoss();

    }

    /**
     * Only a ReceiptHistoryFragment changes the animations. A hidden one is about to be shown and
     * enters with slide_up; a visible one is about to be hidden and exits with slide_down. Other
     * fragments keep whatever animations were set last.
     */
    private static void setTransitionAnimations(Fragment fragment, FragmentTransaction transaction) {

        int downIn = R.anim.stay;
        int downOut = R.anim.stay;

        if (fragment instanceof ReceiptHistoryFragment) {

            downIn = fragment.isHidden() ? R.anim.slide_up : R.anim.stay;
            downOut = !fragment.isHidden() ? R.anim.slide_down : R.anim.stay;

            transaction.setCustomAnimations(downIn, downOut);

        }

    }
}
