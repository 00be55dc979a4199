/*
 * A volatile ready flag, so threads see each other's updates.
 */
package com.telvivia.newserver;

public class SyncObject {

	private volatile boolean isReady;

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public boolean isReady() {
		return isReady;
	}

}
