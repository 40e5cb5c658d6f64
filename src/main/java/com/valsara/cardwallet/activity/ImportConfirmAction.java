/*
 * Positive-button handler for the import dialog: it stores the confirmed file name in
 * ImportActivity's static confirmedPath, then forwards to MainActivity with the pending URI. Its
 * true result is handed back to SmartAlertDialog.
 */
package com.valsara.cardwallet.activity;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import com.panaustikx.smartalert.SmartAlertDialog;

final class ImportConfirmAction extends Lambda<Boolean> implements Function1<SmartAlertDialog,Boolean> {

    final String path;
    final ImportActivity activity;
    ImportConfirmAction(String path, ImportActivity activity) {
        super(1);
        this.path = path;
        this.activity = activity;
    }

    @Override
    public final Boolean invoke(SmartAlertDialog it) {
        ImportActivity.setConfirmedPath(this.path);
        ImportActivity.launchMainActivity(activity);
        return true;
    }
}
