/*
 * Stand-in for the app's web service http://service.webapp.example, which can't be had here: a small program
 * on the JDK's own HTTP server. The app reaches it through the JVM's proxy setting
 * (http.proxyHost=localhost, http.proxyPort=PORT).
 *
 *   java stubs/webservice/WebServiceStub.java PORT VERSION FOLDER
 *
 * GET /gethtmlversion.aspx answers VERSION as text; GET /gethtmlzip.aspx answers the zip of FOLDER's files,
 * built when asked; POST /uploadfile.aspx?name=N&... stores the body as FOLDER/N and answers "N SIZE";
 * any other GET serves the file of FOLDER at that path, or 404.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class WebServiceStub {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		System.out.println("web service stand-in on port " + server.getAddress().getPort());
	}

	// port 0 takes a free port
	public static HttpServer start(int port, int version, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, version, folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, int version, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		byte[] body = new byte[0];
		int status = 200;
		if (path.equals("/gethtmlversion.aspx")) {
			body = String.valueOf(version).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/gethtmlzip.aspx")) {
			body = zip(folder.toPath());
		} else if (path.equals("/uploadfile.aspx")) {
			String name = "";
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				if (pair.startsWith("name=")) {
					name = new File(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8)).getName();
				}
			}
			Path stored = new File(folder, name).toPath();
			Files.copy(exchange.getRequestBody(), stored, StandardCopyOption.REPLACE_EXISTING);
			body = (name + " " + Files.size(stored)).getBytes(StandardCharsets.UTF_8);
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else {
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] zip(Path folder) throws IOException {
		List<Path> files;
		try (var walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
			}
		}
		return bytes.toByteArray();
	}
}
