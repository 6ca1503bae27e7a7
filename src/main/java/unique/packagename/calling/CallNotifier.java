package unique.packagename.calling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the observers of a call event (e.g. "CALL_DISCONNECT") when it happens.
 */
public class CallNotifier {

    public interface IObserver {
        void onNotification(CallDetail call);
    }

    private final Map<String, List<IObserver>> observers = new HashMap<String, List<IObserver>>();

    public synchronized void addObserver(String event, IObserver observer) {
        List<IObserver> list = observers.get(event);
        if (list == null) {
            list = new ArrayList<IObserver>();
            observers.put(event, list);
        }
        list.add(observer);
    }

    public void notifyObservers(String event, CallDetail call) {
        List<IObserver> list;
        synchronized (this) {
            list = observers.get(event);
            if (list == null) {
                return;
            }
            list = new ArrayList<IObserver>(list);
        }
        for (IObserver observer : list) {
            observer.onNotification(call);
        }
    }
}
