package com.pelberix.cex.telenor;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
