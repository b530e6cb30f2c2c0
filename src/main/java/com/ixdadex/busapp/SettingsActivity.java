/*
 * Lets the user pick a display language and a font option, then saves both through LocaleManager
 * when Save is tapped. onCreate loads the saved locale into selectedLocale. The language picker
 * dialog replaces that value in memory through a LanguageSelectionListener callback, and nothing
 * is written until the save button runs. The font checkbox is visible only while the selected
 * locale passes isZawgyiLocale, and this is checked again after every pick.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdadex.busapp.locale.LocaleManager;
import com.ixdadex.busapp.shwemyanmar.R;

import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    /**
     * Locale chosen on this screen, starting from the saved one. Only the save button writes it to
     * storage, and that button does nothing while it is null.
     */
    private Locale selectedLocale = null;

    /**
     * Callback through which showLanguagePicker hands the tapped option back to its caller.
     */
    interface LanguageSelectionListener {
        void onLanguageSelected(LocaleManager.LanguageOption option);
    }

    /**
     * Builds a list dialog whose rows follow the order of LocaleManager.getLanguageOptions(), so a
     * tapped row index maps straight back to its option. Cancel closes the dialog without calling
     * the listener.
     */
    private void showLanguagePicker(final LanguageSelectionListener listener) {
        final List<LocaleManager.LanguageOption> options = LocaleManager.getLanguageOptions();
        // Names are copied in list order, so index i here equals the index which in the click
        // handler below.
        String[] languageNames = new String[options.size()];
        int i = 0;
        for (LocaleManager.LanguageOption option : options) {
            languageNames[i] = option.getName();
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Language");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.select_dialog_item, android.R.id.text1, languageNames);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row position, and it is a valid index into options because
                // the adapter was built from the same list in the same order.
                LocaleManager.LanguageOption option = options.get(which);
                listener.onLanguageSelected(option);
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Returns true only when the locale's country code is exactly "ZA". A locale with an empty
     * country gives false, and the locale itself must be non-null.
     */
    private static boolean isZawgyiLocale(Locale locale) {
        if (locale.getCountry() != null && locale.getCountry().equals("ZA")) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        final TextView localeTextView = findViewById(R.id.localeTextView);
        final AppCompatCheckBox systemFontCheckBox = findViewById(R.id.userSystemFontCheckBox);
        Button saveSettingsButton = (Button) findViewById(R.id.saveSettingsButton);

        selectedLocale = LocaleManager.getSavedLocale(this);

        // Hidden first and shown only for a matching locale, so the checkbox starts hidden for
        // every other language. Its checked state is still loaded, so switching languages back and
        // forth keeps the saved value.
        systemFontCheckBox.setVisibility(View.GONE);
        systemFontCheckBox.setChecked(LocaleManager.isUseSystemZawgyiFont(this));
        if (isZawgyiLocale(selectedLocale)) {
            systemFontCheckBox.setVisibility(View.VISIBLE);
        }

        // Shows the display name of the language option that matches the saved locale.
        localeTextView.setText(LocaleManager.getLanguageOption(selectedLocale).getName());
        localeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguagePicker(new LanguageSelectionListener() {
                    @Override
                    public void onLanguageSelected(LocaleManager.LanguageOption option) {
                        // Changes only the in-memory choice. Storage is not touched until Save.
                        selectedLocale = option.getLocale();
                        localeTextView.setText(option.getName());
                        if (isZawgyiLocale(selectedLocale)) {
                            systemFontCheckBox.setVisibility(View.VISIBLE);
                        } else {
                            systemFontCheckBox.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        saveSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locale and the font flag are saved together, even when the checkbox is
                // hidden, and then the activity closes.
                if (selectedLocale != null) {
                    LocaleManager.saveLocale(SettingsActivity.this, selectedLocale);
                    LocaleManager.setUseSystemZawgyiFont(SettingsActivity.this, systemFontCheckBox.isChecked());
                    Toast.makeText(SettingsActivity.this, "Language is changed", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action. Every other item, including Up, goes
            // to the base class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
