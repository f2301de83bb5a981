package com.amazon.whisperlink.core.android;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

/**
 * Content provider subclass for the MAP API.
 * 
 * This class has no content and only defines the content provider authority for MAP.
 */
public class WPMAPInformationProvider extends MAPInformationProvider {
    /**
     * Authority for this content provider.
     */
    public static final String AUTHORITIES = "com.amazon.identity.auth.device.MapInfoProvider.wp";   
}
