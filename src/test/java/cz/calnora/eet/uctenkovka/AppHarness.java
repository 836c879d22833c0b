package cz.calnora.eet.uctenkovka;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import cz.calnora.preference.Account;
import cz.calnora.preference.AccountsPreference;
import cz.calnora.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host side of the tests: fresh stub servers, the camera permission granted, WorkManager
 * started through the manifest's start-up provider as the system would, AsyncTasks run in line,
 * and readers of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Before
    public void startHost() {
        StubServer.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "cz.calnora.eet.uctenkovka.androidx-startup");
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Saves the accounts given as username, password pairs, as the settings screen does. */
    static void accounts(String... userAndPassword) {
        List<Account> list = new ArrayList<>();
        for (int i = 0; i < userAndPassword.length; i += 2) {
            list.add(new Account(userAndPassword[i], userAndPassword[i + 1]));
        }
        prefs().edit().putString("accounts", AccountsPreference.toJson(list)).commit();
    }

    static ActivityMain start() {
        return start(new Intent(app(), ActivityMain.class));
    }

    static ActivityMain start(Intent intent) {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The paused clock never times a snackbar out, and a later one would wait behind it, held
        // only weakly, so a garbage collection could drop it. A fresh queue shows each at once.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppHarness.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the newest snackbar, or null. */
    static String snackbar(Activity activity) {
        idle();
        List<String> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.snackbar_text, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Every text of the dialogs that are showing, one a line. */
    static String dialog() {
        idle();
        List<String> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) found.add(texts(dialog.getWindow().getDecorView()));
        }
        return String.join("\n", found);
    }

    /** Presses the positive button of the dialog fragment shown under the tag. */
    static void confirm(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Every visible text under the view, one a line. */
    static String texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, 0, found);
        return String.join("\n", found);
    }

    private static void collect(View view, int id, List<String> found) {
        if (view instanceof TextView && (id == 0 || view.getId() == id) && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
