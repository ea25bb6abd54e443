/*
 * Routes plain connection events by their string payload: "connected" and "error" call the
 * connection manager's handlers, while route and IP-assignment events are only logged and any
 * other payload is logged as unhandled.
 */
package drarania.connection;

import drarania.Drarania;
import drarania.events.PlainEvent;
import drarania.events.PlainEventListener;
import drarania.util.Logger;

class ConnEventListener extends PlainEventListener {
	ConnectionManager man;
	
	public ConnEventListener(ConnectionManager man) {
		this.man = man;
	}

	public void handleEvent(PlainEvent event) {

		if (Drarania.getConfigurationManager().isDebugConsole()) Logger
				.backtrace(this);
		// A null event or payload is dropped here, before the equals calls could throw.
		if (event == null || event.getEventData() == null)
			return;
		if (event.getEventData().equals("connected")) {
			man.onConnected();
		} else if (event.getEventData().equals("error")) {
			man.onConnectError();
		} else if (event.getEventData().equals("addroutes")) {
			Drarania.getLogger().println("ConnectionManager: Adding routes.");
		} else if (event.getEventData().equals("assignip")) {
			Drarania.getLogger().println(
					"ConnectionManager: Assigning ip to the peer.");
		} else {
			Drarania.getLogger().println(
					"ConnectionManager: Unhandled event: "
							+ event.getEventData());
		}

	}
}
