package drarania.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import drarania.Drarania;
import drarania.util.Logger;

/** EventDispatcher's deferral of changes made while it notifies, and its lock. */
public class EventDispatcherTest {
    @BeforeAll
    public static void logger() throws Exception {
        // the dispatcher logs through Drarania's logger, which main sets
        Field f = Drarania.class.getDeclaredField("logger");
        f.setAccessible(true);
        f.set(null, Logger.getDefaultLogger());
    }

    /** Changes made by a listener take effect after the round, in the order they were made. */
    @Test
    public void changesDuringNotifyApplyAfterwardsInOrder() {
        EventDispatcher<Listener, Object> d = new EventDispatcher<>();
        List<String> heard = new ArrayList<>();
        // The first listener removes itself and adds c and e while the dispatcher is notifying.
        Listener b = o -> heard.add("b"), c = o -> heard.add("c"), e = o -> heard.add("e");
        d.addListener(new Listener() {
            public void handleEvent(Object o) {
                heard.add("a");
                d.removeListener(this);
                d.addListener(c);
                d.addListener(e);
            }
        });
        d.addListener(b);
        // Round one hears a and b only, since the changes wait for it to end; round two hears b, c
        // and e.
        d.notifyListeners();
        d.notifyListeners();
        assertEquals(List.of("a", "b", "b", "c", "e"), heard);
    }

    /** A listener that throws leaves the dispatcher unlocked, so a change after that applies at once. */
    @Test
    public void throwingListenerReleasesTheLock() {
        EventDispatcher<Listener, Object> d = new EventDispatcher<>();
        // This listener stays registered after it throws.
        d.addListener(o -> { throw new IllegalStateException("listener fault"); });
        assertThrows(IllegalStateException.class, d::notifyListeners);
        // A count of 2 shows the add took effect at once instead of waiting for a round that will
        // never finish.
        d.addListener(o -> { });
        assertEquals(2, d.getListenersCount());
    }
}
