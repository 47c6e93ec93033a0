package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the smart TV and its radio app, which are not on this network. HTTP on
 * 127.0.0.1:80: connect, long-poll queue (a message or 408), station commands, disconnect, the
 * device description and album thumbnails; SSDP answers on 127.0.0.1:1900. The stations come from
 * stubs/tv/stations.json; each device is known by its sldeviceid header.
 */
public class TvStandIn {

	public static final String FRIENDLY_NAME = "Living Room TV";
	private static final String APP = "/ws/app/Absolute_Radio/";
	private static final String SEARCH_TARGET = "urn:dial-multiscreen-org:service:dial:1";
	private static final String END = "";
	private static final long POLL_SECONDS = 3;

	private final HttpServer server;
	private final DatagramSocket ssdp;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final JsonArray stations;
	/** sldeviceid -> messages waiting for that device's next poll */
	private final Map<String, BlockingQueue<String>> devices = new ConcurrentHashMap<>();
	private volatile int station;

	private TvStandIn() throws IOException {
		stations = JsonParser.parseString(Files.readString(Paths.get("stubs/tv/stations.json"))).getAsJsonArray();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		ssdp = new DatagramSocket(new InetSocketAddress(loopback, 1900));
	}

	public static TvStandIn start() throws IOException {
		TvStandIn tv = new TvStandIn();
		tv.server.start();
		tv.executor.execute(tv::answerSearches);
		return tv;
	}

	public void stop() {
		ssdp.close();
		server.stop(0);
		executor.shutdownNow();
	}

	/** The ids of the connected devices. */
	public Set<String> devices() {
		return devices.keySet();
	}

	/** The station the radio app plays. */
	public int station() {
		return station;
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(packet);
				String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (search.startsWith("M-SEARCH") && (search.contains(SEARCH_TARGET) || search.contains("ssdp:all"))) {
					byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
							+ "LOCATION: http://127.0.0.1:80/description.xml\r\nST: " + SEARCH_TARGET + "\r\n"
							+ "USN: uuid:standin-tv::" + SEARCH_TARGET + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
					// Sent twice, as devices do over UDP
					for (int i = 0; i < 2; i++) {
						ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String device = exchange.getRequestHeaders().getFirst("sldeviceid");
		String json = "application/json";
		if (path.equals("/description.xml")) {
			Exchanges.respond(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
					+ "<device><friendlyName>" + FRIENDLY_NAME + "</friendlyName></device></root>");
		} else if (path.matches("/thumb/\\d+\\.png")) {
			Exchanges.respond(exchange, 200, "image/png", Exchanges.png(Math.floorMod(path.hashCode(), 0x1000000)));
		} else if (device == null) {
			Exchanges.respond(exchange, 400, json, "{\"error\":\"no sldeviceid\"}");
		} else if (method.equals("POST") && path.equals(APP + "connect")) {
			BlockingQueue<String> queue = new LinkedBlockingQueue<>();
			queue.add(message(station));
			BlockingQueue<String> old = devices.put(device, queue);
			if (old != null) {
				old.add(END);
			}
			Exchanges.respond(exchange, 200, json, "{}");
		} else if (method.equals("POST") && path.equals(APP + "disconnect")) {
			BlockingQueue<String> queue = devices.remove(device);
			if (queue != null) {
				queue.add(END);
			}
			Exchanges.respond(exchange, 200, json, "{}");
		} else if (method.equals("GET") && path.startsWith(APP + "queue/device/")) {
			poll(exchange, devices.get(device));
		} else if (method.equals("POST") && path.equals(APP + "queue")) {
			command(exchange, device);
		} else {
			Exchanges.respond(exchange, 404, json, "{\"error\":\"not found\"}");
		}
	}

	private void poll(HttpExchange exchange, BlockingQueue<String> queue) throws IOException {
		String message = null;
		if (queue != null) {
			try {
				message = queue.poll(POLL_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				message = END;
			}
		}
		if (queue == null || END.equals(message)) {
			Exchanges.respond(exchange, 410, "application/json", "{\"error\":\"not connected\"}");
		} else if (message == null) {
			Exchanges.respond(exchange, 408, "application/json", "{}");
		} else {
			Exchanges.respond(exchange, 200, "application/json", message);
		}
	}

	private void command(HttpExchange exchange, String device) throws IOException {
		if (!devices.containsKey(device)) {
			Exchanges.respond(exchange, 403, "application/json", "{\"error\":\"not connected\"}");
			return;
		}
		int asked;
		try {
			JsonObject command = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonObject();
			asked = command.get("fn").getAsString().equals("getRadio") ? command.get("station").getAsInt() : -1;
		} catch (RuntimeException e) {
			asked = -1;
		}
		if (asked < 0 || asked >= stations.size()) {
			Exchanges.respond(exchange, 400, "application/json", "{\"error\":\"bad command\"}");
			return;
		}
		station = asked;
		for (BlockingQueue<String> queue : devices.values()) {
			queue.add(message(asked));
		}
		Exchanges.respond(exchange, 200, "application/json", "{}");
	}

	/** The now-playing message of a station, as the radio app queues it. */
	private String message(int id) {
		JsonObject data = stations.get(id).getAsJsonObject();
		JsonObject message = new JsonObject();
		message.addProperty("fn", "getRadio");
		message.addProperty("playState", "playing");
		JsonObject station = new JsonObject();
		station.addProperty("id", id);
		station.addProperty("name", data.get("name").getAsString());
		message.add("station", station);
		JsonObject track = new JsonObject();
		track.addProperty("title", data.get("title").getAsString());
		track.addProperty("artist", data.get("artist").getAsString());
		track.addProperty("albumThumbnail", data.get("thumbnail").getAsBoolean() ? "http://127.0.0.1/thumb/" + id + ".png" : "");
		message.add("currentTrack", track);
		JsonObject show = new JsonObject();
		show.addProperty("name", data.get("show").getAsString());
		message.add("currentShow", show);
		return message.toString();
	}
}
