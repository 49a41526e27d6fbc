/*
 * Shadows Activity.removeDialog in Robolectric runs, so that a removed managed dialog is also
 * dismissed.
 */
package com.soltenix.mobilemonitor.host;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity.removeDialog as a device does it: Robolectric's version forgets the managed dialog
 * without dismissing it, so a progress dialog the app removed would stay on screen.
 */
@Implements(Activity.class)
public class DialogRemovingActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // Looked up before super runs, because super drops the dialog from the managed set.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
