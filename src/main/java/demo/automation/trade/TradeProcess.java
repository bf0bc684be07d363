package demo.automation.trade;

import com.zerodhatech.kiteconnect.KiteConnect;

import demo.automation.trade.actions.GetNiftySensexPrices;
import demo.automation.trade.actions.TriggerOrder;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import org.apache.log4j.Logger;

public class TradeProcess extends TradeHome implements Runnable {

	static Logger log = Logger.getLogger(TradeProcess.class);
	int passCount = 0;
	double progressVal = 0;
	volatile boolean running = false;
	boolean firstEntry = true;
	boolean oddOrder = false;

	KiteConnect kiteConnect;

	public TradeProcess(KiteConnect kiteConnect) {
		this.kiteConnect = kiteConnect;
	}

	@Override
	public void run() {

		// Polling loop; it runs until pause() or a rejected order clears running. A failed pass is
		// logged and the loop carries on, so an exception never stops polling.
		running = true;
		while (running) {
			try {
				passCount++;
				boolean isValid = validate();
				// validate() still runs every pass because it rebuilds tradeEntries from the form
				// fields; its result is overwritten, so the paused branch below is not taken here.
				isValid = true;
				if (!isValid) {
					pause();
					System.out.println("--Paused--");
					continue;
				}

				progressVal += 1.5;

				// progressVal grows by 1.5 on every pass and is handed to the price fetch along
				// with the fresh entries.
				GetNiftySensexPrices.getPrices(kiteConnect, progressVal, tradeEntries);

				TriggerOrder triggerOrder = new TriggerOrder();
				OpenOrderDetails openOrder;
				boolean isStockRejected = false;

				// This call also sets the stock type on tradeEntries from the matching order, so
				// it runs before the rejection check and the order placement.
				boolean isStockOpen = triggerOrder.isOrderByNameOpen(kiteConnect, tradeEntries);

				// The rejection check runs only when no open order matches the stock.
				if (!isStockOpen) {

					// Cases:
					// 1) At 1st time: isOpen = false; isRejected = false;
					// -- continue ordering
					// 2) At another time: isOpen = false; isRejected = true;
					// -- prompt for rejection and user input
					// 3) At another time: isOpen = true; isRejected = false;
					// -- get open order details and allow to update order

					isStockRejected = triggerOrder.isOrderByNameRejected(kiteConnect, tradeEntries);
				}
				log.info("isStockOpen=" + isStockOpen + "|isStockRejected=" + isStockRejected);
				System.out.println(
						"isStockOpen=" + isStockOpen + "|isStockRejected=" + isStockRejected + "|firstEntry=" + firstEntry);

				// A rejected latest order stops the loop; continue re-tests running, so the loop
				// then exits.
				if (isStockRejected) {
					running = false;
					log.warn("Order rejected.." + tradeEntries.toString());
					statusTxt.setText("Order rejected! Please pause and update values");
					System.out.println("Order rejected! Please pause and update values");
					continue;
				}

				// Read before placing, because placeStockOrder uses this order's side and id to
				// choose the opposite side and to read the average price.
				openOrder = triggerOrder.getOpenOrderDetail(kiteConnect, tradeEntries.getStockName());

				// checking if order is closed
				if (!isStockOpen) {
					log.info("Existing Order is Complete! " + "New Order will be placed with these params:"
							+ openOrder.toString());
					System.out.println(
							"Prev Order complete!" + openOrder.toString() + "||" + tradeEntries.toString());
					// in case of complete, place new stock order
					openOrder = triggerOrder.placeStockOrder(kiteConnect, openOrder, tradeEntries);
					// After the first placement, later passes fall into the price-tracking branch
					// below.
					firstEntry = false;
				}

				// checking if order is opened
				if (!firstEntry) {
					log.info(
							"Order is Open with these params:" + openOrder.toString());
					System.out.println("Order is Open!");

					double lTPValue = 0;
					// An empty ltpTxt makes Double.valueOf throw; the outer catch logs it and the
					// pass is skipped.
					if (ltpTxt.getText() != null) {
						lTPValue = Double.valueOf(ltpTxt.getText());

						double adjustedPrice = 0.0;

						// Trailing rule, with Y as the trigger gap and X as the step. BUY: price
						// 100, Y 2, X 1, and an LTP of 98 or less lowers the price to 99.
						if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {
							// Negative buy
							double comparePrice = openOrder.getPrice() - tradeEntries.getModifyValueY();
							int compareValue = Double.compare(lTPValue, comparePrice);

							System.out.println("LTP=" + lTPValue + "|cmpPrice=" + comparePrice + "|cmpVal=" + compareValue);
							log.info("LTP=" + lTPValue + "|cmpPrice=" + comparePrice + "|cmpVal=" + compareValue);

							// compare
							if (compareValue <= 0)
							{
								adjustedPrice = openOrder.getPrice() - tradeEntries.getModifyValueX();
								openOrder.setPrice(adjustedPrice);
								System.out.println("Less than | adjustedPrice=" + openOrder.getPrice());
								log.info("Less than | adjustedPrice=" + openOrder.getPrice());
								log.info("Less than | adjustedPrice=" + openOrder.toString());
								openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect, openOrder, tradeEntries);
								log.info("Less than | Order price goes beyond expectation! "
										+ "Auto modified existing order with these params:" + openOrder.toString());
								System.out.println("Less than | autoUpdated:" + openOrder.toString());
							}
						}
						else {
							// Positive sell

							double comparePrice = openOrder.getPrice() + tradeEntries.getModifyValueY();
							int compareValue = Double.compare(lTPValue, comparePrice);

							System.out.println("LTP=" + lTPValue + "|cmpPrice=" + comparePrice + "|cmpVal=" + compareValue);
							log.info("LTP=" + lTPValue + "|cmpPrice=" + comparePrice + "|cmpVal=" + compareValue);

							// compare
							if (compareValue >= 0)
							{
								adjustedPrice = openOrder.getPrice() + tradeEntries.getModifyValueX();
								openOrder.setPrice(adjustedPrice);
								System.out.println("Greater than | adjustedPrice=" + openOrder.getPrice());
								log.info("Greater than | adjustedPrice=" + openOrder.getPrice());
								log.info("Greater than | adjustedPrice=" + openOrder.toString());
								openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect, openOrder, tradeEntries);
								log.info("Greater than | Order price goes beyond expectation! "
										+ "Auto modified existing order with these params:" + openOrder.toString());
								System.out.println("Greater than | autoUpdated:" + openOrder.toString());
							}
						}

					}

				}

			} catch (Exception ex) {
				log.error("Exception occured!", ex);
				ex.printStackTrace();
			}

		}
	}

	/**
	 * This only clears the flag; the loop stops once the current pass ends.
	 */
	public void pause() {
		running = false;
	}

	private boolean validate() {

		boolean isValid = true;

		boolean isUserPriceSelected = userRb.isSelected();
		if (isValid) {

			String product = "";
			if (misProdRb.isSelected()) {
				product = misProdRb.getText();
			} else {
				product = cncProdRb.getText();
			}

			// A blank or non-numeric field throws NumberFormatException out of run's try, so the
			// pass is logged and skipped; the user price is read only when it is selected.
			tradeEntries = new TradeEntries(stockNameTxt.getText(), product,
					Integer.parseInt(quantityTxt.getText()), isUserPriceSelected,
					isUserPriceSelected ? Double.valueOf(userPriceTxt.getText()) : 0, Double.valueOf(execPriceTxt.getText()),
					Integer.parseInt(roundTxt.getText()), Double.valueOf(modifyTxtX.getText()),
					Double.valueOf(modifyTxtY.getText()), null);

		}
		return isValid;
	}

}
