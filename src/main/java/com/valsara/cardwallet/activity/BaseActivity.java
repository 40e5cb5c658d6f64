package com.valsara.cardwallet.activity;

import android.view.MenuItem;

import l6.j0_2;
import l6.k0_2;

public abstract class BaseActivity extends d.d_2 {
    private final j0_2 scope = k0_2.b();

    protected final j0_2 getScope() {
        return this.scope;
    }

    @Override
    protected void onDestroy() {
        k0_2.d(this.scope, null, 1, null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button behaves like Back, and the event is consumed.
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
