/*
 * Stand-in for the Unity engine's scripts and for the device: a console that starts the game
 * as Android starts it (under Robolectric, the host having BLE), with the stand-in servers on
 * loopback and the settings pointing at them, then plays the engine's calls from a file, one a line,
 * and prints what comes back and what appeared on the host. It sets no SDK state of its own.
 *
 * Run: mvn -q test -Dtest=EngineConsole -Dcalls=<file>   (see README for the language)
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayExample;
import com.belvitec.nowplay.sdk.NowplayUnity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.ellevia.StoryOfSea.FishingMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(shadows = {EngineConsole.Services.class, EngineConsole.DeviceWebView.class})
public class EngineConsole {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Object, String> seen = new IdentityHashMap<>();
    private final Map<View, String> documents = new IdentityHashMap<>();
    private final Map<View, Rect> frames = new IdentityHashMap<>();
    private List<View> windows = new ArrayList<>();
    private View focused;
    private WebView shown;
    private int notifications, toasts;
    private long clock = System.currentTimeMillis();
    private Application app;

    @Test
    public void play() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("name the calls file: -Dcalls=<file>");
        GameServerStandIn game = GameServerStandIn.start(0);
        TrackingStandIn tracking = TrackingStandIn.start(0);
        NowplayApiStandIn api = NowplayApiStandIn.start(0);
        setting("storyofsea.server.host", "127.0.0.1");
        setting("storyofsea.server.port", String.valueOf(game.port()));
        setting("storyofsea.tracking.url", tracking.url());
        setting("nowplay.api.url", api.url());
        ShadowLog.stream = System.out;
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try (BufferedReader in = new BufferedReader(new FileReader(calls))) {
            System.out.println("> start FishingMainActivity");
            activities.add(Robolectric.buildActivity(FishingMainActivity.class).setup());
            settle(500);
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    run(line.split("\\s+"));
                } catch (Exception e) {
                    Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                    System.out.println("! " + t);
                }
                settle(500);
            }
        } finally {
            game.close();
            tracking.close();
            api.close();
        }
    }

    /** Points a setting at a stand-in, unless the command line gave it (-D). */
    private static void setting(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    private void run(String[] w) throws Exception {
        Activity main = activities.get(0).get();
        switch (w[0]) {
            case "ble": {
                byte[] record = hex(w[1]);
                int rssi = w.length > 2 ? Integer.parseInt(w[2]) : -60;
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                    cb.onLeScan(device, rssi, record);
                }
                return;
            }
            case "wait": settle((long) (Double.parseDouble(w[1]) * 1000)); return;
            case "tap": {
                boolean point = w.length == 3 && w[1].matches("-?\\d+") && w[2].matches("-?\\d+");
                float[] p = point ? new float[] {Integer.parseInt(w[1]), Integer.parseInt(w[2])} : centreOf(String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
                touch(p, p, 0);
                return;
            }
            case "drag":
                touch(new float[] {Integer.parseInt(w[1]), Integer.parseInt(w[2])}, new float[] {Integer.parseInt(w[3]), Integer.parseInt(w[4])}, 10);
                return;
            case "key": {
                int code = KeyEvent.keyCodeFromString(w[1]);
                View root = topWindow(null, true);
                if (root == null) throw new IllegalStateException("no window takes keys");
                root.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                root.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                return;
            }
            case "rotate": {
                boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(land ? Surface.ROTATION_0 : Surface.ROTATION_90);
                for (ActivityController<? extends Activity> a : activities) a.configurationChange(app.getResources().getConfiguration());
                return;
            }
            case "page": {
                WebView page = shownPage();
                if (page == null) throw new IllegalStateException("no page is shown");
                Object script = shadowOf(page).getJavascriptInterface("NOWPLAYSDK");
                call(script.getClass(), script, w[1], Arrays.copyOfRange(w, 2, w.length), main);
                return;
            }
            case "broadcast": app.sendBroadcast(new Intent(w[1])); return;
            case "pause": activities.get(0).pause(); return;
            case "resume": activities.get(0).resume(); return;
            case "destroy": activities.get(0).pause().stop().destroy(); return;
            case "back": {
                Activity top = activities.get(activities.size() - 1).get();
                top.onBackPressed();
                if (!top.isFinishing()) System.out.println("[host] " + top.getClass().getSimpleName() + " still running");
                return;
            }
            default:
        }
        String[] name = w[0].split("\\.");
        Class<?> type;
        Object target = null;
        if (name.length == 3 && name[0].equals("Nowplay")) {
            Field manager = Nowplay.class.getField(name[1]);
            type = manager.getType();
            target = manager.get(null);
        } else if (name[0].equals("FishingMainActivity")) type = FishingMainActivity.class;
        else if (name[0].equals("Nowplay")) type = Nowplay.class;
        else if (name[0].equals("NowplayUnity")) { type = NowplayUnity.class; target = NowplayUnity.instance(); }
        else if (name[0].equals("NowplayExample")) { type = NowplayExample.class; target = NowplayExample.instance(); }
        else throw new IllegalArgumentException("unknown line: " + w[0]);
        call(type, target, name[name.length - 1], Arrays.copyOfRange(w, 1, w.length), main);
    }

    /**
     * A finger down at one point, moved to the other in that many steps some 20 ms apart, and lifted
     * there, through the normal dispatch of the topmost window that takes touches at the first point.
     */
    private void touch(float[] from, float[] to, int moves) throws InterruptedException {
        View root = topWindow(from, false);
        if (root == null) throw new IllegalStateException("no window there");
        // a touch puts the device in touch mode, for the windows there and those added later
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        for (View v : windows) v.getViewRootImpl().touchModeChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= moves + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float k = Math.min(1f, i / (float) Math.max(1, moves));
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, from[0] + (to[0] - from[0]) * k, from[1] + (to[1] - from[1]) * k, 0);
            Rect f = frame(root); // where the window is now: a dragged window moves under the finger
            e.offsetLocation(-f.left, -f.top);
            root.getViewRootImpl().dispatchInputEvent(e);
            tick(20);
        }
    }

    /** Calls the method of that name taking these arguments; arguments left out are null, as a page's script leaves them undefined. */
    private static void call(Class<?> type, Object target, String name, String[] args, Activity main) throws Exception {
        for (boolean exact : new boolean[] {true, false}) {
            for (Method m : type.getMethods()) {
                int n = m.getParameterTypes().length;
                if (!m.getName().equals(name) || (exact ? n != args.length : n < args.length)) continue;
                if ((target == null) != Modifier.isStatic(m.getModifiers())) continue;
                Object[] values = new Object[n];
                for (int i = 0; i < args.length; i++) values[i] = convert(args[i], m.getParameterTypes()[i], main);
                m.setAccessible(true);
                Object result = m.invoke(target, values);
                if (m.getReturnType() != void.class) print(result);
                return;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    private static Object convert(String s, Class<?> t, Activity main) {
        if (s.equals("activity") && (Context.class.isAssignableFrom(t))) return main;
        if (t == int.class || t == Integer.class) return Integer.parseInt(s);
        if (t == long.class || t == Long.class) return Long.parseLong(s);
        if (t == float.class || t == Float.class) return Float.parseFloat(s);
        if (t == double.class || t == Double.class) return Double.parseDouble(s);
        if (t == boolean.class || t == Boolean.class) return Boolean.parseBoolean(s);
        if (s.equals("null")) return null;
        if (t == File.class) return new File(s);
        return s;
    }

    private static void print(Object result) {
        if (result != null && result.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(result); i++) System.out.println("= [" + i + "] " + Array.get(result, i));
        } else {
            System.out.println("= " + result);
        }
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            long now = rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (a.getTriggerAtMs() <= now) {
                System.out.println("[host] alarm fires");
                alarms.fireAlarm(a);
            }
        }
    }

    /**
     * Lets that much time pass: the main looper's clock follows the wall clock, the alarms that fall
     * due fire and the looper runs (the replies of background threads come through it). Then reports the host.
     */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do tick(end - System.currentTimeMillis()); while (System.currentTimeMillis() < end);
        report();
    }

    /** Up to 20 ms pass: the main looper's clock follows the wall clock, due alarms fire, the looper runs, the windows are drawn. */
    private void tick(long ms) throws InterruptedException {
        Thread.sleep(Math.max(1, Math.min(20, ms)));
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        fireDueAlarms();
        for (View v : windows) v.draw(new Canvas()); // a device draws frames, which run the views' scrolling
    }

    private void report() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("[host] activity started " + started.getComponent().getShortClassName() + " data=" + started.getData());
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                activities.add(Robolectric.buildActivity(c, started).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("[host] no such activity here");
            }
        }
        for (ActivityController<? extends Activity> a : new ArrayList<>(activities.subList(1, activities.size()))) {
            if (!a.get().isFinishing()) continue;
            a.pause().stop().destroy();
            activities.remove(a);
            System.out.println("[host] activity finished " + a.get().getClass().getSimpleName());
        }
        for (Map.Entry<String, ServiceController<? extends Service>> s : new ArrayList<>(Services.started.entrySet())) {
            if (!shadowOf(s.getValue().get()).isStoppedBySelf()) continue;
            Services.started.remove(s.getKey()).destroy();
            System.out.println("[host] service stopped itself " + s.getKey());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            String state = d.isShowing() ? "shown" : "dismissed";
            if (!state.equals(seen.put(d, state))) System.out.println("[host] dialog " + state + " " + d.getClass().getSimpleName());
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : posted.subList(Math.min(notifications, posted.size()), posted.size())) {
            System.out.println("[host] notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = posted.size();
        List<Toast> toastsShown = shadowOf(app).getShownToasts();
        if (toastsShown.size() > toasts) System.out.println("[host] toast " + ShadowToast.getTextOfLatestToast());
        toasts = toastsShown.size();
        List<View> now = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        for (View v : now) {
            Rect f = frame(v), old = frames.put(v, f);
            String at = " at " + f.left + "," + f.top + " " + f.width() + "x" + f.height();
            if (old == null) System.out.println("[host] window added " + describe(v) + at);
            else if (old.left != f.left || old.top != f.top) System.out.println("[host] window moved " + v.getClass().getSimpleName() + at);
        }
        for (View v : windows) {
            if (now.contains(v)) continue;
            frames.remove(v);
            System.out.println("[host] window removed " + describe(v));
        }
        windows = now;
        View top = topWindow(null, true);
        if (top != focused) {
            if (focused != null && focused.getViewRootImpl() != null) focused.getViewRootImpl().windowFocusChanged(false);
            if (top != null) top.getViewRootImpl().windowFocusChanged(true);
            focused = top;
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (View v : now) webViews(v);
        WebView page = shownPage();
        if (page != null && page != shown) System.out.println("[host] page shown " + documents.get(page));
        shown = page;
    }

    private static String describe(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        String title = lp instanceof WindowManager.LayoutParams ? " \"" + ((WindowManager.LayoutParams) lp).getTitle() + "\" type=" + ((WindowManager.LayoutParams) lp).type : "";
        return v.getClass().getSimpleName() + title;
    }

    /** Where the window manager puts the window: its gravity and offset on the display, at its laid-out size. */
    private Rect frame(View root) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        Rect frame = new Rect();
        Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, screen.widthPixels, screen.heightPixels), lp.x, lp.y, frame);
        return frame;
    }

    /** The page on screen in the topmost window (a pager keeps the pages beside it off screen). */
    private WebView shownPage() {
        View top = topWindow(null, true);
        if (top == null) return null;
        for (WebView v : views(top, WebView.class)) if (v.isShown() && v.getGlobalVisibleRect(new Rect())) return v;
        return null;
    }

    /** The topmost shown window that takes touches at that point, or (point null) keys; null if none does. */
    private View topWindow(float[] point, boolean keys) {
        List<View> stack = new ArrayList<>(windows);
        stack.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        for (int i = stack.size() - 1; i >= 0; i--) {
            View v = stack.get(i);
            int flags = ((WindowManager.LayoutParams) v.getLayoutParams()).flags;
            if (!v.isShown() || (flags & (keys ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)) != 0) continue;
            if (point == null || frame(v).contains((int) point[0], (int) point[1])) return v;
        }
        return null;
    }

    /** The centre on the screen of the shown view with that text, or of the window of that class. */
    private float[] centreOf(String text) {
        for (View root : windows) {
            for (View v : views(root, View.class)) {
                boolean named = v == root && v.getClass().getSimpleName().equals(text);
                if (!v.isShown() || !(named || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) continue;
                int[] at = new int[2];
                v.getLocationInWindow(at);
                return new float[] {frame(root).left + at[0] + v.getWidth() / 2f, frame(root).top + at[1] + v.getHeight() / 2f};
            }
        }
        throw new IllegalArgumentException("nothing shown says " + text);
    }

    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    /**
     * Android's side of the app's started services: startService creates the service if it isn't
     * running and hands it the intent, stopService destroys it. Binding creates real services
     * through Robolectric's robolectric.bindRealServices.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        static final Map<String, ServiceController<? extends Service>> started = new LinkedHashMap<>();
        private static int startId;

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName component = super.startService(intent);
            System.out.println("[host] service started " + name(intent) + " " + intent.getExtras());
            new Handler(Looper.getMainLooper()).post(() -> {
                ServiceController<? extends Service> s = started.get(name(intent));
                if (s == null) {
                    s = Robolectric.buildService(serviceClass(intent), intent).create();
                    started.put(name(intent), s);
                }
                // Android numbers start IDs separately for each service record, from 1. Here a
                // single static counter is shared by all services and is never reset, so a
                // service's first start can get an ID above 1.
                s.withIntent(intent).startCommand(0, ++startId);
            });
            return component;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            ServiceController<? extends Service> s = started.remove(name(intent));
            if (s != null) {
                s.destroy();
                System.out.println("[host] service stopped " + name(intent));
            }
            return super.stopService(intent) || s != null;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            System.out.println("[host] service bound " + name(intent));
            return super.bindService(intent, connection, flags);
        }

        private static String name(Intent intent) {
            return intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf('.') + 1);
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Service> serviceClass(Intent intent) {
            try {
                return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * A device's WebView engine hands these view calls back to the view itself; Robolectric's has no
     * engine and drops them, so its pages got no size, focus or keys.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            Shadow.directlyOn(real, View.class, "onMeasure", ClassParameter.from(int.class, widthSpec), ClassParameter.from(int.class, heightSpec));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left), ClassParameter.from(int.class, top),
                    ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            return Shadow.directlyOn(real, ViewGroup.class, "requestFocus", ClassParameter.from(int.class, direction), ClassParameter.from(Rect.class, previouslyFocusedRect));
        }

        @Implementation
        protected View findFocus() {
            return Shadow.directlyOn(real, ViewGroup.class, "findFocus");
        }

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            return Shadow.directlyOn(real, ViewGroup.class, "dispatchKeyEvent", ClassParameter.from(KeyEvent.class, event));
        }
    }

    private void webViews(View v) {
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url != null && !url.equals(seen.put(v, url))) System.out.println("[host] WebView loads " + url);
            if (url != null && !url.startsWith("javascript:")) documents.put(v, url);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i));
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
