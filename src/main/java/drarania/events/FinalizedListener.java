/*
 * Routes the generic handleEvent callback to actionFinalized by casting the event to
 * FinalizedEvent.
 */
package drarania.events;

public abstract class FinalizedListener extends AbstractListener {
	public abstract void actionFinalized(FinalizedEvent event);

	@Override
	public void handleEvent(Object o) {
		actionFinalized((FinalizedEvent) o);
	}
}
