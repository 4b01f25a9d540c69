// Stand-in for the Facebook SDK's TokenCachingStrategy: only a parameter type of Session.restoreSession here.
package com.facebook;

/**
 * Empty here, while the Facebook SDK's class declares abstract load(), save(Bundle) and clear().
 */
public abstract class TokenCachingStrategy {
}
