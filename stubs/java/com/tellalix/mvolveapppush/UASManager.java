// Stand-in for the push client's second service, not the real one: its servers can't be had,
// so nothing registers and there is no token.
package com.tellalix.mvolveapppush;

public class UASManager {

	public static String getToken() {
		return null;
	}
}
