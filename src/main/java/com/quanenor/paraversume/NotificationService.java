/*
 * Named-event publish/subscribe built on java.util.Observable. The first addObserver for a name
 * creates its Obs lazily. postNotification looks up that Obs and runs delivery on the UI thread
 * through Globals.Activity.runOnUiThread, so observers get their update calls there. Posting to a
 * name that never had an observer does nothing.
 */
package com.quanenor.paraversume;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class NotificationService {
    HashMap<String, Obs> observables = new HashMap<String, Obs>();

    public class Obs extends Observable {
        String Name;

        Obs(String name) {
            Name = name;
        }

        void Notify(Object o) {
            // Observable.notifyObservers only notifies when the changed flag is set, so it must be
            // set first.
            setChanged();
            notifyObservers(o);
        }
    }

    public void addObserver(String event, Observer observer) {
        Obs o = null;
        synchronized (observables) {
            o = observables.get(event);
        }
        if (o == null) {
            o = new Obs(event);
            synchronized (observables) {
                observables.put(event, o);
            }

        }
        o.addObserver(observer);
    }

    public void removeObserver(String event, Observer observer)
    {
        Obs o = null;
        synchronized (observables) {
            o = observables.get(event);
        }
        if(o != null) {
            o.deleteObserver(observer);
        }
    }

    public void postNotification(String event, Object object) {
        Obs o = null;
        synchronized (observables) {
            o = observables.get(event);
        }
        if(o != null) {
            final Obs obs = o;
            final Object obj = object;
            // Delivery is asynchronous; the post returns before any observer runs.
            Globals.Activity.runOnUiThread(new Runnable() {
                public void run() {
                    obs.Notify(obj);
                }
            });
        }
    }
}
