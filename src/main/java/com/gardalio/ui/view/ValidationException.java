package com.gardalio.ui.view;

/**
 * Thrown by {@link WSSWebView#fillFields} when the data handed to the page fails validation; the
 * message gives the reason.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
