package main;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-ins from stubs/ and the service through REDCarrier.main, once per test JVM, on
 * free ports of 127.0.0.1 with its folders in a temporary directory; then speaks HTTP to it.
 */
public class TestService {
	public static File dir;
	public static int managementPort, transferPort, servicePort;
	static List<Process> stubs = new ArrayList<Process>();
	static HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public static synchronized void start() throws Exception {
		// dir doubles as the started flag; the method is synchronized so that two test classes
		// starting at once cannot both get past this check.
		if (dir != null) {
			return;
		}
		dir = Files.createTempDirectory("redcarrier").toFile();
		managementPort = freePort();
		transferPort = freePort();
		servicePort = freePort();
		copyFolder(new File("stubs/updates"), new File(dir, "updates"));
		// The copy lies next to the copied updates folder because the management server looks for
		// its updates folder beside its data file.
		Files.writeString(new File(dir, "management.properties").toPath(), Files.readString(new File("stubs/management.properties").toPath()));
		stub("stubs/ManagementService.java", new File(dir, "management.properties").getPath(), "" + managementPort);
		stub("stubs/TransferServer.java", "" + transferPort, new File(dir, "inbox").getPath());
		waitForPort(managementPort);
		waitForPort(transferPort);
		// Kills the stub processes when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stubs.forEach(Process::destroy)));

		File org = new File(dir, "org");
		org.mkdirs();
		// Points the copied config at the temporary org folder and replaces the ports 8090, 8091
		// and 8092 written in org/config.xml with the chosen ones.
		String config = Files.readString(new File("org/config.xml").toPath())
				.replace("orgPath=\"org\"", "orgPath=\"" + org.getAbsolutePath() + "\"")
				.replace("\"8090\"", "\"" + servicePort + "\"").replace(":8091", ":" + managementPort).replace(":8092", ":" + transferPort);
		Files.writeString(new File(org, "config.xml").toPath(), config);
		copyFolder(new File("org/assets"), new File(org, "assets"));
		// Must name the copy before main runs, or the service would read org/config.xml with its
		// fixed ports and paths.
		Conf.workingConfig = new File(org, "config.xml").getAbsolutePath();
		new REDCarrier().main(new String[0]);
		waitForPort(servicePort);
	}

	static void stub(String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java"));
		cmd.addAll(List.of(args));
		// Each process writes stdout and stderr to a log in dir named after its script, such as
		// ManagementService.java.log.
		stubs.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, new File(args[0]).getName() + ".log")).start());
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS choose a free port; the socket is closed again so that a server can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitForPort(int port) throws Exception {
		// Up to 300 tries 100 ms apart, about 30 seconds, before giving up with an IOException.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("nothing listens on " + port);
	}

	static void copyFolder(File from, File to) throws IOException {
		to.mkdirs();
		// from must be an existing folder, and Files.copy throws if a target file already exists.
		for (File f : from.listFiles()) {
			if (f.isDirectory()) {
				copyFolder(f, new File(to, f.getName()));
			} else {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
			}
		}
	}

	public static String base() {
		return "http://127.0.0.1:" + servicePort;
	}

	/** A new session key from POST /v1/session. */
	public static String session() throws Exception {
		return tag(request("POST", "/v1/session", "application/xml", "<session/>").body(), "sessionKey");
	}

	public static HttpResponse<String> request(String method, String path, String type, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		// A null type sends neither Content-Type nor Accept; headers come as alternating names and
		// values.
		if (type != null) {
			b.header("Content-Type", type).header("Accept", "*/*");
		}
		if (headers.length > 0) {
			b.headers(headers);
		}
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The text of the first element named tag, null when there is none. */
	public static String tag(String xml, String tag) {
		// Lazy match with DOTALL, so the content may span lines and only the first element counts;
		// tag goes into the pattern unescaped.
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** A password as the client sends it: AES with the cryptKey setting, in Base64. */
	public static String encrypt(String password) throws Exception {
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(java.util.HexFormat.of().parseHex(REDCarrier.cryptKey), "AES"));
		return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	public static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces: count("<a><a>", "<a>") splits into three empty
		// strings and gives 2, where plain split would give -1.
		return text.split(Pattern.quote(part), -1).length - 1;
	}
}
