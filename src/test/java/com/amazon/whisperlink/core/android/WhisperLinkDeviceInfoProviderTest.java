/*
 * Queries the device content provider at WhisperLinkDeviceInfo.Device.DEVICE_URI and checks its
 * single row: a 32-character uppercase hex uuid, a friendly name ending " ANDROID)", type 0,
 * manufacturer "Generic", empty JSON capabilities, and the name of a signed-in account of the MAP
 * account type. The query helper fails the test when the cursor has no first row.
 */
package com.amazon.whisperlink.core.android;

import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.whisperlink.port.android.WhisperLinkDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhisperLinkDeviceInfoProviderTest {

    private static Cursor query(String[] projection, String selection) {
        Cursor cursor = context().getContentResolver().query(WhisperLinkDeviceInfo.Device.DEVICE_URI, projection,
                selection, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void answersTheDevicesRowFromDeviceInfoAndTheSignedInAccount() throws Exception {
        // Only an account of MAPAccountManager.ACCOUNT_TYPE is added; its name is what the
        // "account" column must come to report.
        shadowOf(AccountManager.get(context())).addAccount(new Account("amzn1.account.A", MAPAccountManager.ACCOUNT_TYPE));

        Cursor row = query(null, null);
        assertTrue(row.getString(row.getColumnIndexOrThrow("uuid")).matches("[0-9A-F]{32}"));
        assertTrue(row.getString(row.getColumnIndexOrThrow("friendlyName")).endsWith(" ANDROID)"));
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow("type")));
        assertEquals("Generic", row.getString(row.getColumnIndexOrThrow("manufacturer")));
        assertEquals("{}", row.getString(row.getColumnIndexOrThrow("capabilities")));
        // The account may show up later than the other columns, so the query is repeated, each
        // time projecting just "account", until it matches.
        await(() -> "amzn1.account.A".equals(query(new String[] { "account" }, null).getString(0)));

        // The selection is not looked at; a column the provider does not know reads null.
        Cursor odd = query(new String[] { "model", "no_such_column" }, "no_such_column = 1");
        assertEquals("Android", odd.getString(0));
        assertNull(odd.getString(1));
    }
}
