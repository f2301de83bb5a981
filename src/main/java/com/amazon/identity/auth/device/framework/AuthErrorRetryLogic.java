package com.amazon.identity.auth.device.framework;

import com.amazon.identity.auth.device.utils.JSONHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * A class that will look for the amazon error and determine if
 * the error signifies a retry.
 *
 * @see RetryLogic
 */
public class AuthErrorRetryLogic extends RetryLogic {

    private final AuthEndpointErrorParser mAuthEndpointErrorParser = new AuthEndpointErrorParser();

    @Override
    public boolean shouldRetry(final HttpURLConnection httpURLConnection)
            throws IOException {

        boolean shouldRetry = false;

        // if response code is failure, notice it.
        final int responseCode = httpURLConnection.getResponseCode();
        if (mAuthEndpointErrorParser.isFailure(responseCode)) {
            // look for the json formatted error
            final JSONObject json = JSONHelpers.toJson(httpURLConnection);
            final AuthEndpointErrorParser.AuthEndpointError error = mAuthEndpointErrorParser.parse(
                    json);

            // did we find the amazon error json object? Should we retry?
            if ((null != error) && error.shouldRetry() ) {
                // then yes!
                shouldRetry = true;
            }
        }
        return shouldRetry;
    }
}
