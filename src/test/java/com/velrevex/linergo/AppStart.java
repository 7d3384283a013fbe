/*
 * Drives the app under Robolectric as one long test and dumps each screen it reaches to standard
 * output. It starts StubServers, launches the activity the package manager names as the launcher
 * and prints it. System properties decide how far it goes, and each later stage returns early when
 * its property is absent. Registration waits for either a new dialog or a finished setup, and
 * opening a message waits for either a started activity or a new dialog, so each step reports
 * whichever outcome the app chose. The two print overloads share one walk: the Activity one prints
 * the window and any showing dialog, and the View one recurses through visible views.
 */
package com.velrevex.linergo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velrevex.linergo.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, outside the test suite: starts the stand-in servers, launches
 * the launcher's activity and prints what its screen shows. With -Dcode=, -Daccount= (and
 * -Demail=, -Daddress=) it registers; with -Dopen=N it then taps the button of message N and
 * prints the screen that opens. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServers.start();
        // Set before anything starts, because the message opened later may be a screen that hosts
        // local activities, which Robolectric fails to start otherwise.
        TestSupport.allowLocalActivities();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the activity through create, start, resume and visible, so the first screen
        // and any dialog it shows on start exist before printing.
        final Activity main = Robolectric.buildActivity(MainActivity_.class, launcher).setup().get();
        print("Launched " + launcher.getComponent().getShortClassName(), main, ShadowAlertDialog.getLatestAlertDialog());

        String code = System.getProperty("code");
        if (code == null)
            return;
        // Kept so the wait below can tell a newly shown dialog, such as an error, from this one
        // still being on top.
        AlertDialog registration = ShadowAlertDialog.getLatestAlertDialog();
        // A missing account, email or address becomes an empty string; only the code property is
        // needed to reach this stage.
        TestSupport.fillRegistration(code, System.getProperty("account", ""), System.getProperty("email", ""),
                System.getProperty("address", ""));
        // idleUntil throws AssertionError after its time limit, and catching it lets the run still
        // print whatever screen it reached.
        try {
            TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != registration
                    || ((MainActivity_) main).application().dataProvider().alreadySetup());
        } catch (AssertionError e) {
            System.out.println("No answer from the readings server");
        }
        print("After registration", main, ShadowAlertDialog.getLatestAlertDialog());
        // Echoes only the lines starting with Network under this tag, the same lines the tests
        // watch for request outcomes.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FlurryAgent"))
            if (log.msg.startsWith("Network"))
                System.out.println("  logged: " + log.msg);

        String open = System.getProperty("open");
        if (open == null)
            return;
        // Recorded so the wait can notice a dialog that the tap shows instead of starting an
        // activity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AdapterView<?> messages = (AdapterView<?>) main.findViewById(R.id.messagesList);
        // open is a zero-based adapter position: with -Dopen=3 the row at index 3 is built afresh
        // through getView and its action button is clicked, even if the list never laid that row
        // out. A non-numeric value throws NumberFormatException.
        messages.getAdapter().getView(Integer.parseInt(open), null, messages).findViewById(R.id.buttonMessageAction).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below can still consume it.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != before);
        Intent next = shadowOf(main).getNextStartedActivity();
        // No started activity means the tap showed a dialog or changed the main screen in place,
        // so the main screen is printed again with the latest dialog.
        if (next == null) {
            print("Opened", main, ShadowAlertDialog.getLatestAlertDialog());
            return;
        }
        // The class is loaded by the name in the intent's component, so any activity the app
        // starts can be built; asSubclass throws ClassCastException for a class that is not an
        // Activity.
        Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        View loading = opened.findViewById(R.id.loadingPanel);
        // Screens without a loadingPanel pass at once; the others are printed only after the panel
        // is hidden or gone.
        TestSupport.idleUntil(() -> loading == null || loading.getVisibility() != View.VISIBLE);
        print("Opened " + next.getComponent().getShortClassName(), opened, null);
        // For an ActivityGroup the outer window holds only the frame, so the local activity it
        // currently shows is printed as well.
        if (opened instanceof ActivityGroup)
            print("Its page", ((ActivityGroup) opened).getLocalActivityManager().getCurrentActivity(), null);
    }

    /**
     * Prints the title line, then the activity's whole decor view indented two spaces, then the
     * dialog one level deeper when it is showing; a null or dismissed dialog is skipped.
     */
    private static void print(String title, Activity activity, AlertDialog dialog) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView(), "  ");
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view cuts off its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint: an empty field with the hint Code prints [Code], and one with
            // neither prints nothing. Newlines become slashes so each view stays on one line.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty())
                System.out.println(indent + shown.replace("\n", " / "));
        }
        // Adapter views are walked through their adapters rather than their child views, so rows
        // that are off screen are listed too.
        if (view instanceof AdapterView && !(view instanceof ExpandableListView) || view instanceof ExpandableListView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            if (view instanceof ExpandableListView) {
                android.widget.ExpandableListAdapter groups = ((ExpandableListView) view).getExpandableListAdapter();
                // Each group is printed at the current indent and each of its children two spaces
                // deeper, whether the group is expanded or not.
                for (int g = 0; groups != null && g < groups.getGroupCount(); g++) {
                    print(groups.getGroupView(g, true, null, (ViewGroup) view), indent);
                    for (int c = 0; c < groups.getChildrenCount(g); c++)
                        print(groups.getChildView(g, c, false, null, (ViewGroup) view), indent + "  ");
                }
            } else {
                // Plain adapter rows get a dash marker, so a row text at an indent of two spaces
                // prints as "  - text"; each row is built with a null convertView.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                    print(adapter.getView(i, null, (ViewGroup) view), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            // Other containers recurse into their children at the same indent, so deeper indents
            // show only for dialogs, list rows and expandable children.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
