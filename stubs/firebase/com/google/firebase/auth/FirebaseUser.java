/*
 * Stand-in for Firebase (not served here): MainActivity only declares a field of this type.
 */
package com.google.firebase.auth;

public class FirebaseUser {
}
