/*
 * Holds permission name strings as constants in a nested class.
 */
package com.privera.android.horque;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.privera.google.free.bops.permission.C2D_MESSAGE";
	}
}
