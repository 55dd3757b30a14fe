// Stand-in for Google Analytics' Tracker (play-services-analytics is not served). Nothing calls
// any of its members.
package com.google.android.gms.analytics;

public class Tracker {
}
