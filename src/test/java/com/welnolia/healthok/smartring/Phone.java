package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.welnolia.healthok.example.UniAppHost;
import com.welnolia.healthok.stubs.F01Ring;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** A phone with the app open, its uni-app host and an F01 ring nearby, for the job tests. */
final class Phone {
    static final String MAC = "A4:C1:38:12:34:56";
    static final String TIME_SYNC_REPLY = "DC010205031LT";

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final UniAppHost host = new UniAppHost(activity, null);
    final F01Ring ring = host.ring;

    /** The module's first answer to a JS call. */
    Map<String, Object> call(String method, Object... args) {
        return host.call(method, args).value();
    }

    void grant() {
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
    }

    void waitMillis(long millis) {
        host.waitMillis(millis);
    }

    /** Listens, scans and sees the ring; returns its candidateRef. */
    String candidate() {
        call("listen");
        grant();
        call("startScan");
        ring.advertise("F01", MAC, -60);
        waitMillis(0);
        return (String) last("candidate").get("candidateRef");
    }

    /** Connected and subscribed: IDENTITY_READ with the credential captured. */
    void identityRead() {
        call("connect", candidate());
        waitMillis(100);
        assertEquals("IDENTITY_READ", state());
    }

    /** Bound, time synced and settings read: HISTORY_SYNC. */
    void historySync() {
        identityRead();
        bindAndSync();
    }

    /** From IDENTITY_READ: takes the credential, binds and lets the ring confirm the time. */
    void bindAndSync() {
        call("consumeBindCredential");
        call("confirmBinding");
        waitMillis(2100);
        ring.send("DC01", TIME_SYNC_REPLY);
        waitMillis(1500);
        assertEquals("HISTORY_SYNC", state());
    }

    /** The ring sends these frames on DC02 and they are handled. */
    void send(String... frames) {
        for (String frame : frames) {
            ring.send("DC02", frame);
        }
        waitMillis(0);
    }

    /** The latest frame the ring got on DC02. */
    String lastFrame() {
        return ring.received.get(ring.received.size() - 1);
    }

    /** The latest event of that type, or null. */
    Map<String, Object> last(String type) {
        for (int index = host.events.size() - 1; index >= 0; index--) {
            if (type.equals(host.events.get(index).get("type"))) {
                return host.events.get(index);
            }
        }
        return null;
    }

    List<Map<String, Object>> events(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : host.events) {
            if (type.equals(event.get("type"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** State and code of each state event so far, as "STATE" or "STATE/CODE". */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Map<String, Object> event : events("state")) {
            states.add(event.get("state") + (event.containsKey("code") ? "/" + event.get("code") : ""));
        }
        return states;
    }

    String state() {
        return (String) call("sessionState").get("state");
    }
}
