package app.ui;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class UiUtils {

    /**
     * Shows the text in a long snackbar whose background is the given drawable.
     */
    public static void showSnackbar(Activity activity, String text, int drawableRes) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundResource(drawableRes);
        snackbar.show();
    }

    public static void showSnackbar(Activity activity, int stringRes, int drawableRes) {
        showSnackbar(activity, activity.getString(stringRes), drawableRes);
    }

    /**
     * Two decimals after a dot, thousands grouped by a space: 1234.5 gives "1 234.50".
     */
    public static String formatAmount(double amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        return new DecimalFormat("#,##0.00", symbols).format(amount);
    }
}
