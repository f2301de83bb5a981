/*
 * Checks that the authority WPMAPInformationProvider.AUTHORITIES resolves to a
 * WPMAPInformationProvider running in this process, and that querying the authority's bare URI
 * yields a null cursor.
 */
package com.amazon.whisperlink.core.android;

import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WPMAPInformationProviderTest {

    @Test
    public void theSignInAuthorityIsServedByTheCoresProviderWithoutContent() throws Exception {
        ContentProviderClient client = context().getContentResolver()
                .acquireContentProviderClient(WPMAPInformationProvider.AUTHORITIES);
        // getLocalContentProvider is non-null only for a provider in the calling process, so this
        // also shows the provider is not remote.
        assertTrue(client.getLocalContentProvider() instanceof WPMAPInformationProvider);
        assertNull(client.query(Uri.parse("content://" + WPMAPInformationProvider.AUTHORITIES), null, null, null, null));
    }
}
