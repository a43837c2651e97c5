/*
 * Stand-in for what Android's Activity does and Robolectric's ShadowActivity leaves out: a
 * managed dialog shown with arguments, showDialog(id, args), is made by onCreateDialog(id, args)
 * and prepared by onPrepareDialog(id, dialog, args). Robolectric asks onCreateDialog(id) alone,
 * so a screen whose dialogs depend on their arguments (the newer SettingsActivity) shows none.
 */
package com.cytetia.android.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Activity.class)
public class ShadowDialogArgsActivity extends ShadowActivity {
    @RealObject
    private Activity activity;
    /** The dialogs shown with arguments, by id, until removed. */
    private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        if (args == null) {
            return super.showDialog(id, args);
        }
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        final Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            super.dismissDialog(id);
        } else {
            dialog.dismiss();
        }
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        final Dialog dialog = dialogs.remove(id);
        if (dialog == null) {
            super.removeDialog(id);
        } else {
            dialog.dismiss();
        }
    }
}
