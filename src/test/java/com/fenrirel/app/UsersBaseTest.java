package com.fenrirel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stubs.server.UsersArea;

/** Helpers of the users-area tests: the manager screen, the action sheet and the app's alerts. */
public abstract class UsersBaseTest extends ServerTest {

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Agent 1001 on the home screen, its tile 8 (the manager screen), then that screen's button. */
    static Intent manager(int button) {
        MainActivity m = home("1001", "1234");
        ((ViewGroup) ((ViewGroup) m.findViewById(R.id.tableView1)).getChildAt(0)).findViewById(R.id.imageButton9).performClick();
        return press(started(ManagerActivity.class), button);
    }

    /** The manager screen opened with this Intent, then its button; returns the Intent it starts. */
    static Intent press(Intent managerScreen, int button) {
        ManagerActivity g = open(ManagerActivity.class, managerScreen);
        waitFor(() -> g.findViewById(button) != null);
        g.findViewById(button).performClick();
        return shadowOf(g).getNextStartedActivity();
    }

    /**
     * Runs the step and waits for the next alert or question the app shows (a wait dialog may open
     * after it); returns its text.
     */
    static String alert(Runnable step) {
        ShadowDialog.reset();
        step.run();
        waitFor(() -> message() != null);
        return message();
    }

    private static String message() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView v = shown.get(i).findViewById(R.id.txt_message);
            if (v != null) return v.getText().toString();
        }
        return null;
    }

    /** Answers the open question dialog with yes and returns the alert that follows. */
    static String yes() {
        View b = ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes);
        return alert(b::performClick);
    }

    /** Lets the screens' short delayed callbacks (10 ms) run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Taps the action-sheet item with this title. */
    static void sheet(Activity a, int title) {
        String t = a.getString(title);
        Button[] b = new Button[1];
        waitFor(() -> (b[0] = button(a.getWindow().getDecorView(), t)) != null);
        b[0].performClick();
        settle();
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the user picker as the filters do and waits until it lists this many users (the agent included). */
    static UserListActivity picker(int count) {
        UserListActivity.CanSelectMe = true;
        UserListActivity.SearchText = "";
        UserListActivity pick = open(UserListActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ListView people = pick.findViewById(R.id.listView);
        waitFor(() -> people.getAdapter() != null && people.getAdapter().getCount() == count);
        return pick;
    }

    static UsersArea users() {
        return server.state().area(UsersArea.class);
    }
}
