/*
 * Reads the last prices of Nifty 50, Sensex and the chosen stock in one getLTP call and writes
 * them straight into TradeHome's static text fields, along with a value for its progress bar.
 */
package demo.automation.trade.actions;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.LTPQuote;

import demo.automation.trade.TradeHome;
import demo.automation.trade.model.TradeEntries;

import java.io.IOException;
import java.util.Map;

import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class GetNiftySensexPrices {

	static Logger log = Logger.getLogger(GetNiftySensexPrices.class);
	/**
	 * Keys in EXCHANGE:SYMBOL form; getPrices looks each quote up by the same string it asked for.
	 */
	static final String NIFTY = "NSE:NIFTY 50";
	static final String SENSEX = "BSE:SENSEX";

	/**
	 * Shows the last prices of Nifty, Sensex and the stock in the window, and progressVal on its
	 * progress bar. A failed read leaves the fields as they were.
	 */
	public static void getPrices(KiteConnect connect, double progressVal, TradeEntries tradeEntries) {
		// The cast binds before the remainder: 250.7 becomes 250 and then 50, and a negative value
		// stays negative.
		TradeHome.progressBar.setValue((int) progressVal % 100);
		try {
			Map<String, LTPQuote> quotes = connect
					.getLTP(new String[] { NIFTY, SENSEX, tradeEntries.getStockName() });
			show(quotes.get(NIFTY), TradeHome.niftyTxt);
			show(quotes.get(SENSEX), TradeHome.sensexTxt);
			show(quotes.get(tradeEntries.getStockName()), TradeHome.ltpTxt);
			System.out.println("Prices: " + TradeHome.niftyTxt.getText() + "|" + TradeHome.sensexTxt.getText()
					+ "|" + TradeHome.ltpTxt.getText());
		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while reading prices", e);
			e.printStackTrace();
		}
	}

	/**
	 * An instrument absent from the answer gives null here, so its field keeps its old text.
	 */
	private static void show(LTPQuote quote, JTextField field) {
		if (quote != null) {
			// String.valueOf prints the double in its shortest form, so 24000.5 shows as 24000.5
			// and 410 as 410.0.
			field.setText(String.valueOf(quote.lastPrice));
		}
	}

}
