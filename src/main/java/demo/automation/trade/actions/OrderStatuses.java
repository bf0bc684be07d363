package demo.automation.trade.actions;

import java.util.Arrays;
import java.util.List;

public class OrderStatuses {

	/**
	 * The Kite order statuses under which an order still waits at the exchange.
	 */
	public static List<String> getOpenOrderNames() {
		// This is a fixed-size list; adding or removing throws UnsupportedOperationException.
		return Arrays.asList("OPEN", "TRIGGER PENDING", "OPEN PENDING", "VALIDATION PENDING",
				"PUT ORDER REQ RECEIVED", "MODIFY PENDING", "MODIFY VALIDATION PENDING", "AMO REQ RECEIVED");
	}

}
