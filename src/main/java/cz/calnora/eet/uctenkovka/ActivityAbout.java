/*
 * Builds its whole screen in code: one centred 20sp TextView with the app name and, on a second
 * line, the version name from the package manager.
 */
package cz.calnora.eet.uctenkovka;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class ActivityAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version = "";
        try {
            // If the package can't be looked up, version stays empty and the screen still shows
            // "Verze" with nothing after it.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        text.setText(getString(R.string.app_name) + "\nVerze " + version);
        setContentView(text);
    }
}
