package drarania.events;

/**
 * How a connection attempt ended: "connected", "unconnected" or "error".
 */
public class FinalizedEvent {
	private final String eventData;

	/**
	 * SwtFrame compares this with equals, so the spelling must match exactly.
	 */
	public FinalizedEvent(String eventData) {
		this.eventData = eventData;
	}

	public String getEventData() {
		return eventData;
	}

	@Override
	public String toString() {
		return eventData;
	}
}
