/*
 * Gives subclass activities a main-thread coroutine scope that is cancelled when the activity is
 * destroyed, and makes the toolbar home button act like the back button.
 */
package com.valsara.cardwallet.activity;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public abstract class BaseActivity extends AppCompatActivity {
    private final CoroutineScope scope = CoroutineScopeKt.MainScope();

    protected final CoroutineScope getScope() {
        return this.scope;
    }

    @Override
    protected void onDestroy() {
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation reuses the back handling, and returning true marks the item as consumed.
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
