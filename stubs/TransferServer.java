/*
 * STAND-IN for the print centre's transfer server (not the real server): a small HTTP server on
 * the JDK's own HTTP server for the routes of torveFen.TorveFenClient and TorveFenClientNew.
 *
 * Run: java stubs/TransferServer.java [port, default 8092] [inbox folder, default stubs/inbox]
 *
 * POST v1/dataTransfer/{startTransfer|sendTransferPart|endTransfer} and the same under
 * v1/dataTransferNew take the XML of datasets.TransferSet, TransferSetNew and TransferPartSet. The
 * parts of each transferIdent are kept; endTransfer joins them in the order of their numbers,
 * checks their MD5 against hashOfFileToTransfer and stores the file under its originalFileName in
 * the inbox. The answer is the sent element with success, true only when all held.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransferServer {
	static File inbox;
	static Map<String, TreeMap<Integer, byte[]>> transfers = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : "8092");
		inbox = new File(args.length > 1 ? args[1] : "stubs/inbox").getAbsoluteFile();
		inbox.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/", TransferServer::handle);
		server.start();
		System.out.println("print centre transfer stand-in on 127.0.0.1:" + port + ", inbox " + inbox);
	}

	static void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().substring(1).split("/");
		boolean success = false;
		String root = "transferSet";
		String ident = "";
		try {
			Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			root = xml.getTagName();
			ident = text(xml, "transferIdent");
			if (!"POST".equals(ex.getRequestMethod()) || path.length != 3 || !path[1].startsWith("dataTransfer")) {
				answer(ex, 404, "");
				return;
			}
			switch (path[2]) {
			case "startTransfer":
				transfers.put(ident, new TreeMap<>());
				success = true;
				break;
			case "sendTransferPart":
				TreeMap<Integer, byte[]> parts = transfers.get(ident);
				if (parts != null) {
					String number = text(xml, "number");
					parts.put(number.isEmpty() ? 0 : Integer.parseInt(number), Base64.getMimeDecoder().decode(text(xml, "part")));
					success = true;
				}
				break;
			case "endTransfer":
				TreeMap<Integer, byte[]> all = transfers.remove(ident);
				if (all != null) {
					ByteArrayOutputStream joined = new ByteArrayOutputStream();
					for (byte[] part : all.values()) {
						joined.write(part);
					}
					String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(joined.toByteArray()));
					File target = new File(inbox, new File(text(xml, "originalFileName")).getName());
					if (md5.equalsIgnoreCase(text(xml, "hashOfFileToTransfer"))) {
						Files.write(target.toPath(), joined.toByteArray());
						success = true;
					}
					System.out.println("transfer " + ident + " ended, " + (success ? "stored " + target : "hash mismatch"));
				}
				break;
			default:
				answer(ex, 404, "");
				return;
			}
		} catch (Exception e) {
			System.out.println("transfer request failed: " + e);
		}
		answer(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><transferIdent>" + ident.replace("&", "&amp;").replace("<", "&lt;")
				+ "</transferIdent><success>" + success + "</success></" + root + ">");
	}

	static String text(Element xml, String tag) {
		NodeList list = xml.getElementsByTagName(tag);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}
}
