/*
 * The single callback EventDispatcher calls for each event, possibly null.
 */
package drarania.events;

import java.util.EventListener;

public interface Listener extends EventListener {
	public void handleEvent(Object o);
}
