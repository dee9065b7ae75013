// Stand-in for the game's map server (a game's server: plain, for this machine only). On
// 127.0.0.1 it answers the resolver request (/wans/resolve2) with the address of its maps in the
// header wansaddr, and a map request (/map?id=ID&version=V&sequence=N) with the int N + 1 and the
// package ID.pkg of the folder it serves, which the Maven build packs from stubs/*.txt.
// Usage: java stubs/MapServer.java target/stubs [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MapServer {
	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 7000;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wans/resolve2", exchange -> {
			exchange.getResponseHeaders().add("wansaddr", "http://maps.example:" + port + "/map?id=");
			reply(exchange, 200, new byte[0]);
		});
		server.createContext("/map", exchange -> {
			String id = "", sequence = "0";
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				if (pair.startsWith("id="))
					id = pair.substring(3);
				else if (pair.startsWith("sequence="))
					sequence = pair.substring(9);
			}
			File pkg = new File(dir, id.replaceAll("[^0-9]", "") + ".pkg");
			if (!pkg.isFile()) {
				reply(exchange, 404, new byte[0]);
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeInt(Integer.parseInt(sequence) + 1);
			out.write(Files.readAllBytes(pkg.toPath()));
			reply(exchange, 200, body.toByteArray());
		});
		server.start();
		System.out.println("map server on 127.0.0.1:" + port + ", serving " + dir);
	}

	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
}
