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
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayUnity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kr.co.ellevia.StoryOfSea.FishingMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class EngineConsole {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Object, String> seen = new IdentityHashMap<>();
    private List<View> windows = new ArrayList<>();
    private int notifications, toasts;
    private long waitedMs;
    private Application app;

    @Test
    public void play() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("name the calls file: -Dcalls=<file>");
        GameServerStandIn game = GameServerStandIn.start(0);
        TrackingStandIn tracking = TrackingStandIn.start(0);
        NowplayApiStandIn api = NowplayApiStandIn.start(0);
        System.setProperty("storyofsea.server.host", "127.0.0.1");
        System.setProperty("storyofsea.server.port", String.valueOf(game.port()));
        System.setProperty("storyofsea.tracking.url", tracking.url());
        System.setProperty("nowplay.api.url", api.url());
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try (BufferedReader in = new BufferedReader(new FileReader(calls))) {
            System.out.println("> start FishingMainActivity");
            activities.add(Robolectric.buildActivity(FishingMainActivity.class).setup());
            settle(300);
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
                settle(300);
            }
        } finally {
            game.close();
            tracking.close();
            api.close();
        }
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
            case "wait": {
                long ms = (long) (Double.parseDouble(w[1]) * 1000);
                long real = Math.min(ms, 3000);
                waitedMs += ms;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                fireDueAlarms();
                settle(real);
                return;
            }
            case "pause": activities.get(0).pause(); return;
            case "resume": activities.get(0).resume(); return;
            case "destroy": activities.get(0).pause().stop().destroy(); return;
            case "back": {
                ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
                top.get().onBackPressed();
                if (top.get().isFinishing() && activities.size() > 1) {
                    top.pause().stop().destroy();
                    activities.remove(top);
                    System.out.println("[host] activity finished " + top.get().getClass().getSimpleName());
                } else {
                    System.out.println("[host] " + top.get().getClass().getSimpleName() + " still running, finishing=" + top.get().isFinishing());
                }
                return;
            }
            default:
        }
        int dot = w[0].indexOf('.');
        if (dot < 0) throw new IllegalArgumentException("unknown line: " + w[0]);
        String cls = w[0].substring(0, dot), name = w[0].substring(dot + 1);
        Class<?> type;
        Object target = null;
        if (cls.equals("FishingMainActivity")) type = FishingMainActivity.class;
        else if (cls.equals("Nowplay")) type = Nowplay.class;
        else if (cls.equals("NowplayUnity")) { type = NowplayUnity.class; target = NowplayUnity.instance(); }
        else throw new IllegalArgumentException("unknown class: " + cls);
        String[] args = Arrays.copyOfRange(w, 1, w.length);
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
            if ((target == null) != Modifier.isStatic(m.getModifiers())) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) values[i] = convert(args[i], m.getParameterTypes()[i], main);
            Object result = m.invoke(target, values);
            if (m.getReturnType() != void.class) print(result);
            return;
        }
        throw new NoSuchMethodException(w[0] + " with " + args.length + " arguments");
    }

    private static Object convert(String s, Class<?> t, Activity main) {
        if (s.equals("activity") && (Context.class.isAssignableFrom(t))) return main;
        if (t == int.class || t == Integer.class) return Integer.parseInt(s);
        if (t == long.class || t == Long.class) return Long.parseLong(s);
        if (t == float.class || t == Float.class) return Float.parseFloat(s);
        if (t == double.class || t == Double.class) return Double.parseDouble(s);
        if (t == boolean.class || t == Boolean.class) return Boolean.parseBoolean(s);
        if (s.equals("null")) return null;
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
            long now = rtc ? System.currentTimeMillis() + waitedMs : SystemClock.elapsedRealtime();
            if (a.getTriggerAtMs() <= now) {
                System.out.println("[host] alarm fires");
                alarms.fireAlarm(a);
            }
        }
    }

    /** Runs the main looper for a while (the replies of background threads come through it), then reports the host. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        report();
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
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("[host] service started " + started.getComponent().getShortClassName() + " " + started.getExtras());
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
        List<Toast> shown = shadowOf(app).getShownToasts();
        if (shown.size() > toasts) System.out.println("[host] toast " + ShadowToast.getTextOfLatestToast());
        toasts = shown.size();
        List<View> now = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        for (View v : now) if (!windows.contains(v)) System.out.println("[host] window added " + describe(v));
        for (View v : windows) if (!now.contains(v)) System.out.println("[host] window removed " + describe(v));
        windows = now;
        for (View v : now) webViews(v);
    }

    private static String describe(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        String title = lp instanceof WindowManager.LayoutParams ? " \"" + ((WindowManager.LayoutParams) lp).getTitle() + "\" type=" + ((WindowManager.LayoutParams) lp).type : "";
        return v.getClass().getSimpleName() + title;
    }

    private void webViews(View v) {
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url != null && !url.equals(seen.put(v, url))) System.out.println("[host] WebView loads " + url);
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
