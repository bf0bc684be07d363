/*
 * Bundles one snapshot of the trading inputs in a single constructor call. Apart from stockType,
 * which setStockType may change later and which only toString shows, nothing is altered after
 * construction.
 */
package demo.automation.trade.model;

/**
 * The values of the main window's form, read again on every pass of TradeProcess.
 */
public class TradeEntries {

	/**
	 * In EXCHANGE:SYMBOL form, such as NSE:ONGC; GetNiftySensexPrices sends it unchanged to
	 * getLTP.
	 */
	private String stockName;
	private String stockProduct;
	private int stockQuantity;
	/**
	 * Chooses userPriceValue over a computed price; in TradeProcessTest a completed BUY with a
	 * user price of 395 expects a follow-up trigger of 395.
	 */
	private boolean isUserPrice;
	private double userPriceValue;
	/**
	 * The gap kept from the fill price: in the tests a BUY filled at 400.3 with this at 2 and
	 * rounding 0 expects a SELL trigger of 398.3, and a SELL expects 402.3.
	 */
	private double executedPriceValue;
	private int roundValue;
	/**
	 * Entered in the window as Trailing step X; modifyValueY is Trailing gap Y.
	 */
	private double modifyValueX;
	private double modifyValueY;
	private String stockType;

	public TradeEntries(String stockName, String stockProduct, int stockQuantity, boolean isUserPrice,
			double userPriceValue, double executedPriceValue, int roundValue, double modifyValueX,
			double modifyValueY, String stockType) {
		this.stockName = stockName;
		this.stockProduct = stockProduct;
		this.stockQuantity = stockQuantity;
		this.isUserPrice = isUserPrice;
		this.userPriceValue = userPriceValue;
		this.executedPriceValue = executedPriceValue;
		this.roundValue = roundValue;
		this.modifyValueX = modifyValueX;
		this.modifyValueY = modifyValueY;
		this.stockType = stockType;
	}

	public String getStockName() {
		return stockName;
	}

	public String getStockProduct() {
		return stockProduct;
	}

	public int getStockQuantity() {
		return stockQuantity;
	}

	public boolean isUserPrice() {
		return isUserPrice;
	}

	public double getUserPriceValue() {
		return userPriceValue;
	}

	public double getExecutedPriceValue() {
		return executedPriceValue;
	}

	public int getRoundValue() {
		return roundValue;
	}

	public double getModifyValueX() {
		return modifyValueX;
	}

	public double getModifyValueY() {
		return modifyValueY;
	}

	public void setStockType(String stockType) {
		this.stockType = stockType;
	}

	@Override
	public String toString() {
		return "TradeEntries [stockName=" + stockName + ", stockProduct=" + stockProduct + ", stockQuantity="
				+ stockQuantity + ", isUserPrice=" + isUserPrice + ", userPriceValue=" + userPriceValue
				+ ", executedPriceValue=" + executedPriceValue + ", roundValue=" + roundValue + ", modifyValueX="
				+ modifyValueX + ", modifyValueY=" + modifyValueY + ", stockType=" + stockType + "]";
	}

}
