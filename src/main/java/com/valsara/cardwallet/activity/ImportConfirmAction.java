package com.valsara.cardwallet.activity;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import com.panaustikx.smartalert.SmartAlertDialog;

final class ImportConfirmAction extends Lambda<Boolean> implements Function1<SmartAlertDialog,Boolean> {

    final String val$path;
    final ImportActivity val$activity;
    ImportConfirmAction(String str, ImportActivity importActivity) {
        super(1);
        this.val$path = str;
        this.val$activity = importActivity;
    }

    @Override
    public final Boolean invoke(SmartAlertDialog it) {
        // The path is recorded before leaving, so reopening the same file skips the confirmation.
        ImportActivity.setConfirmedPath(this.val$path);
        ImportActivity.launchMainActivity(val$activity);
        return true;
    }
}
