/*
 * Stand-in for the Kite Connect HTTPS API (api.kite.trade), which cannot be reached here. It serves
 * only the calls the project makes, on 127.0.0.1:443, and keeps the day's orders and last prices in
 * memory. Start it from the project's root: java stubs/KiteStub.java [funds]
 * The client reaches it with -Djdk.net.hosts.file=stubs/hosts
 * -Djavax.net.ssl.trustStore=stubs/kite.p12 -Djavax.net.ssl.trustStorePassword=kitestub; the
 * keystore is made with keytool on the first start. POST /quote/ltp (i, last_price) sets a last
 * price and fills the waiting SL-M orders whose trigger it reaches.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KiteStub {

	static final String KEYSTORE = "stubs/kite.p12";
	static final char[] PASSWORD = "kitestub".toCharArray();
	static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static double funds;
	static final Map<String, Double> prices = new HashMap<>();
	static final List<Map<String, Object>> orders = new ArrayList<>();
	static final Map<String, List<Map<String, Object>>> histories = new HashMap<>();

	public static void main(String[] args) throws Exception {
		funds = args.length > 0 ? Double.parseDouble(args[0]) : 1000000;
		if (!new File(KEYSTORE).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "kite", "-dname", "CN=api.kite.trade", "-ext", "SAN=dns:api.kite.trade", "-validity",
					"3650", "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", new String(PASSWORD))
					.inheritIO().start().waitFor();
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(KEYSTORE), PASSWORD);
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", KiteStub::handle);
		server.start();
		System.out.println("Kite stand-in on https://127.0.0.1:443 with funds " + funds);
	}

	/**
	 * Unlike the Kite Connect API, which refuses calls without a valid Authorization header, this
	 * stub reads no header, so any api key and access token pass.
	 */
	static synchronized void handle(HttpExchange exchange) {
		int code = 200;
		String body;
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			String method = exchange.getRequestMethod();
			Map<String, List<String>> params = params(exchange.getRequestURI().getRawQuery());
			params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String route = method + " /" + (path.length > 1 ? path[1] : "") + (path.length > 2 ? "/" + path[2] : "");
			if (route.equals("GET /orders") && path.length == 2) {
				body = array(orders);
			} else if (route.startsWith("GET /orders/") && histories.containsKey(path[2])) {
				body = array(histories.get(path[2]));
			} else if (route.startsWith("POST /orders/")) {
				body = "{\"order_id\":\"" + place(params) + "\"}";
			} else if (method.equals("PUT") && path.length == 4) {
				body = "{\"order_id\":\"" + modify(path[3], params) + "\"}";
			} else if (route.equals("GET /quote/ltp")) {
				List<String> quotes = new ArrayList<>();
				for (String i : params.getOrDefault("i", List.of())) {
					if (prices.containsKey(i)) {
						// The instrument_token here is the absolute hash of the instrument string,
						// not the exchange's instrument token that Kite returns.
						quotes.add(quote(i) + ":{\"instrument_token\":" + Math.abs(i.hashCode())
								+ ",\"last_price\":" + prices.get(i) + "}");
					}
				}
				body = "{" + String.join(",", quotes) + "}";
			} else if (route.equals("POST /quote/ltp")) {
				setPrice(first(params, "i"), Double.parseDouble(first(params, "last_price")));
				body = "true";
			} else {
				throw new IllegalArgumentException("No route or order for " + route);
			}
			body = "{\"status\":\"success\",\"data\":" + body + "}";
		} catch (Exception e) {
			code = 400;
			String type = e instanceof IllegalStateException ? "OrderException" : "InputException";
			body = "{\"status\":\"error\",\"error_type\":\"" + type + "\",\"message\":" + quote(String.valueOf(e.getMessage())) + "}";
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code + " " + body);
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			out.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A new order: MARKET fills at once at the last price, SL-M waits, more than the funds is rejected. */
	static String place(Map<String, List<String>> params) {
		Map<String, Object> order = new LinkedHashMap<>();
		String id = String.valueOf(100001 + orders.size());
		String instrument = first(params, "exchange") + ":" + first(params, "tradingsymbol");
		String type = first(params, "order_type");
		int quantity = Integer.parseInt(first(params, "quantity"));
		Double last = prices.get(instrument);
		double trigger = type.equals("SL-M") ? Double.parseDouble(first(params, "trigger_price")) : 0;
		if (type.equals("MARKET") && last == null) {
			throw new IllegalArgumentException("No last price for " + instrument);
		}
		order.put("order_id", id);
		order.put("exchange", first(params, "exchange"));
		order.put("tradingsymbol", first(params, "tradingsymbol"));
		order.put("transaction_type", first(params, "transaction_type"));
		order.put("order_type", type);
		order.put("product", first(params, "product"));
		order.put("validity", first(params, "validity"));
		order.put("quantity", quantity);
		order.put("trigger_price", trigger);
		order.put("price", 0);
		order.put("average_price", 0);
		// placed_by is always STUB01 in this stub, while Kite reports the id of the user who
		// placed the order.
		order.put("placed_by", "STUB01");
		order.put("order_timestamp", TIME.format(new Date()));
		order.put("status_message", null);
		orders.add(order);
		histories.put(id, new ArrayList<>());
		setStatus(order, "PUT ORDER REQ RECEIVED");
		if (quantity * (type.equals("SL-M") ? trigger : last) > funds) {
			order.put("status_message", "Insufficient funds");
			setStatus(order, "REJECTED");
		} else if (type.equals("MARKET")) {
			order.put("average_price", last);
			setStatus(order, "COMPLETE");
		} else {
			setStatus(order, "TRIGGER PENDING");
		}
		return id;
	}

	static String modify(String id, Map<String, List<String>> params) {
		Map<String, Object> order = orders.stream().filter(o -> o.get("order_id").equals(id)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No order " + id));
		if (List.of("COMPLETE", "REJECTED", "CANCELLED").contains(order.get("status"))) {
			throw new IllegalStateException("Order " + id + " is " + order.get("status"));
		}
		if (params.containsKey("trigger_price")) {
			order.put("trigger_price", Double.parseDouble(first(params, "trigger_price")));
		}
		if (params.containsKey("quantity")) {
			order.put("quantity", Integer.parseInt(first(params, "quantity")));
		}
		setStatus(order, (String) order.get("status"));
		return id;
	}

	/** Sets the last price and fills each waiting SL-M order of the instrument whose trigger it reaches. */
	static void setPrice(String instrument, double price) {
		prices.put(instrument, price);
		for (Map<String, Object> order : orders) {
			double trigger = (Double) order.get("trigger_price");
			boolean buy = order.get("transaction_type").equals("BUY");
			if ((order.get("exchange") + ":" + order.get("tradingsymbol")).equals(instrument)
					&& order.get("status").equals("TRIGGER PENDING") && (buy ? price >= trigger : price <= trigger)) {
				order.put("average_price", price);
				setStatus(order, "COMPLETE");
			}
		}
	}

	static void setStatus(Map<String, Object> order, String status) {
		order.put("status", status);
		order.put("exchange_timestamp", TIME.format(new Date()));
		histories.get(order.get("order_id")).add(new LinkedHashMap<>(order));
	}

	static Map<String, List<String>> params(String query) {
		Map<String, List<String>> params = new HashMap<>();
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static String first(Map<String, List<String>> params, String name) {
		if (!params.containsKey(name)) {
			throw new IllegalArgumentException("Missing " + name);
		}
		return params.get(name).get(0);
	}

	static String array(List<Map<String, Object>> list) {
		List<String> items = new ArrayList<>();
		for (Map<String, Object> map : list) {
			List<String> fields = new ArrayList<>();
			map.forEach((k, v) -> fields.add(quote(k) + ":" + (v instanceof String ? quote((String) v) : v)));
			items.add("{" + String.join(",", fields) + "}");
		}
		return "[" + String.join(",", items) + "]";
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}
