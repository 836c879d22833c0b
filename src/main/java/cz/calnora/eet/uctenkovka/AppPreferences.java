/*
 * Reads and writes every setting through the default SharedPreferences, looked up afresh on each
 * call, so nothing is cached here. Setters use apply, which updates the in-memory values at once
 * and writes to disk later, so a getter called right after a setter already sees the new value.
 * Accounts are kept as one JSON string decoded by AccountsPreference. The current account is
 * stored only as a position in that list.
 */
package cz.calnora.eet.uctenkovka;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.calnora.preference.Account;
import cz.calnora.preference.AccountsPreference;

import java.util.List;

/**
 * Static access to the app's settings in the default shared preferences. Keys of user-facing
 * settings equal the keys in xml/settings.xml, and the defaults here match the ones there.
 */
public final class AppPreferences {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Nothing older than the current keys has ever been stored, so there is nothing to move yet.
     */
    public static void migratePreferences(Context context) {
    }

    /**
     * An absent key passes "" to AccountsPreference.fromJson. The list it returns is the one
     * AccountChooserDialog indexes.
     */
    public static List<Account> getAccounts(Context context) {
        return AccountsPreference.fromJson(prefs(context).getString("accounts", ""));
    }

    /**
     * This is a position, not an id: if the stored list is reordered or shortened, it points at a
     * different account or past the end.
     */
    public static int getCurrentAccountPosition(Context context) {
        return prefs(context).getInt("currentAccount", 0);
    }

    public static void saveCurrentAccountPosition(Context context, int position) {
        prefs(context).edit().putInt("currentAccount", position).apply();
    }

    /**
     * The account at the saved position, or an account with empty fields when there is none.
     */
    public static Account getCurrentAccount(Context context) {
        List<Account> accounts = getAccounts(context);
        int position = getCurrentAccountPosition(context);
        // Covers an empty list, a negative position and one left past the end (e.g. position 2
        // with two accounts), so callers never get null or an IndexOutOfBoundsException.
        if (position < 0 || position >= accounts.size()) {
            return new Account("", "");
        }
        return accounts.get(position);
    }

    /**
     * Kept under its own key, separate from "token"; neither setter touches the other's value.
     */
    public static String getBazaructenekToken(Context context) {
        return prefs(context).getString("bazaructenekToken", "");
    }

    public static void setBazaructenekToken(Context context, String token) {
        prefs(context).edit().putString("bazaructenekToken", token).apply();
    }

    public static String getBazaructenekLabel(Context context) {
        return prefs(context).getString("bazaructenekLabel", "");
    }

    public static String getVymenkovkaEmail(Context context) {
        return prefs(context).getString("vymenkovkaEmail", "");
    }

    public static boolean isExchange(Context context) {
        return prefs(context).getBoolean("isExchange", false);
    }

    public static boolean isBazaructenek(Context context) {
        return prefs(context).getBoolean("isBazaructenek", false);
    }

    public static boolean isVymenkovka(Context context) {
        return prefs(context).getBoolean("isVymenkovka", false);
    }

    /**
     * One of three flags that default to true, with isClearAfterSend and isDialogReward. Reading
     * an unset key returns that default without storing it.
     */
    public static boolean isCheckButton(Context context) {
        return prefs(context).getBoolean("isCheckButton", true);
    }

    public static boolean isQrAutosend(Context context) {
        return prefs(context).getBoolean("isQrAutosend", false);
    }

    public static boolean isClearAfterSend(Context context) {
        return prefs(context).getBoolean("isClearAfterSend", true);
    }

    public static boolean isDialogReward(Context context) {
        return prefs(context).getBoolean("isDialogReward", true);
    }

    /**
     * The checkOnSendTo... keys carry no "is" prefix, and each has a matching setter, so code can
     * change them as well as the settings screen.
     */
    public static boolean isCheckOnSendToUctenkovka(Context context) {
        return prefs(context).getBoolean("checkOnSendToUctenkovka", false);
    }

    public static void setCheckOnSendToUctenkovka(Context context, boolean check) {
        prefs(context).edit().putBoolean("checkOnSendToUctenkovka", check).apply();
    }

    public static boolean isCheckOnSendToBazaructenek(Context context) {
        return prefs(context).getBoolean("checkOnSendToBazaructenek", false);
    }

    public static void setCheckOnSendToBazaructenek(Context context, boolean check) {
        prefs(context).edit().putBoolean("checkOnSendToBazaructenek", check).apply();
    }

    public static boolean isCheckOnSendToVymenkovka(Context context) {
        return prefs(context).getBoolean("checkOnSendToVymenkovka", false);
    }

    public static void setCheckOnSendToVymenkovka(Context context, boolean check) {
        prefs(context).edit().putBoolean("checkOnSendToVymenkovka", check).apply();
    }

    public static boolean isShareReceipt(Context context) {
        return prefs(context).getBoolean("shareReceipt", false);
    }

    public static void setShareReceipt(Context context, boolean share) {
        prefs(context).edit().putBoolean("shareReceipt", share).apply();
    }

    public static boolean isLight(Context context) {
        return prefs(context).getBoolean("light", false);
    }

    public static void setLight(Context context, boolean light) {
        prefs(context).edit().putBoolean("light", light).apply();
    }

    /**
     * The saved list height in pixels, or -1 when none is saved.
     */
    public static int getSize(Context context) {
        // -1 marks "nothing saved", so check for it before using the value as a height.
        return prefs(context).getInt("size", -1);
    }

    public static void setSize(Context context, int size) {
        prefs(context).edit().putInt("size", size).apply();
    }

    public static long getRewardTime(Context context) {
        // 0 means no reward time has been stored yet. The value is whatever setRewardTime
        // received, with no unit checked here.
        return prefs(context).getLong("rewardTime", 0L);
    }

    public static void setRewardTime(Context context, long time) {
        prefs(context).edit().putLong("rewardTime", time).apply();
    }

    public static String getToken(Context context) {
        return prefs(context).getString("token", "");
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString("token", token).apply();
    }
}
