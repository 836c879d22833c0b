package cz.calnora.eet.uctenkovka;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows xml/settings.xml. The custom preferences are android.preference ones, hence the framework
 * PreferenceActivity.
 */
public class ActivitySettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
