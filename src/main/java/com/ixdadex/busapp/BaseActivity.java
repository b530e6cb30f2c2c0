package com.ixdadex.busapp;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.ixdadex.busapp.locale.LocaleManager;

/**
 * Base of every screen: shows it in the saved language and makes Up go back like Back does.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The saved locale is applied before super.onCreate, so every string the screen loads after
     * this uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(LocaleManager.getSavedLocale(this));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        super.onCreate(savedInstanceState);
    }

    /**
     * After a language is saved in SettingsActivity, the next screen to resume clears the flag and
     * recreates itself in the new language. Screens further back keep the old language until they
     * are created again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (LocaleManager.isLocaleChanged()) {
            // Cleared before recreate. Otherwise the recreated screen would find the flag still
            // set in its own onResume and recreate again without end.
            LocaleManager.clearLocaleChanged();
            recreate();
        }
    }

    /**
     * Up that a screen does not handle itself goes back through onBackPressed, so a screen that
     * asks before leaving on Back asks on Up too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks Up as handled here, so it is not passed on to super.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
