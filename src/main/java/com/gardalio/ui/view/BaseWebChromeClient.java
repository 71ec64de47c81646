package com.gardalio.ui.view;

/**
 * Base of the browser's chrome clients; subclasses answer the page's prompts (such as the
 * geolocation prompt) in the wrapper application's own UI.
 */
public class BaseWebChromeClient extends WSSWebChromeClient {
}
