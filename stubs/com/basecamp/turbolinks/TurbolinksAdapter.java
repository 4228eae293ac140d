/*
 * Stand-in for the Turbolinks adapter interface (com.basecamp:turbolinks is not served here): what a
 * TurbolinksSession reports to the screen that shows it.
 */
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {
    void onPageFinished();

    void onReceivedError(int errorCode);

    void pageInvalidated();

    void requestFailedWithStatusCode(int statusCode);

    void visitCompleted();

    void visitProposedToLocationWithAction(String location, String action);
}
