package com.amazon.whisperlink.service.wifi.credshare.lib;

/**
 * The key of a saved Wi-Fi network can't be read.
 */
public class PasswordNotAccessibleException extends Exception {

    public PasswordNotAccessibleException(String message) {
        super(message);
    }
}
