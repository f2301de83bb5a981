/*
 * Exercises the settings content provider in two tests. The first writes
 * activity_discoverable=false through the provider's update. It then waits for the ActivityStore
 * singleton to enter private mode and checks that WhisperLinkSettingsManager reads the setting as
 * not public. It also checks that a query returns one row whatever its selection. The second
 * records a guest acceptance through the settings manager and checks that
 * GuestAccountInfoProviderImpl.listenForRequest answers true for that device well before its
 * 60-second limit.
 */
package com.amazon.whisperlink.core.android;

import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.whisperlink.android.util.WhisperLinkSettingsManager;
import com.amazon.whisperlink.core.activity.ActivityStore;
import com.amazon.whisperlink.core.android.feature.GuestAccountInfoProviderImpl;
import com.amazon.whisperlink.service.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WhisperLinkSettingsProviderTest {

    @Test
    public void hidingActivitiesPutsTheCoreInPrivateMode() throws Exception {
        CoreTestSupport.startCore();
        // Precondition: once the core is started, activities are public, so the change below is
        // observable.
        assertTrue(new WhisperLinkSettingsManager(context()).isActivityPublic());

        ContentValues values = new ContentValues();
        values.put("activity_discoverable", false);
        // The update reports one row changed, the provider's single settings row.
        assertEquals(1, context().getContentResolver().update(WhisperLinkSettingsManager.SETTINGS_URI, values, null, null));
        // The provider's change reaches ActivityStore asynchronously, so private mode is polled
        // for rather than asserted at once.
        await(() -> ActivityStore.getSingletonInstance().isInPrivateMode());
        assertFalse(new WhisperLinkSettingsManager(context()).isActivityPublic());

        // The provider has one row whatever the selection; a column it does not know reads null.
        Cursor cursor = context().getContentResolver().query(WhisperLinkSettingsManager.SETTINGS_URI,
                new String[] { "activity_discoverable", "no_such_column" }, "no_such_column = ?", new String[] { "x" }, null);
        assertTrue(cursor.moveToFirst());
        // The stored boolean reads back from the cursor as the string "false".
        assertEquals("false", cursor.getString(0));
        assertNull(cursor.getString(1));
    }

    @Test
    public void aDeviceAlreadyLetInAsAGuestIsToldSoAtOnce() throws Exception {
        Device guest = new Device().setUuid("guest");
        new WhisperLinkSettingsManager(context()).acceptNewGuestRequest(guest);
        GuestAccountInfoProviderImpl guests = new GuestAccountInfoProviderImpl(context());
        AtomicBoolean allowed = new AtomicBoolean();
        // listenForRequest may block up to 60000 ms, so it runs on its own daemon thread, which
        // cannot keep the JVM alive if it hangs.
        Thread listener = new Thread(() -> allowed.set(guests.listenForRequest(guest, 60000)));
        listener.setDaemon(true);
        listener.start();
        // The join waits at most 5000 ms; a listener still blocked then leaves allowed false and
        // the assertion fails, showing the answer did not come at once.
        listener.join(5000);
        assertTrue(allowed.get());
    }
}
