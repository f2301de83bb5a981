/*
 * Binds to the core's DIAL service to get its AmazonUpnpService and switches its reaction mode. In
 * Passive mode a search for the DIAL target is answered but one for upnp:rootdevice is not. In
 * Active mode the rootdevice search is answered too.
 */
package com.amazon.whisperlink.core.android.dial;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.explorers.AmazonUpnpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialServerPassiveTest {

    @Test
    public void aPassiveStackAnswersOnlyDialSearches() throws Exception {
        AmazonUpnpService upnp = (AmazonUpnpService) DialServerTest.startCoreAndDialServer()
                .onBind(new Intent(CoreTestSupport.DIAL_SERVICE_ACTION));
        String appUrl = DialServerTest.appUrl();

        upnp.setReactionMode(AmazonUpnpService.ReactionMode.Passive);
        assertNotNull(DialServerTest.search(DialServerTest.DIAL_SEARCH_TARGET, appUrl, 5000));
        // A missing answer is only known once the wait runs out, so a shorter 2000 ms wait keeps
        // the test quick.
        assertNull(DialServerTest.search("upnp:rootdevice", appUrl, 2000));

        upnp.setReactionMode(AmazonUpnpService.ReactionMode.Active);
        assertNotNull(DialServerTest.search("upnp:rootdevice", appUrl, 5000));
    }
}
