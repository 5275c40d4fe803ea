/*
 * Holds permission name strings as constants in a nested class.
 */
package com.pelberix.cex.telenor;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.pelberix.cex.i_adr.permission.MAPS_RECEIVE";
	}
}
