/*
 * Stand-in for the skin resource server that OnlineChangeSkin.SERVER_URL names, which can't be
 * reached here. JDK only. Run it with: java stubs/ResourceServer.java PORT SKINS_DIR
 *
 * POST /rm/GetResourcesService with a form field "param" that holds a well-formed XML request
 * answers ResponseCode 0000 and one Resource per folder of SKINS_DIR; anything else answers an
 * error code. GET /thumbnail/NAME serves NAME/preview.png, GET /skin/NAME.zip serves the folder
 * zipped. The URLs it returns use the host that the request named.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class ResourceServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("resource server on port " + args[0] + " serving " + args[1]);
	}

	public static HttpServer start(int port, final File skinsDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rm/GetResourcesService", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String param = null;
				String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				for (String pair : form.split("&")) {
					if (pair.startsWith("param=")) {
						param = URLDecoder.decode(pair.substring(6), "UTF-8");
					}
				}
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>");
				if (!"POST".equals(exchange.getRequestMethod()) || !wellFormed(param)) {
					xml.append("<ResponseCode>0001</ResponseCode><ResponseMessage>bad request</ResponseMessage>");
				} else {
					String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
					xml.append("<ResponseCode>0000</ResponseCode><ResponseMessage>ok</ResponseMessage><Resources>");
					File[] skins = skinsDir.listFiles();
					for (int i = 0; skins != null && i < skins.length; i++) {
						if (skins[i].isDirectory()) {
							String name = escape(skins[i].getName());
							xml.append("<Resource><Name>").append(name)
									.append("</Name><ThumbnailUrl>").append(base).append("/thumbnail/").append(name)
									.append("</ThumbnailUrl><Url>").append(base).append("/skin/").append(name)
									.append(".zip</Url></Resource>");
						}
					}
					xml.append("</Resources>");
				}
				xml.append("<OtherInfo/></Response>");
				send(exchange, xml.toString().getBytes("UTF-8"));
			}
		});
		server.createContext("/thumbnail/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File folder = skin(skinsDir, exchange, "/thumbnail/", "");
				File preview = new File(folder, "preview.png");
				send(exchange, folder != null && preview.isFile() ? Files.readAllBytes(preview.toPath()) : null);
			}
		});
		server.createContext("/skin/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File folder = skin(skinsDir, exchange, "/skin/", ".zip");
				send(exchange, folder != null && folder.isDirectory() ? zip(folder) : null);
			}
		});
		server.start();
		return server;
	}

	/** The skin folder that the request path names between prefix and suffix, or null. */
	private static File skin(File skinsDir, HttpExchange exchange, String prefix, String suffix) {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(prefix.length());
		if (!name.endsWith(suffix) || name.contains("/") || name.startsWith(".")) {
			return null;
		}
		return new File(skinsDir, name.substring(0, name.length() - suffix.length()));
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** Sends body with its Content-Length, or 404 when it is null. */
	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static boolean wellFormed(String xml) {
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
