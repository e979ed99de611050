/*
 * Stand-in for the phone: runs the app under Robolectric against the API stand-in, from the launcher
 * icon (SplashScreen), and keeps the activity stack as the phone would; takes taps, typing and back,
 * and delivers links, push messages and the install referrer; a messaging app takes shared text. It
 * prints the screen in front.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.BillingServiceStandIn;
import com.cytalix.fantasy.CytaLixApplication;
import com.cytalix.fantasy.EPLGcmListenerService;
import com.cytalix.fantasy.InstallReferrerReceiver;
import com.cytalix.fantasy.SplashScreen;
import com.cytalix.fantasy.components.CytaLixClient;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The phone. Tests use it inside a Robolectric test (src/test/resources/robolectric.properties names the
 * shadows Phone.Affinity and Phone.Tasks, so that finishAffinity() clears the stack below and the phone
 * waits for every AsyncTask):
 * {@code new Phone()} starts the API stand-in and registers the billing stand-in, then
 * {@link #start()}, {@link #link}, {@link #tap}, {@link #type}, {@link #back}, {@link #settle}, {@link #recreate},
 * {@link #push}, {@link #referrer}, {@link #notification}, {@link #quit}; each ends when the app is idle.
 * {@link #front()}, {@link #view}, {@link #screen()} and {@link #otherApps()} read the result.
 */
public class Phone implements AutoCloseable {

    static final long SETTLE_MS = 20000;       // real time to wait for the app to go idle
    static final long DELAYED_MS = 10000;      // main-looper time run ahead for delayed tasks, per wait
    /** The phone's messaging app, which takes a plain-text ACTION_SEND. */
    public static final ComponentName MESSAGING = new ComponentName("com.android.messaging", "com.android.messaging.ShareActivity");

    /** One activity on the stack. */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent request;          // as the app started it, for its result
        final Screen caller;           // who waits for a result, or null
        final List<Runnable> results = new ArrayList<>();
        boolean resumed, stopped, destroyed;

        Screen(ActivityController<? extends Activity> controller, Intent request, Screen caller) {
            this.controller = controller;
            this.activity = controller.get();
            this.request = request;
            this.caller = caller;
        }
    }

    /** What the phone can't do as asked (no such view, a disabled one ...): not the app's failure. */
    public static class Unable extends RuntimeException {
        Unable(String message) {
            super(message);
        }
    }

    /** Activities that called finishAffinity(): the phone closes them and those below them. */
    static final Set<Activity> AFFINITY = Collections.newSetFromMap(new WeakHashMap<>());

    /** Tells the phone which finish was finishAffinity(); Robolectric treats it as finish(). */
    @Implements(Activity.class)
    public static class Affinity extends ShadowActivity {
        @Implementation
        protected void finishAffinity() {
            AFFINITY.add(realActivity);
            super.finishAffinity();
        }
    }

    /** The app's AsyncTasks, from their start until their result has reached the main thread. */
    static final Set<AsyncTask<?, ?, ?>> TASKS = Collections.newSetFromMap(new WeakHashMap<>());

    /** Tells the phone of each AsyncTask the app starts: one just handed to a worker thread is not yet active in the pool. */
    @Implements(AsyncTask.class)
    public static class Tasks<P, Q, R> extends ShadowPausedAsyncTask<P, Q, R> {
        @RealObject
        AsyncTask<P, Q, R> task;

        @Implementation
        @SuppressWarnings("unchecked")
        protected AsyncTask<P, Q, R> executeOnExecutor(Executor executor, P... params) {
            synchronized (TASKS) {
                TASKS.add(task);
            }
            return super.executeOnExecutor(executor, params);
        }
    }

    static boolean running() {
        synchronized (TASKS) {
            for (AsyncTask<?, ?, ?> task : TASKS) {
                if (task.getStatus() != AsyncTask.Status.FINISHED) return true;
            }
        }
        return false;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final server.ApiServer api;
    final List<Screen> stack = new ArrayList<>();
    final List<Intent> otherApps = new ArrayList<>();
    final ShadowActivity starts = new ShadowActivity();    // reads the activity starts of the whole app; needs no activity
    int toasts = ShadowToast.shownToastCount();

    /** Starts the API stand-in and the Play Store's billing stand-in; the messaging app is installed. */
    public Phone() {
        this(null);
    }

    /** As {@link #Phone()}, with another binder for the billing service (e.g. one that answers paid). */
    public Phone(IBinder billing) {
        // a new phone runs the app in a new process (Robolectric keeps static fields from test to test)
        ReflectionHelpers.setStaticField(CytaLixClient.class, "m_Instance", null);
        ReflectionHelpers.setStaticField(CytaLixApplication.class, "mPopupTime", 0L);
        synchronized (TASKS) {
            TASKS.clear();
        }
        api = server.ApiServer.start(0);
        System.setProperty("api.base.url", api.getBaseUrl());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        if (billing == null) {
            billing = Robolectric.setupService(BillingServiceStandIn.class).onBind(bind);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing);
        IntentFilter send = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(MESSAGING);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(MESSAGING, send);
    }

    public server.ApiServer api() {
        return api;
    }

    /** Stops the API stand-in. */
    @Override
    public void close() {
        api.stop();
    }

    // ---- what the user does ----

    /** Taps the app's icon: SplashScreen starts, unless the app is already open. */
    public void start() {
        if (!stack.isEmpty()) {
            say("the app is already open");
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(app, SplashScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open(intent, null, -1);
        }
        settle();
    }

    /** Taps a link: an ACTION_VIEW intent, resolved by the manifest's intent filters (eplman:// → the app). */
    public void link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(intent, null, -1);
        settle();
    }

    /** Taps a view (id name or visible text) in the window in front, a list row, a dialog button or a spinner item. */
    public void tap(String key) {
        View root = top();
        View v = find(root, key);
        touched(root);
        // a spinner selects as a real one does (Robolectric's own calls its listener at once, with no view)
        String real = System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            if (v != null) {
                click(v);
            } else if (!chooseInSpinner(root, key) && !clickListRow(root, key)) {
                throw new Unable("no view '" + key + "' on the screen"
                        + (root != last().activity.getWindow().getDecorView() ? " (a dialog or popup is in front)" : ""));
            }
        } finally {
            if (real == null) System.clearProperty("robolectric.useRealSpinnerSelection");
            else System.setProperty("robolectric.useRealSpinnerSelection", real);
        }
        settle();
    }

    /** Types text into an editable view, found by its id name; "@code" types the last code the server sent (SMS or e-mail). */
    public void type(String id, String text) {
        View v = find(top(), id);
        if (!(v instanceof EditText)) {
            throw new Unable("no text field '" + id + "' on the screen");
        }
        touched(top());
        v.requestFocus();
        ((EditText) v).setText(text.equals("@code") ? api.lastCode() : text);
        settle();
    }

    /** Presses back: the dialog or popup in front gets it, else the activity. */
    public void back() {
        Screen s = last();
        if (s == null) {
            say("home screen: back does nothing");
            return;
        }
        View root = top();
        if (root != s.activity.getWindow().getDecorView()) {
            long now = SystemClock.uptimeMillis();
            root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        } else {
            s.activity.onUserInteraction();
            s.activity.onBackPressed();
        }
        settle();
    }

    /** The system recreates the activity in front (a configuration change, or the app's process coming back): it returns from its saved state. */
    public void recreate() {
        Screen s = last();
        s.controller.recreate();
        Screen again = new Screen(s.controller, s.request, s.caller);
        again.resumed = true;
        stack.set(stack.size() - 1, again);
        settle();
    }

    /** A touch or key in the activity's own window reaches Activity.onUserInteraction() first, as dispatchTouchEvent does. */
    void touched(View root) {
        Screen s = last();
        if (root == s.activity.getWindow().getDecorView()) s.activity.onUserInteraction();
    }

    /** Leaves the app for good: every activity is closed (the process, and so static state, stays). */
    public void quit() {
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        settle();
    }

    /** A data message from Firebase Cloud Messaging arrives at EPLGcmListenerService. */
    public void push(Map<String, String> data) {
        EPLGcmListenerService service = Robolectric.setupService(EPLGcmListenerService.class);
        service.onMessageReceived(new RemoteMessage("fcm", data));
        StatusBarNotification n = latestNotification();
        if (n != null) {
            Bundle extras = n.getNotification().extras;
            say("notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        settle();
    }

    /** Taps the latest notification: its content intent starts, and an auto-cancel one goes away. */
    public void notification() {
        StatusBarNotification n = latestNotification();
        if (n == null || n.getNotification().contentIntent == null) {
            throw new Unable("no notification to tap");
        }
        PendingIntent pending = n.getNotification().contentIntent;
        Intent intent = new Intent(shadowOf(pending).getSavedIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(n.getTag(), n.getId());
        }
        open(intent, null, -1);
        settle();
    }

    /** The Play Store's install-referrer broadcast reaches InstallReferrerReceiver. */
    public void referrer(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.setPackage(app.getPackageName());
        intent.putExtra("referrer", referrer);
        new InstallReferrerReceiver().onReceive(app, intent);
        settle();
    }

    /** One action as the launcher takes it: start, link:URI, tap:X, type:ID=TEXT, back, wait, recreate, push:k=v,k=v, referrer:R, notification, quit. */
    public void run(String action) {
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        switch (verb) {
            case "start": start(); break;
            case "link": link(arg); break;
            case "tap": tap(arg); break;
            case "type":
                int eq = arg.indexOf('=');
                if (eq < 0) throw new Unable("type:<id>=<text>");
                type(arg.substring(0, eq), arg.substring(eq + 1));
                break;
            case "back": back(); break;
            case "wait": settle(); break;
            case "recreate": recreate(); break;
            case "push":
                Map<String, String> data = new LinkedHashMap<>();
                for (String kv : arg.split(",")) {
                    int e = kv.indexOf('=');
                    if (e > 0) data.put(kv.substring(0, e), kv.substring(e + 1));
                }
                push(data);
                break;
            case "referrer": referrer(arg); break;
            case "notification": notification(); break;
            case "quit": quit(); break;
            default: throw new Unable("unknown action: " + action);
        }
    }

    // ---- what the phone shows ----

    /** The activity in front, or null on the home screen. */
    public Activity front() {
        Screen s = last();
        return s == null ? null : s.activity;
    }

    /** A shown view of the window in front, by id name or visible text, or null. */
    public View view(String key) {
        return stack.isEmpty() ? null : find(top(), key);
    }

    /** Intents the app sent to other apps (share chooser, SMS app, store, browser, sign-in ...), in order. */
    public List<Intent> otherApps() {
        return otherApps;
    }

    /** The screen in front as text: activity, title, its windows' shown views, fragments, toasts. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Screen s = last();
        if (s == null) {
            return sb.append("== home screen (no activity of the app) ==\n").toString();
        }
        Activity a = s.activity;
        TextView header = (TextView) find(a.getWindow().getDecorView(), "action_bar_header");
        CharSequence title = header != null ? header.getText() : a.getTitle();
        sb.append("== ").append(a.getClass().getSimpleName()).append(" \"").append(title).append("\"  [stack:");
        for (Screen x : stack) sb.append(' ').append(x.activity.getClass().getSimpleName());
        sb.append("] ==\n");
        if (a instanceof FragmentActivity) {
            List<String> names = new ArrayList<>();
            fragments(((FragmentActivity) a).getSupportFragmentManager().getFragments(), names);
            if (!names.isEmpty()) sb.append("fragments: ").append(String.join(", ", names)).append('\n');
        }
        for (View root : windows()) {
            if (root != a.getWindow().getDecorView()) {
                sb.append(root.getClass().getName().contains("Popup") ? "-- popup --\n" : "-- dialog --\n");
            }
            describe(root, sb);
        }
        return sb.toString();
    }

    /** Saves a PNG of the screen in front (needs Robolectric's native graphics to show anything). */
    public void png(File file) throws IOException {
        List<View> windows = windows();
        View base = windows.isEmpty() ? null : windows.get(0);
        if (base == null || base.getWidth() == 0 || base.getHeight() == 0) {
            say("nothing drawn to save");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        Rect screen = new Rect(0, 0, base.getWidth(), base.getHeight());
        for (View w : windows.subList(1, windows.size())) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(((int) (lp.dimAmount * 255) << 24));
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, w.getWidth(), w.getHeight(),
                    screen, lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot saved to " + file);
    }

    // ---- waiting, as the phone runs the app ----

    /**
     * Runs the app until it is idle: the main looper's tasks, background AsyncTasks, the activities it
     * starts and finishes, and delayed main-looper tasks up to DELAYED_MS ahead; at most SETTLE_MS.
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + SETTLE_MS;
        long ahead = 0;
        while (System.currentTimeMillis() < end) {
            looper.idle();
            frame();
            if (follow()) continue;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                sleep(5);
                continue;
            }
            if (!looper.isIdle()) continue;
            long next = looper.getNextScheduledTaskTime().toMillis();
            long delay = next - SystemClock.uptimeMillis();
            if (next > 0 && ahead + delay <= DELAYED_MS) {
                delay = Math.max(delay, 1);
                ahead += delay;
                looper.idleFor(Duration.ofMillis(delay));
                continue;
            }
            sleep(20);
            if (!running() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && looper.isIdle()) return;
        }
        say("still busy after " + SETTLE_MS / 1000 + " s");
    }

    /** A frame drawn: as View.draw does, each shown view's scroll animation (a pager's page turn ...) moves on. */
    void frame() {
        for (View root : windows()) {
            for (View v : shown(root)) v.computeScroll();
        }
    }

    /** Activities started (Robolectric also starts a PendingIntent sent for a result) and finished since the last look; true if anything changed. */
    boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = nextStarted()) != null) {
            open(started.intent, last(), started.requestCode);
            changed = true;
        }
        List<Screen> all = new ArrayList<>(stack);
        for (int i = all.size() - 1; i >= 0; i--) {
            Screen s = all.get(i);
            if (!stack.contains(s)) continue;
            if (s.activity.isFinishing()) {
                finish(s);
                changed = true;
            }
        }
        return changed;
    }

    ShadowActivity.IntentForResult nextStarted() {
        ShadowActivity.IntentForResult started = starts.getNextStartedActivityForResult();
        if (started != null) shadowOf(app).getNextStartedActivity();   // Robolectric's other list of the same starts
        return started;
    }

    /** An activity start: one of the app's activities goes on the stack, anything else is another app. */
    void open(Intent intent, Screen caller, int requestCode) {
        Class<? extends Activity> cls = appActivity(intent);
        if (cls == null) {
            otherApp(intent, caller, requestCode);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity.getClass() == cls && !stack.get(i).activity.isFinishing()) at = i;
            }
            if (at >= 0) {
                boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
                while (stack.size() > at + (singleTop ? 1 : 0)) destroy(stack.remove(stack.size() - 1));
                if (singleTop) {
                    Screen s = last();
                    pause(s);
                    s.controller.newIntent(intent);
                    resume(s);
                    return;
                }
            }
        }
        Screen before = last();
        if (before != null) pause(before);
        Intent copy = new Intent(intent);
        copy.setClass(app, cls);
        Screen s = new Screen(Robolectric.buildActivity(cls, copy), intent, requestCode >= 0 ? caller : null);
        stack.add(s);
        s.controller.setup();
        s.resumed = true;
        if (before != null && stack.contains(before)) stop(before);
    }

    /** The app's activity class an intent starts, through its component or the manifest's intent filters; null for another app. */
    Class<? extends Activity> appActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo best = null;
            int bestMatch = 0;
            for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (!app.getPackageName().equals(ri.activityInfo.packageName)) continue;
                int match = ri.filter != null ? ri.filter.match(app.getContentResolver(), intent, false, "phone") : ri.match;
                if (best == null || match > bestMatch) {
                    best = ri;
                    bestMatch = match;
                }
            }
            if (best == null) return null;
            component = new ComponentName(best.activityInfo.packageName, best.activityInfo.name);
        }
        if (!app.getPackageName().equals(component.getPackageName())) return null;
        try {
            return Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Another app's activity: shown as such; one started for a result is finished by the user with RESULT_OK and the intent as data. */
    void otherApp(final Intent intent, final Screen caller, int requestCode) {
        otherApps.add(intent);
        say("other app" + (requestCode >= 0 ? " (for a result)" : "") + ": " + describe(intent));
        if (requestCode >= 0 && caller != null && stack.contains(caller)) {
            final Instrumentation.ActivityResult answer = answer(intent);
            visitAndReturn(caller, new Runnable() {
                public void run() {
                    shadowOf(caller.activity).receiveResult(intent, answer.getResultCode(), answer.getResultData());
                }
            });
        }
    }

    /**
     * What another app's screen answers when the user finishes it: RESULT_OK with the request as data. The Play
     * Store's purchase screen is left without paying (RESULT_CANCELED), unless its request already holds the purchase
     * (INAPP_PURCHASE_DATA, from a paid store a test binds).
     */
    Instrumentation.ActivityResult answer(Intent intent) {
        if (BillingServiceStandIn.ACTION_PURCHASE.equals(intent.getAction()) && !intent.hasExtra("INAPP_PURCHASE_DATA")) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, intent);
    }

    /** The user goes to another app and comes back; the result is delivered before onResume. */
    void visitAndReturn(Screen s, Runnable result) {
        s.results.add(result);
        if (s.activity.isFinishing()) return;
        stop(s);
        if (s == last()) resume(s);
    }

    /** An activity finished: it leaves the stack (with those below it, for finishAffinity); the one below comes back. */
    void finish(Screen s) {
        boolean affinity = AFFINITY.contains(s.activity);
        boolean wasFront = s == last();
        pause(s);
        int at = stack.indexOf(s);
        stack.remove(s);
        if (affinity) {
            for (int i = at - 1; i >= 0; i--) destroy(stack.remove(i));
        }
        final Screen caller = s.caller;
        if (caller != null && stack.contains(caller)) {
            final Intent request = s.request;
            final int code = shadowOf(s.activity).getResultCode();
            final Intent data = shadowOf(s.activity).getResultIntent();
            caller.results.add(new Runnable() {
                public void run() {
                    shadowOf(caller.activity).receiveResult(request, code, data);
                }
            });
        }
        Screen below = last();
        if (wasFront && below != null && !below.activity.isFinishing()) resume(below);
        destroy(s);
    }

    void pause(Screen s) {
        if (s.resumed) {
            s.controller.pause();
            s.resumed = false;
        }
    }

    void stop(Screen s) {
        pause(s);
        if (!s.stopped && !s.destroyed) {
            s.controller.stop();
            s.stopped = true;
        }
    }

    void resume(Screen s) {
        if (s.resumed || s.destroyed) return;
        if (s.stopped) {
            s.controller.restart();
            s.stopped = false;
        }
        while (!s.results.isEmpty()) s.results.remove(0).run();
        s.controller.resume().topActivityResumed(true);
        s.resumed = true;
    }

    void destroy(Screen s) {
        stop(s);
        if (!s.destroyed) {
            s.controller.destroy();
            s.destroyed = true;
        }
    }

    // ---- the windows and their views ----

    Screen last() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The front activity's windows that are showing, bottom first: the activity, then dialogs and popups. */
    List<View> windows() {
        List<View> list = new ArrayList<>();
        Screen s = last();
        if (s == null) return list;
        View decor = s.activity.getWindow().getDecorView();
        list.add(decor);
        ShadowWindowManagerImpl wm = Shadow.extract(s.activity.getWindowManager());
        for (View root : wm.getViews()) {
            if (root != decor && root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE
                    && owner(root.getContext()) == s.activity) {
                list.add(root);
            }
        }
        return list;
    }

    View top() {
        List<View> windows = windows();
        if (windows.isEmpty()) throw new Unable("home screen: the app has no activity open");
        return windows.get(windows.size() - 1);
    }

    static Activity owner(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The views a user sees under root, in order: visible ones, and of a ViewPager the page in view. */
    static void shown(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (!(v instanceof ViewGroup) || v instanceof AbsSpinner || v instanceof WebView) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (g instanceof ViewPager && g.getWidth() > 0
                    && (c.getRight() <= g.getScrollX() || c.getLeft() >= g.getScrollX() + g.getWidth())) continue;
            shown(c, out);
        }
    }

    static List<View> shown(View root) {
        List<View> out = new ArrayList<>();
        shown(root, out);
        return out;
    }

    String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String text(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
    }

    /** The first shown view whose id name is key, else the first whose text is key (case aside). */
    View find(View root, String key) {
        View byText = null;
        for (View v : shown(root)) {
            if (key.equals(idName(v))) return v;
            if (byText == null && v instanceof TextView && text(v).equalsIgnoreCase(key.trim())) byText = v;
        }
        return byText;
    }

    /** Taps v: the first clickable view from it up (the finger's target), or its list row. */
    void click(View v) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.isClickable()) {
                if (!x.isEnabled()) throw new Unable("'" + describeOne(x) + "' is disabled");
                x.performClick();
                return;
            }
            if (x.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                if (list instanceof AbsSpinner) {
                    throw new Unable("a spinner: tap the text of one of its items");
                }
                int position = list.getPositionForView(x);
                list.performItemClick(x, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new Unable("'" + describeOne(v) + "' does not react to a tap");
    }

    /** A spinner's item chosen by its text. */
    boolean chooseInSpinner(View root, String key) {
        for (View v : shown(root)) {
            if (!(v instanceof AbsSpinner)) continue;
            AbsSpinner spinner = (AbsSpinner) v;
            SpinnerAdapter adapter = spinner.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                View row = adapter.getView(i, null, spinner);
                if ((item != null && key.equalsIgnoreCase(String.valueOf(item).trim())) || find(row, key) != null
                        || find(adapter.getDropDownView(i, null, spinner), key) != null) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        }
        return false;
    }

    /** A list row out of view, by one of its texts. */
    boolean clickListRow(View root, String key) {
        for (View v : shown(root)) {
            if (!(v instanceof AdapterView) || v instanceof AbsSpinner) continue;
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                if (find(row, key) != null) {
                    list.performItemClick(row, i, adapter.getItemId(i));
                    return true;
                }
            }
        }
        return false;
    }

    void describe(View root, StringBuilder sb) {
        List<View> views = shown(root);
        Set<View> skip = Collections.newSetFromMap(new IdentityHashMap<>());
        for (View v : views) {
            if (skip.contains(v)) continue;
            if (v instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v;
                List<View> inside = shown(v);
                skip.addAll(inside);
                int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
                if (v instanceof AbsSpinner) {
                    sb.append("  ").append(label(v)).append(" [spinner of ").append(count).append("]");
                    for (View t : list.getSelectedView() == null ? inside : shown(list.getSelectedView())) {
                        String one = t instanceof TextView ? describeOne(t) : null;
                        if (one != null) sb.append(' ').append(one);
                    }
                    sb.append('\n');
                    continue;
                }
                sb.append("  ").append(label(v)).append(" [list of ").append(count).append("]\n");
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    StringBuilder texts = new StringBuilder();
                    for (View t : shown(row)) {
                        String one = describeOne(t);
                        if (one != null) texts.append(' ').append(one);
                    }
                    sb.append("    row ").append(list.getPositionForView(row)).append(':').append(texts).append('\n');
                }
                continue;
            }
            if (v instanceof WebView) {
                sb.append("  ").append(label(v)).append(" [web] ").append(((WebView) v).getUrl()).append('\n');
                continue;
            }
            if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
                sb.append("  ").append(label(v)).append(" [page ").append(((ViewPager) v).getCurrentItem() + 1)
                        .append(" of ").append(((ViewPager) v).getAdapter().getCount()).append("]\n");
            }
            String one = describeOne(v);
            if (one != null) sb.append("  ").append(one).append('\n');
        }
    }

    String label(View v) {
        String id = idName(v);
        return id != null ? id : v.getClass().getSimpleName();
    }

    /** One view as a line: id name, "text", and [edit], [x]/[ ] or (disabled); null for views with nothing to show. */
    String describeOne(View v) {
        String id = idName(v);
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            String text = text(v).replace('\n', ' ');
            if (text.length() > 120) text = text.substring(0, 117) + "...";
            boolean edit = v instanceof EditText;
            if (text.isEmpty() && !edit && !(v instanceof Checkable) && !v.hasOnClickListeners()) return null;
            if (id != null) sb.append(id).append(' ');
            sb.append('"').append(text).append('"');
            if (edit) {
                sb.append(" [edit");
                CharSequence hint = ((EditText) v).getHint();
                if (text.isEmpty() && hint != null) sb.append(", hint \"").append(hint).append('"');
                sb.append(']');
            }
        } else if (id != null && v.hasOnClickListeners()) {
            sb.append(id).append(" [tap]");
        } else {
            return null;
        }
        if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        if (!v.isEnabled()) sb.append(" (disabled)");
        return sb.toString();
    }

    static void fragments(List<Fragment> list, List<String> names) {
        for (Fragment f : list) {
            if (f == null || !f.isVisible()) continue;
            names.add(f.getClass().getSimpleName());
            fragments(f.getChildFragmentManager().getFragments(), names);
        }
    }

    /** The newest notification (largest when), or null. */
    StatusBarNotification latestNotification() {
        StatusBarNotification latest = null;
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (latest == null || n.getNotification().when >= latest.getNotification().when) latest = n;
        }
        return latest;
    }

    static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) sb.append(' ').append(intent.getData());
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) sb.append(" to ").append(intent.getComponent().flattenToShortString());
        else if (intent.getPackage() != null) sb.append(" to ").append(intent.getPackage());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                sb.append(' ').append(key).append('=');
                sb.append(value instanceof Intent ? "{" + describe((Intent) value) + "}" : String.valueOf(value));
            }
        }
        return sb.toString();
    }

    static void say(String message) {
        System.out.println("[phone] " + message);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- the launcher: mvn -q compile exec:java -Dexec.args="tap:btn_sign_in ..." ----

    /** The launcher's run: the actions in order, each followed by the screen; the app is started first unless they open it. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {Phone.Affinity.class, Phone.Tasks.class})
    public static class Run {
        @Test
        public void run() throws Exception {
            List<String> actions = new ArrayList<>();
            for (String a : System.getProperty("phone.actions", "").split("\n")) {
                if (!a.isEmpty()) actions.add(a);
            }
            // push and referrer may come before the app runs; then, unless the app is opened, it is started
            int at = 0;
            while (at < actions.size() && actions.get(at).matches("(push|referrer):.*")) at++;
            if (at == actions.size() || !actions.get(at).matches("start|link:.*|notification")) actions.add(at, "start");
            try (Phone phone = new Phone()) {
                for (String a : actions) {
                    System.out.println("> " + a);
                    phone.run(a);
                    System.out.print(phone.screen());
                }
                String png = System.getProperty("phone.png");
                if (png != null) phone.png(new File(png));
                Activity front = phone.front();
                System.setProperty("phone.front", front == null ? "home screen" : front.getClass().getSimpleName());
            }
        }
    }

    /** The same with Robolectric's native graphics, for --png. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class RunDrawn extends Run {
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--png") && i + 1 < args.length) {
                System.setProperty("phone.png", new File(args[++i]).getAbsolutePath());
            } else if (args[i].startsWith("-D") && args[i].contains("=")) {
                int eq = args[i].indexOf('=');
                System.setProperty(args[i].substring(2, eq), args[i].substring(eq + 1));
            } else {
                actions.add(args[i]);
            }
        }
        System.setProperty("phone.actions", String.join("\n", actions));
        Result result = new JUnitCore().run(System.getProperty("phone.png") != null ? RunDrawn.class : Run.class);
        for (Failure failure : result.getFailures()) {
            boolean unable = failure.getException().getClass().getName().equals(Unable.class.getName());
            System.out.println(unable ? "[phone] stopped: " + failure.getMessage() : "[phone] stopped by an exception: " + failure.getTrace());
        }
        System.out.println(result.wasSuccessful()
                ? "[phone] done; in front: " + System.getProperty("phone.front")
                : "[phone] FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
