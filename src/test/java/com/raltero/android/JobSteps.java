/*
 * Shared user steps for the Robolectric tests: bounded polling for background results, reading the
 * latest toast, confirming the latest dialog and building list rows. The class keeps no state
 * between calls.
 */
package com.raltero.android;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.raltero.android.stub.device.Device;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the GRIB, polar, tide, chart search, GPX and weather tests do as the user, with bounded waits. */
final class JobSteps {
    private JobSteps() {
    }

    /** Lets the app's background work run until the condition holds; fails after the time given. */
    static void waitFor(String what, long millis, BooleanSupplier condition) {
        // Uses wall-clock time. The condition is checked before the deadline, so it gets one last
        // check after the final settle. A condition that is already true returns at once, even
        // with zero millis.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Device.settle(50);
        }
    }

    static String toast() {
        // Null when no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses the positive button of the dialog shown last. */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle(0) lets the work started by the click run before the caller checks its result.
        Device.settle(0);
    }

    /** The row view the list shows at a position (the adapter's own view and listeners). */
    static View row(ListAdapter adapter, ViewGroup parent, int position) {
        // A null convertView makes the adapter build a fresh row that is not attached to the list.
        // Clicks on it still reach the adapter's own listeners.
        return adapter.getView(position, null, parent);
    }
}
