/*
 * Checks how the core reacts to the sign-in service's account broadcasts: adding an account stores
 * its id and name in the device info, a property change updates the friendly name, and removal
 * clears the account and revokes the level-1000 trusted record while the level-100 one stays.
 * deviceInfo reads one column through the content resolver, and broadcast sends an intent and runs
 * the main looper so the receivers have acted before the test asserts.
 */
package com.amazon.whisperlink.core.android;

import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.Cursor;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.port.android.WhisperLinkDeviceInfo;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RegistrationEventHandlerTest {

    private static String deviceInfo(String column) {
        Cursor cursor = context().getContentResolver().query(WhisperLinkDeviceInfo.Device.DEVICE_URI,
                new String[] { column }, null, null, null);
        // Reads the first row only; the query returns one column, so index 0 is that column.
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    private static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        // Robolectric delivers broadcasts on the main looper; without idling it the receivers
        // would not yet have run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void accountEventsRefreshTheDeviceInfoAndRemovalRevokesFamilyAuthorisations() throws Exception {
        CoreTestSupport.startCore();
        AuthenticationData auth = PlatformCoreManager.getPlatform().getAuthData();
        // Two trusted records at levels 1000 and 100; after removal only the level-100 one is
        // expected to remain.
        auth.createTrustedAuthRecord(1000, new Device().setUuid("family-device"));
        auth.createTrustedAuthRecord(100, new Device().setUuid("guest-device"));

        broadcast(new Intent("com.amazon.dcp.sso.action.account.added")
                .putExtra("authAccount", "Den TV")
                .putExtra("com.amazon.dcp.sso.property.account.acctId", "amzn1.account.A"));
        assertEquals("amzn1.account.A", deviceInfo("account"));
        // The local device's friendly name changes later than the provider column, hence the wait
        // instead of a direct assertion.
        await(() -> "Den TV".equals(WhisperLinkUtil.getLocalDevice(false).getFriendlyName()));

        broadcast(new Intent("com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed")
                .putExtra("com.amazon.dcp.sso.property.devicename", "Kitchen TV")
                .putExtra("new.account.property.changed", "amzn1.account.A"));
        assertEquals("Kitchen TV", deviceInfo("friendlyName"));

        broadcast(new Intent("com.amazon.dcp.sso.action.account.removed"));
        assertNull(deviceInfo("account"));
        // getCurrentLevels maps each device uuid to its level; only guest-device at 100 is left.
        assertEquals(Collections.singletonMap("guest-device", 100), auth.getCurrentLevels());
    }
}
