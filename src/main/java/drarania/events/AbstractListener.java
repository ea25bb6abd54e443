package drarania.events;

/**
 * Base for listeners. Subclasses override handleEvent(Object); the default does nothing.
 */
public abstract class AbstractListener implements Listener {

	// When we notify listeners with a null argument,
	// ListenerType#handleEvent(null) actually results in a call to
	// ListenerType#handleEvent(Object). This method will make the two
	// be equivelant
	public void handleEvent() {
		handleEvent(null);
	}

	// We only need to implement this in subclasses
	@Override
	public void handleEvent(Object o) {

	}
}
