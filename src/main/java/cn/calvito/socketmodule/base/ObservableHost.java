/*
 * Base for the TCP and UDP channels: each owns one NotifyingObservable and pushes event maps to
 * the observers registered here.
 */
package cn.calvito.socketmodule.base;

import java.util.Observer;

public class ObservableHost {
    protected NotifyingObservable observable;

    protected ObservableHost() {
        observable = new NotifyingObservable();
    }

    /**
     * 添加数据变化侦听。
     */
    public void addObserver(Observer listener) {
        // Null listeners are dropped here because Observable.addObserver throws on null.
        if (listener != null)
            observable.addObserver(listener);
    }

    /**
     * 移除数据变换侦听。
     */
    public void removeObserver(Observer listener) {
        if (listener != null)
            observable.deleteObserver(listener);
    }
}
