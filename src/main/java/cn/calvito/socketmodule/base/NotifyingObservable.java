/*
 * Observable that always delivers a notification.
 */
package cn.calvito.socketmodule.base;

import java.util.Observable;

public class NotifyingObservable extends Observable {
	/**
	 * 数据变化后，主动通知侦听器
	 */
	public void notifyChanged(Object data) {
		// java.util.Observable skips notifyObservers unless the changed flag is set, so it must be
		// set first.
		setChanged();
		notifyObservers(data);
	}
}
