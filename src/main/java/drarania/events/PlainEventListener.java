package drarania.events;

/**
 * Routes untyped events to the typed handleEvent(PlainEvent) overload.
 */
public abstract class PlainEventListener extends AbstractListener {
	public abstract void handleEvent(PlainEvent e);

	// the cast relies on the dispatcher delivering PlainEvent
	// instances (or null) to this listener
	@Override
	public void handleEvent(Object o) {
		handleEvent((PlainEvent) o);
	}
}
