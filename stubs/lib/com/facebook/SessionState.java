// Stand-in for the Facebook SDK's SessionState: the states a Session goes through.
package com.facebook;

/**
 * Plain constants only: the Facebook SDK's enum also offers isOpened() and isClosed().
 */
public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
