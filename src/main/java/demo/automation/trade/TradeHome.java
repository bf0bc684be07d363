/*
 * Starts the program and holds its window. main checks for an api key and an access token, sets up
 * one KiteConnect client, then lays the static form fields out in a two-column frame. Start pauses
 * any earlier TradeProcess, makes a new one with that client and runs it on its own thread; Pause
 * only asks the current one to stop. The static fields are the state shared with other classes:
 * GetNiftySensexPrices writes the Nifty, Sensex and LTP fields and the progress bar, and
 * TradeProcessTest fills the inputs directly before it starts a process.
 */
package demo.automation.trade;

import com.zerodhatech.kiteconnect.KiteConnect;

import demo.automation.trade.model.TradeEntries;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * The main window and the program's start. The form's components are static, so a TradeProcess
 * created on Start reads the values of the visible window; creating one builds no window.
 */
public class TradeHome {

	static Logger log = Logger.getLogger(TradeHome.class);

	public static JTextField stockNameTxt = new JTextField();
	public static JRadioButton misProdRb = new JRadioButton("MIS", true);
	public static JRadioButton cncProdRb = new JRadioButton("CNC");
	public static JRadioButton userRb = new JRadioButton("User price");
	public static JRadioButton computedRb = new JRadioButton("Computed price", true);
	public static JTextField quantityTxt = new JTextField("1");
	public static JTextField userPriceTxt = new JTextField("0");
	public static JTextField execPriceTxt = new JTextField("0");
	public static JTextField roundTxt = new JTextField("0");
	public static JTextField modifyTxtX = new JTextField("0");
	public static JTextField modifyTxtY = new JTextField("0");
	public static JTextField ltpTxt = new JTextField();
	public static JTextField niftyTxt = new JTextField();
	public static JTextField sensexTxt = new JTextField();
	public static JTextField statusTxt = new JTextField(24);
	public static JProgressBar progressBar = new JProgressBar();
	public static TradeEntries tradeEntries;
	/**
	 * Follows the Mock checkbox; TradeProcessTest sets it directly and puts it back to false after
	 * each test.
	 */
	public static boolean isMock = false;

	/**
	 * The process most recently started; Start pauses it before replacing it but does not wait for
	 * its thread to end.
	 */
	static TradeProcess process;

	public static void main(String[] args) {
		// With fewer than two arguments only the usage line is printed and no window opens;
		// arguments past the second are ignored.
		if (args.length < 2) {
			System.out.println("Usage: java -jar target/trade.jar <api key> <access token>");
			return;
		}
		KiteConnect kiteConnect = new KiteConnect(args[0]);
		kiteConnect.setAccessToken(args[1]);
		log.info("Kite Connect session set for api key " + args[0]);

		// Each group lets only one of its pair be selected at a time; MIS and Computed price start
		// selected through their constructors.
		ButtonGroup productGroup = new ButtonGroup();
		productGroup.add(misProdRb);
		productGroup.add(cncProdRb);
		ButtonGroup priceGroup = new ButtonGroup();
		priceGroup.add(userRb);
		priceGroup.add(computedRb);
		niftyTxt.setEditable(false);
		sensexTxt.setEditable(false);
		statusTxt.setEditable(false);

		JCheckBox mockCb = new JCheckBox("Mock");
		mockCb.addActionListener(e -> isMock = mockCb.isSelected());
		JButton startBtn = new JButton("Start");
		startBtn.addActionListener(e -> {
			if (process != null) {
				process.pause();
			}
			process = new TradeProcess(kiteConnect);
			// A new thread for each Start keeps the loop off the Swing event thread that runs this
			// listener.
			new Thread(process).start();
			statusTxt.setText("Started");
		});
		JButton pauseBtn = new JButton("Pause");
		// Before the first Start the process is null, so Pause changes nothing, not even the
		// status.
		pauseBtn.addActionListener(e -> {
			if (process != null) {
				process.pause();
				statusTxt.setText("Paused");
			}
		});

		// Zero rows and two columns with 4-pixel gaps: the array fills left to right in pairs, so
		// its 30 components give 15 rows, each label beside its field.
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		JComponent[] rows = { new JLabel("Stock (EXCHANGE:SYMBOL)"), stockNameTxt, misProdRb, cncProdRb,
				new JLabel("Quantity"), quantityTxt, userRb, computedRb, new JLabel("User price"), userPriceTxt,
				new JLabel("Exec gap"), execPriceTxt, new JLabel("Round"), roundTxt, new JLabel("Trailing step X"),
				modifyTxtX, new JLabel("Trailing gap Y"), modifyTxtY, new JLabel("LTP"), ltpTxt,
				new JLabel("Nifty"), niftyTxt, new JLabel("Sensex"), sensexTxt, mockCb, progressBar, startBtn,
				pauseBtn, new JLabel("Status"), statusTxt };
		for (JComponent row : rows) {
			form.add(row);
		}
		JFrame frame = new JFrame("Trade Home");
		// Closing the window ends the JVM, and with it any process thread still running.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(form);
		frame.pack();
		frame.setVisible(true);
	}

}
