// Stands in for Google Play services' Scope (com.google.android.gms.common.api): an OAuth scope; the
// stand-in client asks for no sign-in.
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String scopeUri) {
	}
}
