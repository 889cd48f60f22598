package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MPConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays the phone's launcher and activity manager under Robolectric (call it from inside a
 * Robolectric test): starts the app's MAIN/LAUNCHER activity as found through the
 * PackageManager, runs the main looper (its clock too, so delays pass) while the app's network
 * and background work finishes, opens each activity the app starts, closes the ones it finishes
 * (handing a result back to the one below), and tells which screen is on top and what it shows.
 */
public final class AppHost {

    private static final long STEP_MILLIS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    private AppHost() {
        // Mixpanel's events go to the API stand-in on this machine, not to the library's own server.
        MPConfig.getInstance(app).setServerURL(System.getProperty("sakonmm.api") + "mixpanel");
    }

    /** Starts the launcher activity and lets the app route itself (settle(3000)). */
    public static AppHost launch() {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        host.open(launcher.setClassName(host.app, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(3000);
        return host;
    }

    /**
     * Opens one screen of the app with the intent another screen of it would send (for a job that
     * starts deeper than the launcher) and lets the app run (settle(1000)).
     */
    public static AppHost start(Intent intent) {
        AppHost host = new AppHost();
        host.open(intent);
        host.settle(1000);
        return host;
    }

    /**
     * Lets the app run until nothing new has happened for quietMillis of its clock: each step runs
     * the main looper 100 ms ahead, gives background threads real time, and opens or closes the
     * activities the app started or finished. Returns the activity on top.
     */
    public Activity settle(long quietMillis) {
        long quiet = 0;
        while (quiet < quietMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                changed |= open(next);
            }
            changed |= closeFinished();
            quiet = changed ? 0 : quiet + STEP_MILLIS;
            if (!changed) {
                try {
                    Thread.sleep(STEP_MILLIS / 2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return current();
    }

    /** The activity on top, or null once the app has closed them all. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Intents the app sent outside itself (mail, call, share), oldest first. */
    public List<Intent> outside() {
        return outside;
    }

    /** The screen on top, by name, and its visible text, one view a line. */
    public String describe() {
        Activity activity = current();
        if (activity == null) {
            return "No screen: the app closed every activity.";
        }
        StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getSimpleName()
                + " (" + activity.getClass().getName() + ")\n");
        for (String line : visibleText(activity)) {
            text.append("  ").append(line.replace("\n", "\n  ")).append('\n');
        }
        return text.toString();
    }

    /**
     * The text of every visible TextView on the activity's window and on a dialog shown over it,
     * in layout order; an empty EditText gives its hint in brackets.
     */
    public static List<String> visibleText(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), lines);
        }
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (text.length() > 0) {
                lines.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }

    /** Opens an activity of the app, or notes an intent that leaves the app. */
    private boolean open(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                name = info.activityInfo.name;
            }
        }
        if (name == null || intent.getComponent() != null && !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return false;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name, true, app.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The app started a missing activity " + name, e);
        }
        if (!stack.isEmpty() && !stopped.contains(stack.get(stack.size() - 1))) {
            stack.get(stack.size() - 1).pause().stop();
            stopped.add(stack.get(stack.size() - 1));
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        return true;
    }

    /** Destroys finished activities; one that was on top hands its result to the one below. */
    private boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            if (!stopped.remove(controller)) {
                controller.pause().stop();
            }
            controller.destroy();
            changed = true;
            if (top && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                ShadowActivity finished = shadowOf(activity);
                try {
                    shadowOf(below.get()).receiveResult(activity.getIntent(), finished.getResultCode(), finished.getResultIntent());
                } catch (RuntimeException notForResult) {
                    // It was started with startActivity: there is no one to hand a result to. What
                    // the activity below throws while it takes the result is the app's and goes on.
                    if (!String.valueOf(notForResult.getMessage()).startsWith("No intent matches")) {
                        throw notForResult;
                    }
                }
                if (!below.get().isFinishing() && stopped.remove(below)) {
                    below.restart().resume();
                }
            }
        }
        return changed;
    }
}
