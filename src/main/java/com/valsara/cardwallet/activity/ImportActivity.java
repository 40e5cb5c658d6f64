/*
 * Receives an incoming file URI, asks the user to confirm importing it, and then hands control to
 * MainActivity. onResume moves the URI from the launching intent into pendingUri and clears it
 * from the intent. The confirm button (ImportConfirmAction) records the file name and forwards the
 * URI, while the cancel button drops the URI first. openMainActivity is the single exit and
 * attaches whatever pendingUri holds at that moment, and without a URI the activity forwards at
 * once.
 */
package com.valsara.cardwallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valsara.cardwallet.R;
import com.panaustikx.smartalert.AlertType;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.panaustikx.smartalert.SmartAlertDialog;

import impexp.FileNames;

public final class ImportActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final Companion companion = new Companion(null);

    private Uri pendingUri;

    /**
     * Static, so it outlives this activity instance: once a name is confirmed, a later URI
     * yielding the same name from FileNames skips the dialog.
     */
    private static String confirmedPath;

    public static final void setConfirmedPath(String path) {
        ImportActivity.confirmedPath = path;
    }

    public static final void setPendingUri(ImportActivity activity, Uri uri) {
        activity.pendingUri = uri;
    }

    public static final void launchMainActivity(ImportActivity activity) {
        activity.openMainActivity();
    }

    private final void showConfirmDialog(final String path) {
        final class ImportCancelAction extends Lambda<Boolean> implements Function1<SmartAlertDialog, Boolean> {
            ImportCancelAction() {
                super(1);
            }

            @Override
            public final Boolean invoke(SmartAlertDialog it) {
                // Clearing the URI before forwarding makes MainActivity open without data, so it
                // imports nothing.
                ImportActivity.setPendingUri(ImportActivity.this, null);
                ImportActivity.launchMainActivity(ImportActivity.this);
                return Boolean.TRUE;
            }
        }

        new SmartAlertDialog(this, AlertType.Warning, false, false, true)
                        .setTitle(R.string.ImportFileTitle)

                        .setMessage(
                                String.format(
                                        getString(R.string.ImportFileMsg),
                                        path
                        ))

                        .setPositiveButton(R.string.ImportFilePositive, new ImportConfirmAction(path, this))
                        .setNegativeButton(R.string.ImportFileNegative, new ImportCancelAction())
                        .show();
    }

    private final void openMainActivity() {
        var intent = new Intent(this, MainActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // Null after a cancel, so the intent then carries no data.
        if(pendingUri != null)
            intent.setData(pendingUri);

        startActivity(intent);
        finishAfterTransition();
    }

    @Override
    protected void onResume() {

        super.onResume();

        var handled = false;
        var thisIntent = getIntent();

        if(thisIntent != null) {

            // Captured here before the intent's data is cleared below, so the URI survives for
            // openMainActivity.
            pendingUri = thisIntent.getData();

            if (pendingUri != null) {
                handled = true;

                //Clear the URI from the intent.
                thisIntent.setData(null);
                setIntent(thisIntent);
                setResult(Activity.RESULT_OK, thisIntent);
                var path = FileNames.INSTANCE.fileName(pendingUri);

                // Example: with nothing confirmed yet, a non-null name differs and shows the
                // dialog, while the name just confirmed matches and forwards directly.
                if (!Intrinsics.areEqual(path, confirmedPath))
                    showConfirmDialog(path);
                else
                    openMainActivity();
            }

        }

        if(!handled)
            openMainActivity();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
