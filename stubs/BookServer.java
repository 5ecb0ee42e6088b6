// Stand-in for the wedding book server, which can't be had here: a small working replacement.
// Run: java stubs/BookServer.java <books folder> <port>
// Each book is a folder: login.txt (groom's name, bride's name, key: a line each), cover.png,
// and WeddingBook/ (Info.txt holding {"Amount":"<pages>"}, 01.png, 02.png ...).
// GET /GetInfo?boy=&girl=&key= answers {"State":"1","File":..,"ser":..,"cover":..} for the book
// whose login.txt matches, else {"State":"0"}; /book/<folder> sends WeddingBook/ zipped,
// /cover/<folder> the cover.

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookServer {
	static File books;

	public static void main(String[] args) throws IOException {
		books = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/GetInfo", BookServer::info);
		server.createContext("/book/", exchange -> send(exchange, zip(new File(book(exchange), "WeddingBook"))));
		server.createContext("/cover/", exchange -> send(exchange, Files.readAllBytes(new File(book(exchange), "cover.png").toPath())));
		server.start();
		System.out.println("book server on port " + server.getAddress().getPort() + " serving " + books);
	}

	static void info(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		List<String> login = Arrays.asList(query.get("boy"), query.get("girl"), query.get("key"));
		String answer = "{\"State\":\"0\"}";
		for (File book : books.listFiles(File::isDirectory)) {
			if (Files.readAllLines(new File(book, "login.txt").toPath()).equals(login)) {
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
				answer = "{\"State\":\"1\",\"File\":\"" + base + "book/" + book.getName() + "\",\"ser\":\"book.zip\","
						+ "\"cover\":\"" + base + "cover/" + book.getName() + "\"}";
			}
		}
		send(exchange, answer.getBytes(StandardCharsets.UTF_8));
	}

	/** The book folder that the request's last path part names, or an IOException. */
	static File book(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		for (File book : books.listFiles(File::isDirectory))
			if (book.getName().equals(name))
				return book;
		exchange.sendResponseHeaders(404, -1);
		throw new IOException("no book " + name);
	}

	/** The folder zipped under its own name, each folder's entry before the files in it. */
	static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			add(zip, folder, folder.getName() + "/");
		}
		return bytes.toByteArray();
	}

	static void add(ZipOutputStream zip, File folder, String name) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.closeEntry();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				add(zip, file, name + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(name + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
