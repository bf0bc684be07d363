/*
 * Runs the program's loop and its order calls against a local HTTPS server started as a separate
 * java process. startStub launches the server once for all tests and gives the test its own
 * KiteConnect client, which is used to place orders, read them back and move prices. Tests that
 * run the loop fill TradeHome's static fields in start(), launch a TradeProcess on a thread, poll
 * with waitFor, and check the orders the server then holds. After each test the loop is paused and
 * its thread joined.
 */
package demo.automation.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.models.Order;
import com.zerodhatech.models.OrderParams;

import demo.automation.trade.actions.TriggerOrder;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's jobs against the Kite Connect stand-in (stubs/KiteStub.java, started here with
 * funds of 100000); each test uses its own stock.
 */
public class TradeProcessTest {

	/**
	 * One server for the whole class; its orders pile up across tests, so indexes such as get(1)
	 * count only the orders of one symbol.
	 */
	static Process stub;
	/**
	 * Separate from the client start() gives the program.
	 */
	static KiteConnect kite;
	TradeProcess process;
	Thread thread;

	@BeforeClass
	public static void startStub() throws Throwable {
		// Source-file mode with funds of 100000; all output goes to target/stub.log, which the
		// wait below reads.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/KiteStub.java", "100000")
				.redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
		// Also stops waiting if the process has died, so a failed start fails at the next assert
		// with the log rather than by timing out.
		waitFor(() -> !stub.isAlive() || stubLog().contains("Kite stand-in on"));
		assertTrue("the stand-in did not start: " + stubLog(), stub.isAlive());
		kite = new KiteConnect("key");
		kite.setAccessToken("token");
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@After
	public void pauseProcess() throws Throwable {
		TradeHome.isMock = false;
		if (process != null) {
			process.pause();
			// Waits at most five seconds; a thread still alive after that does not fail the test
			// here.
			thread.join(5000);
		}
	}

	@Test
	public void completedOrderGetsOppositeStopLoss() throws Throwable {
		followUp("INFY", 1);
		// Index 0 is the BUY placed by followUp, so index 1 is the order the program placed after
		// the fill.
		Order sell = orders("INFY").get(1);
		assertEquals("SELL", sell.transactionType);
		assertEquals("SL-M", sell.orderType);
		// The expected trigger comes from the fill at 1234.6 with exec 2 and round 5.
		assertEquals(1233.0, Double.valueOf(sell.triggerPrice), 0.001);
	}

	@Test
	public void openOrderTrailsByStepOnce() throws Throwable {
		followUp("TCS", 1);
		setPrice("NSE:TCS", 1235);
		waitFor(() -> trigger("TCS") == 1234.0);
		// Snapshot of the pass counter, so the next wait sees more than three further passes after
		// the first trail.
		int pass = process.passCount;
		waitFor(() -> process.passCount > pass + 3);
		assertEquals(1234.0, trigger("TCS"), 0.001);
		// a modification the server refuses is not reported as done
		OpenOrderDetails filled = done(orders("TCS").get(0).orderId, "BUY");
		assertThrows(IllegalStateException.class,
				() -> new TriggerOrder().autoModifyExistingOrder(kite, filled, entries("NSE:TCS", false, 0)));
	}

	@Test
	public void rejectedOrderStopsLoop() throws Throwable {
		// Only the follow-up uses quantity 1000: a SELL of 1000 at 1233 needs 1,233,000, above the
		// funds of 100000, so the server rejects it, while followUp's own BUY of one share waits
		// and fills.
		followUp("WIPRO", 1000);
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertEquals("REJECTED", orders("WIPRO").get(1).status);
		assertEquals("Order rejected! Please pause and update values", TradeHome.statusTxt.getText());
	}

	@Test
	public void pauseEndsLoop() throws Throwable {
		// No price is ever set for SBIN, so this order stays pending and the loop keeps passing.
		placeBuy("SBIN", 1, 500);
		start("SBIN", 1);
		waitFor(() -> process.passCount > 1);
		process.pause();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void passShowsPrices() throws Throwable {
		setPrice("NSE:NIFTY 50", 24000.5);
		setPrice("BSE:SENSEX", 80000.25);
		setPrice("NSE:ITC", 410.1);
		// Trigger 420 is above the last price of 410.1, so this order stays pending for the whole
		// test.
		placeBuy("ITC", 1, 420);
		start("ITC", 1);
		waitFor(() -> process.passCount > 1);
		assertEquals("24000.5", TradeHome.niftyTxt.getText());
		assertEquals("80000.25", TradeHome.sensexTxt.getText());
		assertEquals("410.1", TradeHome.ltpTxt.getText());
	}

	@Test
	public void mockPlacesNothing() throws Throwable {
		int placed = kite.getOrders().size();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The mock order is only printed, so standard output is captured to look for it.
		System.setOut(new PrintStream(printed, true));
		try {
			TradeHome.isMock = true;
			// HDFC has no price at the server, so the LTP answer leaves this field at 12 on every
			// pass.
			TradeHome.ltpTxt.setText("12");
			start("HDFC", 1);
			waitFor(() -> process.passCount > 2);
		} finally {
			// Restored in finally so a timeout does not leave output captured for later tests.
			System.setOut(out);
		}
		// the mock order is a BUY at 12.5: base 15 with round 5, plus exec 2
		assertTrue(printed.toString().contains("transType=SELL|validity=DAY|triggerPrice=17.0"));
		assertEquals(placed, kite.getOrders().size());
	}

	@Test
	public void followUpTriggerWithoutRoundingOrFromUserPrice() throws Throwable {
		setPrice("NSE:ONGC", 400.3);
		// Both MARKET orders fill at once at 400.3.
		String bought = placeOrder("ONGC", "BUY", "MARKET", 1, null);
		String sold = placeOrder("ONGC", "SELL", "MARKET", 1, null);
		TriggerOrder triggerOrder = new TriggerOrder();
		OpenOrderDetails placed = triggerOrder.placeStockOrder(kite, done(bought, "BUY"), entries("NSE:ONGC", false, 0));
		// 398.3 is the fill of 400.3 less exec 2, with rounding 0.
		assertEquals(398.3, trigger("ONGC"), 0.001);
		// The third ONGC order, after the two MARKET orders.
		assertEquals(orders("ONGC").get(2).orderId, placed.getOrderId());
		triggerOrder.placeStockOrder(kite, done(sold, "SELL"), entries("NSE:ONGC", false, 0));
		assertEquals(402.3, trigger("ONGC"), 0.001);
		triggerOrder.placeStockOrder(kite, done(bought, "BUY"), entries("NSE:ONGC", true, 395));
		assertEquals(395.0, trigger("ONGC"), 0.001);
		// an order the server does not know gets no follow-up, and the caller is told
		assertThrows(IllegalStateException.class,
				() -> triggerOrder.placeStockOrder(kite, done("1", "BUY"), entries("NSE:ONGC", false, 0)));
	}

	@Test
	public void rejectedOrderIsFoundByStock() throws Throwable {
		// 1000 at 3000 needs 3,000,000, above the funds, so this one is rejected; the ITC order of
		// 1 at 430 waits.
		placeBuy("LT", 1000, 3000);
		placeBuy("ITC", 1, 430);
		assertTrue(TriggerOrder.isOrderRejected(kite, "NSE:LT"));
		assertFalse(TriggerOrder.isOrderRejected(kite, "NSE:ITC"));
	}

	@Test
	public void openOrderDetailKeepsLastOpenMatch() throws Throwable {
		placeBuy("BEL", 1, 100);
		String last = placeBuy("BEL", 1, 110);
		TriggerOrder triggerOrder = new TriggerOrder();
		assertEquals(last, triggerOrder.getOpenOrderDetail(kite, "NSE:BEL").getOrderId());
		// 120 reaches both triggers, so both BEL orders fill before the second lookup.
		setPrice("NSE:BEL", 120);
		OpenOrderDetails kept = triggerOrder.getOpenOrderDetail(kite, "NSE:BEL");
		assertEquals(last, kept.getOrderId());
		assertEquals(110.0, kept.getPrice(), 0.001);
		assertNull(triggerOrder.getOpenOrderDetail(kite, "NSE:IOC"));
	}

	/** A BUY SL-M waits at 1234; the program runs with exec 2, round 5, X 1, Y 2; it fills at 1234.6. */
	void followUp(String symbol, int quantity) throws Throwable {
		// 1230 is below the trigger of 1234, so the BUY waits.
		setPrice("NSE:" + symbol, 1230);
		placeBuy(symbol, 1, 1234);
		start(symbol, quantity);
		// Lets the loop see the pending order at least twice before it fills.
		waitFor(() -> process.passCount > 1);
		// 1234.6 reaches the trigger and fills the BUY.
		setPrice("NSE:" + symbol, 1234.6);
		waitFor(() -> orders(symbol).size() == 2);
	}

	void start(String symbol, int quantity) {
		TradeHome.stockNameTxt.setText("NSE:" + symbol);
		TradeHome.quantityTxt.setText(String.valueOf(quantity));
		TradeHome.computedRb.setSelected(true);
		// Left empty because Computed price is selected.
		TradeHome.userPriceTxt.setText("");
		TradeHome.execPriceTxt.setText("2");
		TradeHome.roundTxt.setText("5");
		TradeHome.modifyTxtX.setText("1");
		TradeHome.modifyTxtY.setText("2");
		// its own client: one client's date parsing is not safe for the test's reads at the same time
		KiteConnect program = new KiteConnect("key");
		program.setAccessToken("token");
		process = new TradeProcess(program);
		thread = new Thread(process);
		thread.start();
	}

	static TradeEntries entries(String stock, boolean isUserPrice, double userPrice) {
		// Product MIS, quantity 1, exec 2, round 0, X 1, Y 2 and no stock type.
		return new TradeEntries(stock, "MIS", 1, isUserPrice, userPrice, 2, 0, 1, 2, null);
	}

	static OpenOrderDetails done(String orderId, String side) {
		// The symbol is always ONGC whatever order id is given, with no timestamp and price 0.
		return new OpenOrderDetails("NSE", "ONGC", orderId, "MIS", 1, "STUB01", side, "COMPLETE", null, 0);
	}

	static String placeBuy(String symbol, int quantity, double trigger) throws Throwable {
		return placeOrder(symbol, "BUY", "SL-M", quantity, trigger);
	}

	/**
	 * trigger is a Double so MARKET orders can pass null; the "regular" variety posts to
	 * /orders/regular.
	 */
	static String placeOrder(String symbol, String side, String type, int quantity, Double trigger)
			throws Throwable {
		OrderParams params = new OrderParams();
		params.exchange = "NSE";
		params.tradingsymbol = symbol;
		params.transactionType = side;
		params.orderType = type;
		params.quantity = quantity;
		params.triggerPrice = trigger;
		params.product = "MIS";
		params.validity = "DAY";
		return kite.placeOrder(params, "regular").orderId;
	}

	static List<Order> orders(String symbol) {
		try {
			// Matches on symbol only and keeps the server's order of placement; checked failures
			// become AssertionError so this can run inside waitFor's lambdas.
			return kite.getOrders().stream().filter(o -> o.tradingSymbol.equals(symbol)).collect(Collectors.toList());
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
	}

	/** The trigger of the stock's newest order at the stand-in. */
	static double trigger(String symbol) {
		List<Order> orders = orders(symbol);
		return Double.valueOf(orders.get(orders.size() - 1).triggerPrice);
	}

	/** The stand-in's control call. */
	static void setPrice(String instrument, double price) throws Throwable {
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.kite.trade/quote/ltp").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Spaces become + so that "NSE:NIFTY 50" decodes back to the same key at the server.
		connection.getOutputStream().write(("i=" + instrument.replace(" ", "+") + "&last_price=" + price).getBytes());
		assertEquals(200, connection.getResponseCode());
	}

	static String stubLog() {
		try {
			return Files.readString(Path.of("target/stub.log"));
		} catch (IOException e) {
			// A log not yet written reads as empty, so the wait keeps polling.
			return "";
		}
	}

	/**
	 * Polls every 100 ms and fails after 150 tries, about 15 seconds.
	 */
	static void waitFor(BooleanSupplier condition) throws Throwable {
		for (int tries = 0; !condition.getAsBoolean(); tries++) {
			assertTrue("timed out", tries < 150);
			Thread.sleep(100);
		}
	}

}
