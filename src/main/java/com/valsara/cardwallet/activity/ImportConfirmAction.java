package com.valsara.cardwallet.activity;

import c6.l_2;

import d6.j_2;

import p5.AlertDialogBuilder;

final class ImportConfirmAction extends j_2<Boolean> implements l_2<AlertDialogBuilder,Boolean> {

    final String val$path;
    final ImportActivity val$activity;
    ImportConfirmAction(String str, ImportActivity importActivity) {
        super(1);
        this.val$path = str;
        this.val$activity = importActivity;
    }

    @Override
    public final Boolean i(AlertDialogBuilder it) {
        // The path is recorded before leaving, so reopening the same file skips the confirmation.
        ImportActivity.setConfirmedPath(this.val$path);
        ImportActivity.launchMainActivity(val$activity);
        return true;
    }
}
