package drarania.events;

/**
 * An event from the OpenVPN management port; its data names what happened ("connected", "error",
 * ...).
 */
public class PlainEvent {
	private final Object eventData;

	public PlainEvent(Object eventData) {
		this.eventData = eventData;
	}

	public Object getEventData() {
		return eventData;
	}

	@Override
	public String toString() {
		// String.valueOf prints null data as "null" instead of throwing.
		return String.valueOf(eventData);
	}
}
