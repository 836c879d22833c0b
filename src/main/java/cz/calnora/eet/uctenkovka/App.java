package cz.calnora.eet.uctenkovka;

import android.content.Context;
import android.preference.PreferenceManager;

public final class App {

    /**
     * The labels that precede the total on a receipt, one per line; the default equals the one in
     * xml/settings.xml.
     */
    public static String getPriceMasks(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("priceMasks", "CELKEM\nK ÚHRADĚ");
    }
}
