/*
 * Wraps Kite Connect order calls for one stock written as exchange:symbol: finding its open or
 * rejected order, placing the next stop-loss-market order on the opposite side, and re-pricing an
 * open one. The polling loop calls isOrderByNameOpen and isOrderByNameRejected first, which may
 * write the side found into tradeEntries, then getOpenOrderDetail, whose result feeds
 * placeStockOrder or autoModifyExistingOrder. TradeHome.isMock turns placing and modifying into
 * local paths that send nothing. Read failures in the lookups count as nothing found, while
 * failures in placing or modifying are rethrown as IllegalStateException.
 */
package demo.automation.trade.actions;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.kiteconnect.utils.Constants;
import com.zerodhatech.models.Order;
import com.zerodhatech.models.OrderParams;

import demo.automation.trade.TradeHome;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Instances keep no state of their own; only the static fields are shared, so the new instance
 * made on each pass still sees the open order found on earlier passes.
 */
public class TriggerOrder {

	static Logger log = Logger.getLogger(TriggerOrder.class);
	public static SimpleDateFormat exchangeDateTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	/**
	 * Shared by all instances. getOpenOrderDetail keeps the last match here and returns it again
	 * for the same stock when nothing new is found.
	 */
	static OpenOrderDetails openOrder;

	public OpenOrderDetails placeStockOrder(KiteConnect connect, OpenOrderDetails openOrder,
			TradeEntries tradeEntries) {
		String stockName = tradeEntries.getStockName();
		// The stock name must be "EXCH:SYM"; a name without a colon has no second element and
		// throws ArrayIndexOutOfBoundsException, which this method does not catch.
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		// Place order
		OrderParams orderParams = new OrderParams();
		orderParams.quantity = tradeEntries.getStockQuantity();
		// A stop-loss-market order carries only a trigger price, which is set below from the
		// previous fill or from the user's price.
		orderParams.orderType = Constants.ORDER_TYPE_SLM;
		orderParams.tradingsymbol = name;
		orderParams.product = tradeEntries.getStockProduct();
		orderParams.exchange = exchange;

		// the new order takes the opposite side of the previous one
		if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {
			orderParams.transactionType = Constants.TRANSACTION_TYPE_SELL;
		} else {
			orderParams.transactionType = Constants.TRANSACTION_TYPE_BUY;
		}
		orderParams.validity = Constants.VALIDITY_DAY;
		double avgPrice = 0.0;

		try {
			if (!TradeHome.isMock) {

				// The last entry of the previous order's history is taken as its latest state and
				// supplies the fill price. An empty history makes get(size - 1) throw
				// IndexOutOfBoundsException, which the catch below does not cover.
				List<Order> orders = connect.getOrderHistory(openOrder.getOrderId());
				if (!tradeEntries.isUserPrice()) {
					if (tradeEntries.getRoundValue() > 0) {
						System.out.println("Size==" + orders.size() + "|id=" + openOrder.getOrderId());
						for (int i = 0; i < orders.size(); i++) {
							System.out.println("i=" + i + "===" + orders.get(i).averagePrice);
						}
						log.info("avgPrice=" + orders.get(orders.size() - 1).averagePrice);
						// Snaps the previous average fill to the nearest multiple of roundValue.
						// For a fill of 103.7 with round 5: 103.7 / 5 = 20.74, which rounds to 21,
						// and 21 times 5 gives 105. With an offset of 2, the branches below give a
						// trigger of 107 for a BUY and 103 for a SELL.
						int roundedValue = (int) (tradeEntries.getRoundValue()
								* Math.round(Double.valueOf(orders.get(orders.size() - 1).averagePrice)
										/ tradeEntries.getRoundValue()));
						if (orderParams.transactionType.equalsIgnoreCase("BUY")) {
							avgPrice = roundedValue + tradeEntries.getExecutedPriceValue();
							System.out.println("from >1 BUY=" + avgPrice + ";roundedValue=" + roundedValue
									+ ";execVal=" + tradeEntries.getExecutedPriceValue());
							log.info("from >1 BUY=" + avgPrice + ";roundedValue=" + roundedValue + ";execVal="
									+ tradeEntries.getExecutedPriceValue());
						} else {
							avgPrice = roundedValue - tradeEntries.getExecutedPriceValue();
							System.out.println("from >1 SELL=" + avgPrice + ";roundedValue=" + roundedValue
									+ ";execVal=" + tradeEntries.getExecutedPriceValue());
							log.info("from >1 SELL=" + avgPrice + ";roundedValue=" + roundedValue + ";execVal="
									+ tradeEntries.getExecutedPriceValue());
						}
					} else {
						// With rounding off (roundValue zero or less), the raw fill is shifted by
						// the same offset, so a fill of 103.7 with offset 2 gives 105.7 for a BUY.
						if (orderParams.transactionType.equalsIgnoreCase("BUY")) {
							avgPrice = Double.valueOf(orders.get(orders.size() - 1).averagePrice)
									+ tradeEntries.getExecutedPriceValue();
						} else {
							avgPrice = Double.valueOf(orders.get(orders.size() - 1).averagePrice)
									- tradeEntries.getExecutedPriceValue();
						}
					}
				} else {
					// A user-chosen price replaces the computed trigger outright, with no rounding
					// and no offset.
					avgPrice = tradeEntries.getUserPriceValue();
				}
				orderParams.triggerPrice = avgPrice;

				System.out.println("New Order - Params: Qty=" + orderParams.quantity + "|type=" + orderParams.orderType
						+ "|symbol=" + orderParams.tradingsymbol + "|product=" + orderParams.product + "|exchange="
						+ orderParams.exchange + "|transType=" + orderParams.transactionType + "|validity="
						+ orderParams.validity + "|triggerPrice=" + orderParams.triggerPrice);
				log.info("New Order - Params: Qty=" + orderParams.quantity + "|type=" + orderParams.orderType
						+ "|symbol=" + orderParams.tradingsymbol + "|product=" + orderParams.product + "|exchange="
						+ orderParams.exchange + "|transType=" + orderParams.transactionType + "|validity="
						+ orderParams.validity + "|triggerPrice=" + orderParams.triggerPrice);

				// The returned details carry the new order's id, side and trigger with the previous
				// order's account, status and timestamp.
				Order placedOrder = connect.placeOrder(orderParams, Constants.VARIETY_REGULAR);

				// This assigns the parameter, which hides the static field, so the shared
				// openOrder is not changed here.
				openOrder = new OpenOrderDetails(orderParams.exchange, orderParams.tradingsymbol,
						placedOrder.orderId, orderParams.product, orderParams.quantity,
						orders.get(orders.size() - 1).accountId, orderParams.transactionType,
						orders.get(orders.size() - 1).status, orders.get(orders.size() - 1).exchangeTimestamp,
						orderParams.triggerPrice);
				log.info("New Order - Order info:" + openOrder.toString());
			}
			// The mock path sends nothing and returns the passed details unchanged; the trigger is
			// only computed and printed.
			if (TradeHome.isMock) {
				System.out.println("From open order.....");
				if (!tradeEntries.isUserPrice()) {
					if (tradeEntries.getRoundValue() > 0) {
						// Rounds the price to the nearest multiple of roundValue, as the live branch
						// does. Price 12.5 with round 5 gives 15.
						int roundedValue = (int) (tradeEntries.getRoundValue()
								* Math.round(openOrder.getPrice() / tradeEntries.getRoundValue()));
						// Here the offset follows the previous order's side, so a previous BUY
						// adds it, while the live branch follows the new order's side.
						if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {
							avgPrice = roundedValue + tradeEntries.getExecutedPriceValue();
							System.out.println("from >1 BUY=" + avgPrice + ";roundedValue=" + roundedValue
									+ ";execVal=" + tradeEntries.getExecutedPriceValue());
						} else {
							avgPrice = roundedValue - tradeEntries.getExecutedPriceValue();
							System.out.println("from >1 SELL=" + avgPrice);
						}
					} else {
						if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {
							avgPrice = openOrder.getPrice() + tradeEntries.getExecutedPriceValue();
							System.out.println("from BUY=" + avgPrice);
						} else {
							avgPrice = openOrder.getPrice() - tradeEntries.getExecutedPriceValue();
							System.out.println("from SELL=" + avgPrice);
						}
					}
				} else {
					avgPrice = tradeEntries.getUserPriceValue();
				}
				orderParams.triggerPrice = avgPrice;
				System.out.println("New Order - Params: Qty=" + orderParams.quantity + "|type=" + orderParams.orderType
						+ "|symbol=" + orderParams.tradingsymbol + "|product=" + orderParams.product + "|exchange="
						+ orderParams.exchange + "|transType=" + orderParams.transactionType + "|validity="
						+ orderParams.validity + "|triggerPrice=" + orderParams.triggerPrice);

			}

		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured!", e);
			e.printStackTrace();
			// Rethrowing as an unchecked exception lets the polling loop's catch log it and skip
			// the pass without a throws clause.
			throw new IllegalStateException("New order not placed", e);
		}
		return openOrder;
	}

	/**
	 * Sends a modify that uses the order's current price as the new trigger, so the caller must
	 * set the adjusted price on openOrder first. Quantity comes from tradeEntries, not from the
	 * order. In mock mode nothing is sent and the input is returned as it is.
	 */
	public OpenOrderDetails autoModifyExistingOrder(KiteConnect connect, OpenOrderDetails openOrder,
			TradeEntries tradeEntries) {

		// Modify order
		OrderParams orderParams = new OrderParams();
		orderParams.quantity = tradeEntries.getStockQuantity();
		orderParams.orderType = Constants.ORDER_TYPE_SLM;
		orderParams.tradingsymbol = openOrder.getStockName();
		orderParams.product = openOrder.getProduct();
		orderParams.exchange = openOrder.getExchange();
		orderParams.transactionType = openOrder.getTransactionType();
		orderParams.validity = Constants.VALIDITY_DAY;
		orderParams.triggerPrice = openOrder.getPrice();
		try {
			if (!TradeHome.isMock) {
				// The history is read before the modify, so the status and timestamp copied into
				// the result describe the order as it stood before this change. The order id also
				// comes from the history's last entry.
				List<Order> orders = connect.getOrderHistory(openOrder.getOrderId());

				System.out.println("Auto Modify Existing Order - Params: Qty=" + orderParams.quantity + "|type="
						+ orderParams.orderType + "|symbol=" + orderParams.tradingsymbol + "|product="
						+ orderParams.product + "|exchange=" + orderParams.exchange + "|transType="
						+ orderParams.transactionType + "|validity=" + orderParams.validity + "|triggerPrice="
						+ orderParams.triggerPrice);
				log.info("Auto Modify Existing Order - Params: Qty=" + orderParams.quantity + "|type="
						+ orderParams.orderType + "|symbol=" + orderParams.tradingsymbol + "|product="
						+ orderParams.product + "|exchange=" + orderParams.exchange + "|transType="
						+ orderParams.transactionType + "|validity=" + orderParams.validity + "|triggerPrice="
						+ orderParams.triggerPrice);

				connect.modifyOrder(openOrder.getOrderId(), orderParams, Constants.VARIETY_REGULAR);

				openOrder = new OpenOrderDetails(orderParams.exchange, orderParams.tradingsymbol,
						orders.get(orders.size() - 1).orderId, orderParams.product, orderParams.quantity,
						orders.get(orders.size() - 1).accountId, orderParams.transactionType,
						orders.get(orders.size() - 1).status, orders.get(orders.size() - 1).exchangeTimestamp,
						orderParams.triggerPrice);
				log.info("Auto Modify Existing Order - Order info:" + openOrder.toString());
				System.out.println("Auto Modify Existing Order - Order info:" + openOrder.toString());
			}

		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while auto modifying existing record", e);
			e.printStackTrace();
			throw new IllegalStateException("Existing order not modified", e);
		}
		return openOrder;

	}

	/**
	 * Returns the last order in the day's list that matches the exchange and symbol and has an
	 * open status. With no match or a failed read, it returns the static value from earlier calls
	 * when that is an order of the same stock, and null otherwise.
	 */
	public OpenOrderDetails getOpenOrderDetail(KiteConnect connect, String stockName) {

		// This is the same "EXCH:SYM" split used elsewhere. Both parts are compared
		// case-insensitively with each order's exchange and trading symbol.
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		if (TradeHome.isMock) {
			// Mock mode always yields a fresh open BUY at 12.50 for the requested stock, which
			// overwrites the shared value.
			openOrder = new OpenOrderDetails(exchange, name, "orderId", "MIS", 1, "XABCD", "BUY", "OPEN", new Date(),
					12.50);
		} else {
			List<String> openOrderNames = OrderStatuses.getOpenOrderNames();
			// Create a list of all valid transaction statuses and loop
			try {
				// Orders are scanned in list order and each open match overwrites the static
				// value, so the last open match in the list wins.
				List<Order> orders = connect.getOrders();
				for (int i = 0; i < orders.size(); i++) {

					if (exchange.equalsIgnoreCase(orders.get(i).exchange)
							&& name.equalsIgnoreCase(orders.get(i).tradingSymbol)) {
						// Order is matching with tradeEntries
						for (int j = 0; j < openOrderNames.size(); j++) {
							if (openOrderNames.get(j).equalsIgnoreCase(orders.get(i).status)) {
								// Order(s) was placed today but still no
								// action was taken, hence it is open and
								// waiting
								openOrder = new OpenOrderDetails(orders.get(i).exchange, orders.get(i).tradingSymbol,
										orders.get(i).orderId, orders.get(i).product, Integer.valueOf(orders.get(i).quantity),
										orders.get(i).accountId, orders.get(i).transactionType, orders.get(i).status,
										orders.get(i).exchangeTimestamp, Double.valueOf(orders.get(i).triggerPrice));

							}
						}
					}
				}
			} catch (JSONException | IOException | KiteException e) {
				// no orders could be read, keep the previous open order
			}
		}
		return openOrder != null && exchange.equalsIgnoreCase(openOrder.getExchange())
				&& name.equalsIgnoreCase(openOrder.getStockName()) ? openOrder : null;
	}

	/**
	 * Reports true if any of the day's orders for the stock has status REJECTED, even when a later
	 * order for it went through. A failed read gives false.
	 */
	public static boolean isOrderRejected(KiteConnect connect, String stockName) {
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		boolean isRejected = false;
		try {
			List<Order> orders = connect.getOrders();
			for (int i = 0; i < orders.size(); i++) {

				if (exchange.equalsIgnoreCase(orders.get(i).exchange)
						&& name.equalsIgnoreCase(orders.get(i).tradingSymbol)
						&& ("REJECTED".equalsIgnoreCase(orders.get(i).status))) {
					isRejected = true;
				}
			}
			return isRejected;
		} catch (JSONException | IOException | KiteException e) {
			// no orders could be read, so no rejected order
		}

		return isRejected;
	}

	/**
	 * Only the last entry of the day's order list is checked, so this is true only when the most
	 * recent order of any stock is a rejected order of this one. On a match it records that
	 * order's side in tradeEntries. An empty list throws IndexOutOfBoundsException, which is not
	 * among the caught types.
	 */
	public boolean isOrderByNameRejected(KiteConnect connect, TradeEntries tradeEntries) {
		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		boolean isRejected = false;
		try {
			List<Order> orders = connect.getOrders();
			// only the latest order is checked
			if (exchange.equalsIgnoreCase(orders.get(orders.size() - 1).exchange)
					&& name.equalsIgnoreCase(orders.get(orders.size() - 1).tradingSymbol) && (orders
							.get(orders.size() - 1).status.equalsIgnoreCase("REJECTED"))) {
				isRejected = true;
				tradeEntries.setStockType(orders.get(orders.size() - 1).transactionType);
			}

		} catch (JSONException | IOException | KiteException e) {
			// no orders could be read, so no rejected order
		}
		// For mock test
		if (TradeHome.isMock) {
			// Mock mode forces the side to BUY whether or not anything matched, overwriting any
			// side set above.
			tradeEntries.setStockType("BUY");
		}
		return isRejected;

	}

	/**
	 * True when any order of the stock has a status in the open-status list; the side stored in
	 * tradeEntries is that of the last such match. A failed read leaves false, so the caller
	 * treats the stock as having no open order.
	 */
	public boolean isOrderByNameOpen(KiteConnect connect, TradeEntries tradeEntries) {
		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		boolean isOpen = false;
		List<String> openOrderNames = OrderStatuses.getOpenOrderNames();
		// Create a list of all valid transaction statuses and loop
		try {
			List<Order> orders = connect.getOrders();
			for (int i = 0; i < orders.size(); i++) {
				if (exchange.equalsIgnoreCase(orders.get(i).exchange)
						&& name.equalsIgnoreCase(orders.get(i).tradingSymbol)) {
					for (int j = 0; j < openOrderNames.size(); j++) {
						if (openOrderNames.get(j).equalsIgnoreCase(orders.get(i).status)) {
							isOpen = true;
							tradeEntries.setStockType(orders.get(i).transactionType);
						}
					}

				}
			}
		} catch (JSONException | IOException | KiteException e) {
			// no orders could be read, so no open order
		}
		// For mock test
		if (TradeHome.isMock) {
			// As in the rejection check, mock mode overrides the recorded side with BUY.
			tradeEntries.setStockType("BUY");
		}

		return isOpen;
	}

}
