/*
 * Gives the platform's DescriptionFactory interface the concrete description types from this
 * package: service parameters become a ServiceDescription, and DIAL application parameters become
 * a DialApplicationDescription. It holds no state, and each call builds a new object from the
 * parameters it is given.
 */
package com.amazon.whisperlink.core.android;

import com.amazon.whisperlink.core.android.dial.DialApplicationDescription;
import com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription;
import com.amazon.whisperlink.internal.LazyStartableServiceDescription;
import com.amazon.whisperlink.platform.DescriptionFactory;
import com.amazon.whisperlink.platform.DialApplicationDescriptionParameters;
import com.amazon.whisperlink.platform.ServiceDescriptionParameters;

class AmazonDescriptionFactoryImpl implements DescriptionFactory {

    @Override
    public LazyStartableServiceDescription createLazyStartableServiceDescription(
            ServiceDescriptionParameters descriptionParams) {
        return new ServiceDescription(descriptionParams);
    }

    @Override
    public LazyStartableDialApplicationDescription createLazyStartableDialApplicationDescription(
            DialApplicationDescriptionParameters descriptionParams) {
        return new DialApplicationDescription(descriptionParams);
    }
}
