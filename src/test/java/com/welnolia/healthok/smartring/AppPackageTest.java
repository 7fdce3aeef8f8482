/*
 * Checks the packaged app as Robolectric loads it: how the module's permission requests reach the
 * Activity, the manifest's declared permissions against PermissionPolicy, the two wxapi entry
 * activities, and the app name and icon resources. Each test gets its own Phone. Its host drives
 * the real SmartRingModule, and phone.call returns the module's answer as a map.
 */
package com.welnolia.healthok.smartring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welnolia.healthok.R;
import com.welnolia.healthok.wxapi.WXEntryActivity;
import com.welnolia.healthok.wxapi.WXPayEntryActivity;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The packaged manifest and resources, and what the module asks of the system with them. */
@RunWith(RobolectricTestRunner.class)
public class AppPackageTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with a fresh Phone and
     * nothing granted.
     */
    private final Phone phone = new Phone();

    @Test
    public void requestPermissionsAsksTheActivityOnlyForWhatIsMissing() {
        // Nothing is granted yet, so asking for the scan set must open the system dialog rather
        // than answer granted.
        Map<String, Object> requested = phone.call("requestPermissions", "scan");
        assertEquals("PERMISSION_REQUESTED", requested.get("state"));
        List<String> missing = Arrays.asList("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT");
        assertEquals(missing, requested.get("missing"));
        // Robolectric records the request the module made through the Activity, so the exact
        // permission list and its order can be compared.
        ShadowActivity.PermissionsRequest request =
                shadowOf(phone.activity).getLastRequestedPermission();
        assertArrayEquals(missing.toArray(), request.requestedPermissions);

        phone.grant();
        assertEquals("PERMISSION_GRANTED", phone.call("requestPermissions", "scan").get("state"));
        // The same request object as before shows that the second, already granted call opened no
        // new dialog.
        assertEquals(request, shadowOf(phone.activity).getLastRequestedPermission());
    }

    @Test
    public void requestPermissionsNeedsAnActivity() {
        // A UniSDKInstance built on the Application rather than an Activity leaves the module
        // nothing to show a dialog on. It must answer denied with a reason code instead of
        // throwing.
        phone.host.module.mUniSDKInstance = new UniSDKInstance(phone.activity.getApplication());
        Map<String, Object> answer = phone.call("requestPermissions", "connect");
        assertEquals("PERMISSION_REQUEST_UNAVAILABLE", answer.get("code"));
        assertEquals("PERMISSION_DENIED", answer.get("state"));
    }

    @Test
    public void manifestDeclaresEveryRequestedPermissionAndNoForbiddenOne() throws Exception {
        // GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission entries.
        PackageInfo info = phone.activity.getPackageManager().getPackageInfo(
                "com.welnolia.healthok", PackageManager.GET_PERMISSIONS);
        List<String> declared = Arrays.asList(info.requestedPermissions);
        assertTrue(declared.containsAll(PermissionPolicy.scanPermissions()));
        assertTrue(declared.containsAll(PermissionPolicy.connectPermissions()));
        // The scan set for SDK 30 is checked as well, since PermissionPolicy gives it separately
        // from the default scan set.
        assertTrue(declared.containsAll(PermissionPolicy.scanPermissionsForSdk(30)));
        for (String forbidden : PermissionPolicy.forbiddenPermissions()) {
            assertFalse(forbidden, declared.contains(forbidden));
        }
    }

    @Test
    public void weChatCallbacksStartFromTheManifestAndClose() throws Exception {
        for (Class<? extends Activity> type
                : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
            ActivityInfo info = phone.activity.getPackageManager().getActivityInfo(
                    new ComponentName(phone.activity, type), 0);
            assertTrue(info.exported);
            assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());
            // Each entry activity is started with an explicit Intent. setup runs it through
            // resume, and by then it must already be finishing.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    type, new Intent(phone.activity, type)).setup();
            assertTrue(controller.get().isFinishing());
        }
        // Built with no Intent at all, the pay entry must still finish, with RESULT_CANCELED as
        // its result.
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }

    @Test
    public void resourcesKeepTheIdsThatRJavaGives() {
        assertEquals("HealthOK", phone.activity.getString(R.string.app_name));
        assertNotNull(phone.activity.getDrawable(R.drawable.icon));
        // loadLabel reads the label the manifest gives the application, so the manifest and the
        // string resource must agree.
        assertEquals("HealthOK", phone.activity.getApplicationInfo()
                .loadLabel(phone.activity.getPackageManager()).toString());
    }
}
