/*
 * Holds one instance, created lazily the first time InstanceHolder is initialized.
 */
package com.mivorio.dev663676.app661982;

public final class SingletonHolder {
	private SingletonHolder() {
	}

	static final class InstanceHolder {
		public static final SingletonHolder INSTANCE = new SingletonHolder();
	}
}
