/*
 * Leaves every WebChromeClient callback at its default behaviour.
 */
package com.weltetor.app;

import android.webkit.WebChromeClient;

final class AppWebChromeClient extends WebChromeClient {
}
