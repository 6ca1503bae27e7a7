/*
 * Keeps observers per event name and calls them, in the order they were added, when
 * notifyObservers gets that name. An event that no observer was added for is ignored.
 */
package unique.packagename.calling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the observers of a call event (e.g. "CALL_DISCONNECT") when it happens, on the UI thread.
 */
public class CallNotifier {

    public interface IObserver {
        void onNotification(CallDetail call);
    }

    /**
     * Each event name maps to its own list, and a list exists only once an observer has been added
     * for that name.
     */
    private final Map<String, List<IObserver>> observers = new HashMap<String, List<IObserver>>();

    public void addObserver(String event, IObserver observer) {
        if (!observers.containsKey(event)) {
            observers.put(event, new ArrayList<IObserver>());
        }
        // Adding the same observer twice keeps both entries, so it is called twice for each event.
        observers.get(event).add(observer);
    }

    public void notifyObservers(String event, CallDetail call) {
        if (observers.containsKey(event)) {
            for (IObserver observer : observers.get(event)) {
                observer.onNotification(call);
            }
        }
    }
}
