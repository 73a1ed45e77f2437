// Stand-in for Google Play services' Plus: only the names the sign-in client is built with.
package com.google.android.gms.plus;

/**
 * Holds plain strings, unlike Google Play services, where API is an Api object and
 * SCOPE_PLUS_LOGIN a Scope.
 */
public class Plus {
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
