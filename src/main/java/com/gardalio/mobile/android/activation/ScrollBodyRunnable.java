package com.gardalio.mobile.android.activation;

/**
 * Scrolls the page body of the owner's web view back to the far left.
 */
class ScrollBodyRunnable implements Runnable {
    final ActivationControl owner;
    
    ScrollBodyRunnable(ActivationControl owner) {
        this.owner = owner;
    }
      
    @Override
    public void run() {
        // Sets the body's horizontal scroll offset to 99999, which the browser clamps to the
        // largest offset the page allows. The script relies on jQuery being present on the page.
        owner.webView.loadUrl("javascript:$(\"body\").scrollLeft(99999)");
    }
}
