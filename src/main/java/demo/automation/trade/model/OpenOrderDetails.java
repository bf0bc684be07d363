/*
 * Carries one order's exchange, symbol, id, product, side, status and timestamp between
 * TriggerOrder's calls. Every field is set by the constructor, and only price can change
 * afterward, through setPrice.
 */
package demo.automation.trade.model;

import demo.automation.trade.actions.TriggerOrder;

import java.util.Date;

/**
 * An order of the stock as TriggerOrder reads or places it; price is its trigger price.
 */
public class OpenOrderDetails {

	private String exchange;
	private String stockName;
	private String orderId;
	private String product;
	/**
	 * quantity, accountId, status and exchangeTimestamp have no getter; they appear only in
	 * toString.
	 */
	private int quantity;
	private String accountId;
	private String transactionType;
	private String status;
	private Date exchangeTimestamp;
	private double price;

	public OpenOrderDetails(String exchange, String stockName, String orderId, String product, int quantity,
			String accountId, String transactionType, String status, Date exchangeTimestamp, double price) {
		this.exchange = exchange;
		this.stockName = stockName;
		this.orderId = orderId;
		this.product = product;
		this.quantity = quantity;
		this.accountId = accountId;
		this.transactionType = transactionType;
		this.status = status;
		this.exchangeTimestamp = exchangeTimestamp;
		this.price = price;
	}

	public String getExchange() {
		return exchange;
	}

	public String getStockName() {
		return stockName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProduct() {
		return product;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Override
	public String toString() {
		// A null timestamp prints as null instead of being formatted; the completed orders built
		// by TradeProcessTest.done have one.
		return "OpenOrderDetails [exchange=" + exchange + ", stockName=" + stockName + ", orderId=" + orderId
				+ ", product=" + product + ", quantity=" + quantity + ", accountId=" + accountId
				+ ", transactionType=" + transactionType + ", status=" + status + ", exchangeTimestamp="
				+ (exchangeTimestamp == null ? null : TriggerOrder.exchangeDateTime.format(exchangeTimestamp))
				+ ", price=" + price + "]";
	}

}
