/*
 * Stand-in for the program's web site, for local runs and tests (not part of the program).
 * A single-file Java program run with the JDK alone:
 *
 *     java stubs/WebSite.java <dataFolder> <httpPort> <httpsPort>
 *
 * It listens on this machine's loopback address over http and https (port 0 picks a free port;
 * the ports in use are printed). At the first start it makes with keytool a self-signed
 * certificate (CN=localhost, SAN dns:localhost and the loopback address) in
 * <dataFolder>/keystore.p12, exports it to <dataFolder>/localhost.crt (PEM, for curl --cacert)
 * and to the trust store <dataFolder>/truststore.p12 (password "changeit") for the program:
 *     -Djavax.net.ssl.trustStore=<dataFolder>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Paths (repeated slashes are merged, so "localhost:8080/" + "/uploadMRQData.php" works):
 *  - downloadUpdate.php?currentVersion=V&searchFor=Update|Beta...  answers
 *    "updateVersion=V&&updateType=T&&updateContent=C" for the newest zip of <dataFolder>/updates/,
 *    named <V>_<T>.zip (T = Update, Beta or Security) with its change text in <V>_<T>.txt
 *    (line breaks sent as the two characters \n). searchFor=Update counts types Update and Security,
 *    Beta counts all. With no zip it answers "updateVersion=<currentVersion>" (no update).
 *  - downloadUpdate.php?update=V&type=T...  streams <dataFolder>/updates/<V>_<T>.zip.
 *  - uploadMRQData.php?studyUID=U...  stores the multipart part "UploadMRQData" in
 *    <dataFolder>/uploads/<U>/<the part's filename> and answers "Ok ...".
 *  - any other path (e.g. the test address) answers 200.
 *
 * HTTP/1.1 is read and written on plain sockets, one request per connection (Connection: close):
 * the JDK's com.sun.net.httpserver answers 400 "Bad request URI" to any request-target starting
 * with "//", which the program sends for uploads when webSite ends with "/".
 */

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebSite {

	static final String PASSWORD = "changeit";
	static final Pattern ZIP_NAME = Pattern.compile("(.+)_(Update|Beta|Security)\\.zip");
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	static Path data;

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.out.println("usage: java WebSite.java <dataFolder> <httpPort> <httpsPort>");
			System.exit(1);
		}
		data = Path.of(args[0]).toAbsolutePath();
		Files.createDirectories(data.resolve("updates"));
		Files.createDirectories(data.resolve("uploads"));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		Path keystore = data.resolve("keystore.p12");
		if (!Files.exists(keystore)) {
			makeCertificate(keystore, loopback.getHostAddress());
		}

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		ServerSocket http = new ServerSocket(Integer.parseInt(args[1]), 50, loopback);
		ServerSocket https = ssl.getServerSocketFactory().createServerSocket(Integer.parseInt(args[2]), 50, loopback);
		System.out.println("Web site stand-in, data folder " + data);
		System.out.println("http port " + http.getLocalPort() + ", https port " + https.getLocalPort());
		System.out.println("trust store " + data.resolve("truststore.p12") + " (password " + PASSWORD + ")");
		for (ServerSocket server : new ServerSocket[] {http, https}) {
			new Thread(() -> {
				while (true) {
					try {
						Socket socket = server.accept();
						EXECUTOR.execute(() -> exchange(socket));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	static void makeCertificate(Path keystore, String ip) throws Exception {
		Path crt = data.resolve("localhost.crt");
		Path trust = data.resolve("truststore.p12");
		Files.deleteIfExists(crt);
		Files.deleteIfExists(trust);
		keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:" + ip,
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keystore.toString(), "-storepass", PASSWORD,
				"-file", crt.toString());
		keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", crt.toString(),
				"-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASSWORD);
	}

	static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
	}

	/**
	 * read one request (request line, headers, Content-Length body) and answer it
	 */
	static void exchange(Socket socket) {
		try (socket) {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int i = line.indexOf(':');
				if (i > 0) {
					headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
				}
			}
			if (request.length != 3 || headers.containsKey("transfer-encoding")) {
				answer(out, 400, "error (bad request or chunked body)");
				return;
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String target = request[1];
			int q = target.indexOf('?');
			String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
			Map<String, String> query = query(q < 0 ? null : target.substring(q + 1));
			System.out.println(request[0] + " " + target + " (" + body.length + " bytes)");
			try {
				if (path.equals("/downloadUpdate.php") && query.containsKey("update")) {
					sendZip(out, query.get("update"), query.getOrDefault("type", ""));
				} else if (path.equals("/downloadUpdate.php")) {
					answer(out, 200, findUpdate(query.getOrDefault("currentVersion", ""), query.getOrDefault("searchFor", "")));
				} else if (path.equals("/uploadMRQData.php")) {
					upload(out, headers.get("content-type"), query.getOrDefault("studyUID", ""), body);
				} else {
					answer(out, 200, "PeltaNex web site stand-in");
				}
			} catch (Exception e) {
				e.printStackTrace();
				answer(out, 500, "error (" + e + ")");
			}
		} catch (Exception e) {
			System.out.println("connection error: " + e);
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.append((char) c);
		}
		if (c == -1 && line.length() == 0) {
			throw new IOException("connection closed");
		}
		return line.toString().replace("\r", "");
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String item : raw.split("&")) {
				int i = item.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(item.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(item.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	static void head(OutputStream out, int code, String type, long length) throws IOException {
		String text = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n";
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static void answer(OutputStream out, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		head(out, code, "text/plain; charset=UTF-8", bytes.length);
		out.write(bytes);
		out.flush();
	}

	/**
	 * newest update zip of the types searched for, as the program parses it
	 */
	static String findUpdate(String currentVersion, String searchFor) throws IOException {
		String[] names = data.resolve("updates").toFile().list();
		Arrays.sort(names);
		String version = null, type = null;
		for (String name : names) {
			Matcher m = ZIP_NAME.matcher(name);
			if (m.matches() && (searchFor.equalsIgnoreCase("Beta") || !m.group(2).equals("Beta"))
					&& (version == null || m.group(1).compareTo(version) >= 0)) {
				version = m.group(1);
				type = m.group(2);
			}
		}
		if (version == null) {
			return "updateVersion=" + currentVersion;
		}
		String content = "";
		Path text = data.resolve("updates").resolve(version + "_" + type + ".txt");
		if (Files.exists(text)) {
			content = Files.readString(text).trim().replace("\r\n", "\n").replace("\n", "\\n");
		}
		return "updateVersion=" + version + "&&updateType=" + type + "&&updateContent=" + content;
	}

	static void sendZip(OutputStream out, String version, String type) throws IOException {
		File zip = data.resolve("updates").resolve(version + "_" + type + ".zip").toFile();
		if (!ZIP_NAME.matcher(zip.getName()).matches() || !zip.getParentFile().equals(data.resolve("updates").toFile())
				|| !zip.isFile()) {
			answer(out, 404, "error (no update " + version + " " + type + ")");
			return;
		}
		head(out, 200, "application/zip", zip.length());
		try (InputStream in = new FileInputStream(zip)) {
			in.transferTo(out);
		}
		out.flush();
	}

	/**
	 * store the part named UploadMRQData of a multipart/form-data body; lines may end
	 * with CRLF or LF alone (the program writes them with println)
	 */
	static void upload(OutputStream out, String type, String studyUID, byte[] body) throws IOException {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!b.find() || studyUID.isEmpty() || !Path.of(studyUID).getFileName().toString().equals(studyUID)
				|| studyUID.equals("..")) {
			answer(out, 400, "error (multipart body and studyUID needed)");
			return;
		}
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			pos = indexOf(body, new byte[] {'\n'}, pos) + 1;
			// headers up to an empty line
			String name = null, filename = null;
			while (pos > 0 && pos < body.length) {
				int end = indexOf(body, new byte[] {'\n'}, pos);
				if (end < 0) {
					break;
				}
				String line = new String(body, pos, end - pos, StandardCharsets.UTF_8).trim();
				pos = end + 1;
				if (line.isEmpty()) {
					break;
				}
				if (line.toLowerCase().startsWith("content-disposition:")) {
					Matcher n = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(line);
					Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
					name = n.find() ? n.group(1) : null;
					filename = f.find() ? f.group(1) : null;
				}
			}
			// data up to the line break before the next delimiter
			byte[] next = new byte[delimiter.length + 1];
			next[0] = '\n';
			System.arraycopy(delimiter, 0, next, 1, delimiter.length);
			int dataEnd = indexOf(body, next, pos);
			if (pos <= 0 || dataEnd < 0) {
				break;
			}
			int end = dataEnd > pos && body[dataEnd - 1] == '\r' ? dataEnd - 1 : dataEnd;
			if ("UploadMRQData".equals(name) && filename != null) {
				String file = Path.of(filename.replace('\\', '/')).getFileName().toString();
				Path target = data.resolve("uploads").resolve(studyUID).resolve(file);
				Files.createDirectories(target.getParent());
				Files.write(target, Arrays.copyOfRange(body, pos, end));
				System.out.println("stored " + target + " (" + (end - pos) + " bytes)");
				answer(out, 200, "Ok (" + file + " received, " + (end - pos) + " bytes)");
				return;
			}
			pos = dataEnd + 1;
		}
		answer(out, 400, "error (no UploadMRQData file part)");
	}

	static int indexOf(byte[] array, byte[] target, int from) {
		for (int i = Math.max(from, 0); i <= array.length - target.length; i++) {
			int j = 0;
			while (j < target.length && array[i + j] == target[j]) {
				j++;
			}
			if (j == target.length) {
				return i;
			}
		}
		return -1;
	}
}
