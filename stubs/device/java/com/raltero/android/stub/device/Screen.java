/*
 * Stand-in for the device's screen (not the app's code): what a user sees of the app under
 * Robolectric, as text (the on-screen views of the activity with its drawer, the dialogs shown,
 * the toasts shown since the last look) and as a PNG (the activity's window and the dialog windows
 * drawn into a Bitmap; it needs Robolectric's native graphics, @GraphicsMode(NATIVE)). Robolectric
 * has no OpenGL, so the chart's GL layers draw nothing.
 */
package com.raltero.android.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Screen {
    private static int toastsSeen;
    private static Object toastsOf;

    private Screen() {
    }

    /** The dialogs on the screen, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !shown.contains(d)) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** The view with this id on the top-most dialog that has one, else on the activity. */
    public static View find(Activity activity, int id) {
        List<Dialog> shown = dialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return activity.findViewById(id);
    }

    /** The texts a user sees: the activity (with an open drawer), each dialog, the new toasts. */
    public static String text(Activity activity) {
        StringBuilder b = new StringBuilder();
        b.append("  ").append(activity.getClass().getSimpleName()).append(":\n");
        texts(activity.getWindow().getDecorView(), b);
        for (Dialog d : dialogs()) {
            b.append("  dialog:\n");
            texts(d.getWindow().getDecorView(), b);
        }
        if (toastsOf != RuntimeEnvironment.getApplication()) {
            toastsOf = RuntimeEnvironment.getApplication();
            toastsSeen = 0;
        }
        // Each toast is listed once, on the first call after it was shown, whatever its duration;
        // on a device it stays on screen for that duration.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            b.append("  toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text")).append('\n');
        }
        toastsSeen = toasts.size();
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        // A view covered by a sibling view or by a dialog still passes this test, so its text is
        // listed though a user would not see it.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v.getParent() instanceof DrawerLayout
                && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
            b.append("  drawer:\n");
        }
        String line = null;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            line = "[" + (e.length() > 0 ? e.getText() : "___ " + e.getHint()) + "]";
        } else if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            line = (c.isChecked() ? "[x] " : "[ ] ") + c.getText();
        } else if (v instanceof Button) {
            line = "[" + ((Button) v).getText() + (v.isEnabled() ? "" : " (disabled)") + "]";
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            line = ((TextView) v).getText().toString();
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            line = "progress " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
        } else if (v instanceof LinearLayout && row((LinearLayout) v).length() > 0) {
            b.append("    ").append(row((LinearLayout) v).trim()).append('\n');
            return;
        }
        if (line != null) {
            line = line.replaceAll("\\s+", " ").trim();
            b.append("    ").append(line.length() > 110 ? line.substring(0, 107) + "..." : line).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    /** A horizontal row of labels and image buttons ("[description]") on one line; empty for other rows. */
    private static String row(LinearLayout group) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; group.getOrientation() == LinearLayout.HORIZONTAL && i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!child.isShown()) {
                continue;
            } else if (child instanceof ImageButton && child.getContentDescription() != null) {
                row.append(" [").append(child.getContentDescription()).append(']');
            } else if (child.getClass() == TextView.class) {
                row.append(' ').append(((TextView) child).getText());
            } else {
                return "";
            }
        }
        return row.toString();
    }

    /** Draws the activity's window and, dimmed behind them, the dialog windows into a PNG file. */
    public static void png(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap holds only the app's windows, with no status or navigation bar.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : dialogs()) {
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor((int) (lp.dimAmount * 255) << 24);
            }
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // Each dialog is centred, whatever the gravity, x and y in its window attributes, by
            // which Android places it.
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
