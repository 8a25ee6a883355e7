/*
 * STAND-IN for the provider's management service (not the real service): a small HTTP server on
 * the JDK's own HTTP server that answers from its data file. It serves the customers by serial, a
 * price computed from its tariff and the interface update packages kept in a folder.
 *
 * Run: java stubs/ManagementService.java [data file, default stubs/management.properties] [port]
 *
 * Routes (all GET, answers text/plain unless noted):
 *   /v1/ping                                   "ok"
 *   /v1/customer/{serial}/{field}              id, companyName, reseller, currency or budget; 404 for an unknown serial
 *   /v1/price?serial=&simplex=&color=&pages=&country=&mailtype=
 *   /v1/update/interface                       version of the newest package in the updates folder, 404 when none
 *   /v1/update/interface/{version}             the package bytes (application/octet-stream)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ManagementService {
	static Properties data = new Properties();
	static File updates;

	public static void main(String[] args) throws IOException {
		String dataFile = args.length > 0 ? args[0] : "stubs/management.properties";
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data.load(in);
		}
		File base = new File(dataFile).getAbsoluteFile().getParentFile();
		updates = new File(base, data.getProperty("updates", "updates"));
		int port = Integer.parseInt(args.length > 1 ? args[1] : data.getProperty("port", "8091"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/", ManagementService::handle);
		server.start();
		System.out.println("management service stand-in on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().substring(1).split("/");
		try {
			if (path.length == 2 && path[1].equals("ping")) {
				answer(ex, 200, "ok");
			} else if (path.length == 4 && path[1].equals("customer")) {
				String value = data.getProperty("customer." + path[2] + "." + path[3]);
				answer(ex, value != null ? 200 : 404, value != null ? value : "");
			} else if (path.length == 2 && path[1].equals("price")) {
				answer(ex, 200, price(query(ex.getRequestURI().getRawQuery())));
			} else if (path.length == 3 && path[1].equals("update") && path[2].equals("interface")) {
				String newest = newestVersion();
				answer(ex, newest != null ? 200 : 404, newest != null ? newest : "");
			} else if (path.length == 4 && path[1].equals("update") && path[2].equals("interface")) {
				File f = new File(updates, path[3] + ".zip");
				if (f.isFile() && f.getParentFile().equals(updates)) {
					byte[] bytes = Files.readAllBytes(f.toPath());
					ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
					ex.sendResponseHeaders(200, bytes.length);
					ex.getResponseBody().write(bytes);
					ex.close();
				} else {
					answer(ex, 404, "");
				}
			} else {
				answer(ex, 404, "");
			}
		} catch (RuntimeException e) {
			answer(ex, 400, e.toString());
		}
	}

	/**
	 * letter (domestic or foreign) + pages * page price (bw or colour) + sheets * sheet price, a
	 * sheet holding one page one-sided and two pages two-sided; first class (10002) adds firstClass.
	 */
	static String price(Map<String, String> q) {
		int pages = Integer.parseInt(q.get("pages"));
		boolean simplex = "1".equals(q.get("simplex"));
		boolean color = "1".equals(q.get("color"));
		String home = data.getProperty("customer." + q.get("serial") + ".country", "");
		boolean domestic = home.equalsIgnoreCase(q.getOrDefault("country", ""));
		int sheets = simplex ? pages : (pages + 1) / 2;
		BigDecimal price = tariff(domestic ? "letter.domestic" : "letter.foreign")
				.add(tariff(color ? "page.color" : "page.bw").multiply(BigDecimal.valueOf(pages)))
				.add(tariff("sheet").multiply(BigDecimal.valueOf(sheets)));
		if ("10002".equals(q.get("mailtype"))) {
			price = price.add(tariff("firstClass"));
		}
		return price.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static BigDecimal tariff(String name) {
		return new BigDecimal(data.getProperty("tariff." + name, "0"));
	}

	static String newestVersion() {
		String newest = null;
		String[] names = updates.list();
		for (String name : names != null ? names : new String[0]) {
			if (name.endsWith(".zip")) {
				String version = name.substring(0, name.length() - 4);
				if (newest == null || compare(version, newest) > 0) {
					newest = version;
				}
			}
		}
		return newest;
	}

	static int compare(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? Integer.parseInt("0" + pa[i].replaceAll("\\D.*", "")) : 0;
			int vb = i < pb.length ? Integer.parseInt("0" + pb[i].replaceAll("\\D.*", "")) : 0;
			if (va != vb) {
				return Integer.compare(va, vb);
			}
		}
		return Integer.compare(pa.length, pb.length);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw != null ? raw.split("&") : new String[0]) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}
}
