package com.welnolia.healthok.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.welnolia.healthok.smartring.SmartRingModule;
import com.welnolia.healthok.stubs.F01Ring;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the uni-app runtime's part, on Robolectric: it creates the real SmartRingModule in an
 * Activity, calls its @UniJSMethod methods as JavaScript would and prints every answer and event.
 * A script drives it, one step a line:
 * <pre>
 *   grant PERMISSION...              the user's answer to the system dialog
 *   call METHOD [ARG...]             $candidateRef, $listenerGeneration: the latest value seen
 *   ring advertise NAME MAC RSSI | ring send DC01|DC02 FRAME | ring drop STATUS
 *   wait MS                          lets the main looper run that long
 * </pre>
 */
public final class UniAppHost {
    public final SmartRingModule module = new SmartRingModule();
    public final F01Ring ring = new F01Ring();
    /** Every event the listen callback received. */
    public final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, Object> latest = new HashMap<>();
    private final Activity activity;
    private final PrintStream out;

    public UniAppHost(Activity activity, PrintStream out) {
        this.activity = activity;
        this.out = out;
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // The phone's Bluetooth is on, as a user would have it for the ring.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ring.onReceived = frame -> print("ring got " + frame);
    }

    /** Calls the module's JS method with the callback that JavaScript would hand it. */
    public Answer call(String method, Object... args) {
        Answer answer = new Answer(method);
        for (Method candidate : SmartRingModule.class.getMethods()) {
            if (candidate.getName().equals(method)
                    && candidate.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = candidate.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int index = 0; index < args.length; index++) {
                    values[index] = convert(args[index], types[index]);
                }
                values[types.length - 1] = answer;
                try {
                    candidate.invoke(module, values);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                } catch (InvocationTargetException exception) {
                    // The runtime reports a method that throws as a JS error.
                    print("error " + method + " " + exception.getCause());
                }
                return answer;
            }
        }
        throw new IllegalArgumentException("no JS method " + method);
    }

    /** Lets the main looper run for that long, as time passes on a phone. */
    public void waitMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void run(List<String> script) {
        for (String line : script) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            print("> " + line.trim());
            switch (words[0]) {
                case "grant":
                    for (int index = 1; index < words.length; index++) {
                        shadowOf(activity.getApplication()).grantPermissions(
                                words[index].contains(".")
                                        ? words[index] : "android.permission." + words[index]);
                    }
                    break;
                case "call":
                    Object[] args = new Object[words.length - 2];
                    for (int index = 2; index < words.length; index++) {
                        args[index - 2] = words[index].startsWith("$")
                                ? latest(words[index].substring(1)) : words[index];
                    }
                    call(words[1], args);
                    break;
                case "ring":
                    ring(words);
                    break;
                case "wait":
                    waitMillis(Long.parseLong(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
        }
    }

    private void ring(String[] words) {
        switch (words[1]) {
            case "advertise":
                ring.advertise(words[2], words[3], Integer.parseInt(words[4]));
                break;
            case "send":
                ring.send(words[2], words[3]);
                break;
            case "drop":
                ring.drop(Integer.parseInt(words[2]));
                break;
            default:
                throw new IllegalArgumentException("unknown ring step: " + words[1]);
        }
    }

    private Object latest(String name) {
        if (!latest.containsKey(name)) {
            throw new IllegalStateException("no " + name + " seen yet");
        }
        return latest.get(name);
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof String) || type == String.class) {
            return value;
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong((String) value);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt((String) value);
        }
        throw new IllegalArgumentException("cannot pass " + value + " as " + type);
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** The callback handed to one call: what the module answers, and events for listen. */
    public final class Answer implements UniJSCallback {
        public final List<Map<String, Object>> values = new ArrayList<>();
        private final String method;

        Answer(String method) {
            this.method = method;
        }

        /** The latest answer, or null before the module has answered. */
        public Map<String, Object> value() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }

        @Override
        public void invoke(Object data) {
            Map<String, Object> answer = remember(data);
            values.add(answer);
            print("callback " + method + " " + new TreeMap<>(answer));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            Map<String, Object> event = remember(data);
            events.add(event);
            print("event " + new TreeMap<>(event));
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> remember(Object data) {
            Map<String, Object> map = (Map<String, Object>) data;
            for (String key : Arrays.asList("candidateRef", "listenerGeneration")) {
                if (map.containsKey(key)) {
                    latest.put(key, map.get(key));
                }
            }
            return map;
        }
    }

    /** Runs a script file (example/session.txt by default) and prints what happens. */
    public static void main(String[] args) {
        System.setProperty("uniapp.script", args.length > 0 ? args[0] : "example/session.txt");
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric is the host's Android: it starts here, as JUnit runs this class. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws IOException {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            new UniAppHost(activity, System.out)
                    .run(Files.readAllLines(Paths.get(System.getProperty("uniapp.script"))));
        }
    }
}
