/*
 * Serves a Twitter-like HTTP API from in-memory state: start() loads the seeded accounts and
 * statuses and starts the server, handle() dispatches each request by path under one lock, and
 * timeline() and status() let a caller inspect what clients have posted.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twitter, which is not on this network: HTTP on 127.0.0.1:8090 with application-only
 * and OAuth 1.0a sign-in (the authorize page approves at once as one listener account), user
 * timelines, tweets, replies, retweets, favourites and profile images. Statuses live in memory,
 * seeded from stubs/twitter/statuses.json. Tokens are checked, request signatures are not.
 */
public class TwitterStandIn {

	/** The one app registered here. */
	private static final String APP_CREDENTIALS = "YOUR_CONSUMER_KEY:YOUR_CONSUMER_SECRET";
	public static final String LISTENER = "RadioListener";
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** A status as this Twitter keeps it. */
	public static class Status {
		public final long id;
		public final String screenName;
		public final String text;
		public final Long inReplyTo;
		public final Status retweetOf;
		public final Date createdAt = new Date();
		public int retweetCount, favoriteCount;
		public boolean retweeted, favorited;

		Status(long id, String screenName, String text, Long inReplyTo, Status retweetOf) {
			this.id = id;
			this.screenName = screenName;
			this.text = text;
			this.inReplyTo = inReplyTo;
			this.retweetOf = retweetOf;
		}
	}

	private final HttpServer server;
	/** screen name -> display name */
	private final Map<String, String> accounts = new LinkedHashMap<>();
	private final List<Status> statuses = new ArrayList<>();
	private final Set<String> bearerTokens = ConcurrentHashMap.newKeySet();
	/** request token -> callback URL, and once authorized, verifier */
	private final Map<String, String> callbacks = new ConcurrentHashMap<>(), verifiers = new ConcurrentHashMap<>();
	/** access token -> screen name */
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private long nextId = 1000;

	private TwitterStandIn() throws IOException {
		for (JsonElement element : JsonParser.parseString(Files.readString(Paths.get("stubs/twitter/statuses.json"))).getAsJsonArray()) {
			JsonObject account = element.getAsJsonObject();
			String screenName = account.get("screen_name").getAsString();
			accounts.put(screenName, account.get("name").getAsString());
			for (JsonElement text : account.getAsJsonArray("statuses")) {
				statuses.add(new Status(nextId++, screenName, text.getAsString(), null, null));
			}
		}
		accounts.put(LISTENER, "Radio Listener");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8090), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public static TwitterStandIn start() throws IOException {
		TwitterStandIn twitter = new TwitterStandIn();
		twitter.server.start();
		return twitter;
	}

	public void stop() {
		server.stop(0);
	}

	/** The statuses of an account, newest first. */
	public synchronized List<Status> timeline(String screenName) {
		List<Status> timeline = new ArrayList<>();
		for (Status status : statuses) {
			if (status.screenName.equals(screenName)) {
				timeline.add(0, status);
			}
		}
		return timeline;
	}

	public synchronized Status status(long id) {
		for (Status status : statuses) {
			if (status.id == id) {
				return status;
			}
		}
		return null;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Map<String, String> oauth = new HashMap<>();
		Matcher matcher = OAUTH_PARAM.matcher(authorization.startsWith("OAuth ") ? authorization : "");
		while (matcher.find()) {
			oauth.put(matcher.group(1), Exchanges.decode(matcher.group(2)));
		}
		Map<String, String> params = Exchanges.params(exchange);
		// OAuth parameters may come in the header or as request parameters
		params.forEach((key, value) -> oauth.putIfAbsent(key, value));
		// Every access token maps to the listener account, so all OAuth clients act as that one
		// user, whereas Twitter issues a token for whichever user authorizes.
		String user = accessTokens.get(String.valueOf(oauth.get("oauth_token")));
		String appKey = APP_CREDENTIALS.substring(0, APP_CREDENTIALS.indexOf(':'));

		if (path.startsWith("/img/") && path.endsWith(".png")) {
			Exchanges.respond(exchange, 200, "image/png", Exchanges.png(Math.floorMod(path.hashCode(), 0x1000000)));
		} else if (path.equals("/oauth2/token")) {
			String basic = "Basic " + Base64.getEncoder().encodeToString(APP_CREDENTIALS.getBytes(StandardCharsets.UTF_8));
			if (!authorization.equals(basic) || !"client_credentials".equals(params.get("grant_type"))) {
				error(exchange, 403, 99, "Unable to verify your credentials");
			} else {
				String token = UUID.randomUUID().toString();
				bearerTokens.add(token);
				Exchanges.respond(exchange, 200, "application/json", "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}");
			}
		} else if (path.equals("/oauth/request_token")) {
			if (!appKey.equals(oauth.get("oauth_consumer_key")) || oauth.get("oauth_callback") == null) {
				error(exchange, 401, 32, "Could not authenticate you.");
			} else {
				String token = UUID.randomUUID().toString();
				callbacks.put(token, oauth.get("oauth_callback"));
				form(exchange, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
			}
		} else if (path.equals("/oauth/authorize")) {
			String callback = callbacks.get(String.valueOf(params.get("oauth_token")));
			if (callback == null) {
				error(exchange, 401, 89, "Invalid or expired token.");
			} else {
				// The listener approves at once
				String verifier = UUID.randomUUID().toString();
				verifiers.put(params.get("oauth_token"), verifier);
				exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
						+ "oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + verifier);
				Exchanges.respond(exchange, 302, "text/html", "");
			}
		} else if (path.equals("/oauth/access_token")) {
			String token = String.valueOf(oauth.get("oauth_token"));
			String verifier = oauth.get("oauth_verifier");
			if (verifier == null || !verifier.equals(verifiers.remove(token))) {
				error(exchange, 401, 89, "Invalid or expired token.");
			} else {
				callbacks.remove(token);
				String accessToken = "1-" + UUID.randomUUID();
				accessTokens.put(accessToken, LISTENER);
				form(exchange, "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID()
						+ "&user_id=" + userId(LISTENER) + "&screen_name=" + LISTENER);
			}
		} else if (path.equals("/1.1/statuses/user_timeline.json")) {
			String screenName = params.get("screen_name");
			if (user == null && !bearerTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
				error(exchange, 401, 89, "Invalid or expired token.");
			} else if (!accounts.containsKey(screenName)) {
				error(exchange, 404, 34, "Sorry, that page does not exist.");
			} else {
				JsonArray timeline = new JsonArray();
				for (Status status : timeline(screenName)) {
					timeline.add(json(status, exchange));
				}
				Exchanges.respond(exchange, 200, "application/json", timeline.toString());
			}
		} else if (user == null && path.startsWith("/1.1/")) {
			error(exchange, 401, 89, "Invalid or expired token.");
		} else if (path.equals("/1.1/statuses/update.json")) {
			String text = params.getOrDefault("status", "");
			if (text.isEmpty()) {
				error(exchange, 403, 170, "Missing required parameter: status.");
			} else if (text.codePointCount(0, text.length()) > 280) {
				error(exchange, 403, 186, "Tweet needs to be a bit shorter.");
			} else {
				String replyTo = params.get("in_reply_to_status_id");
				Status status = new Status(nextId++, user, text, replyTo == null ? null : Long.valueOf(replyTo), null);
				statuses.add(status);
				Exchanges.respond(exchange, 200, "application/json", json(status, exchange).toString());
			}
		} else if (path.matches("/1\\.1/statuses/retweet/\\d+\\.json") || path.equals("/1.1/favorites/create.json")) {
			boolean isRetweet = path.contains("retweet");
			Status original = status(Long.parseLong(isRetweet ? path.replaceAll(".*/(\\d+)\\.json", "$1") : params.getOrDefault("id", "0")));
			if (original == null) {
				error(exchange, 404, 144, "No status found with that ID.");
			} else if (isRetweet ? original.retweeted : original.favorited) {
				error(exchange, 403, isRetweet ? 327 : 139, isRetweet ? "You have already retweeted this Tweet." : "You have already favorited this status.");
			} else if (isRetweet) {
				original.retweeted = true;
				original.retweetCount++;
				Status retweet = new Status(nextId++, user, "RT @" + original.screenName + ": " + original.text, null, original);
				statuses.add(retweet);
				Exchanges.respond(exchange, 200, "application/json", json(retweet, exchange).toString());
			} else {
				original.favorited = true;
				original.favoriteCount++;
				Exchanges.respond(exchange, 200, "application/json", json(original, exchange).toString());
			}
		} else {
			error(exchange, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private JsonObject json(Status status, HttpExchange exchange) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject json = new JsonObject();
		json.addProperty("created_at", format.format(status.createdAt));
		json.addProperty("id", status.id);
		json.addProperty("id_str", String.valueOf(status.id));
		json.addProperty("text", status.text);
		json.addProperty("in_reply_to_status_id", status.inReplyTo);
		json.addProperty("retweet_count", status.retweetCount);
		json.addProperty("favorite_count", status.favoriteCount);
		json.addProperty("retweeted", status.retweeted);
		json.addProperty("favorited", status.favorited);
		JsonObject user = new JsonObject();
		user.addProperty("id", userId(status.screenName));
		user.addProperty("id_str", String.valueOf(userId(status.screenName)));
		user.addProperty("screen_name", status.screenName);
		user.addProperty("name", accounts.get(status.screenName));
		user.addProperty("profile_image_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/" + status.screenName + "_normal.png");
		json.add("user", user);
		if (status.retweetOf != null) {
			json.add("retweeted_status", json(status.retweetOf, exchange));
		}
		return json;
	}

	private long userId(String screenName) {
		// A user id is the account's insertion position plus one, so the seeded accounts get 1, 2
		// and so on and the listener comes last; Twitter gives each account a fixed id.
		return new ArrayList<>(accounts.keySet()).indexOf(screenName) + 1;
	}

	private static void form(HttpExchange exchange, String body) throws IOException {
		Exchanges.respond(exchange, 200, "application/x-www-form-urlencoded", body);
	}

	private static void error(HttpExchange exchange, int code, int twitterCode, String message) throws IOException {
		Exchanges.respond(exchange, code, "application/json", "{\"errors\":[{\"code\":" + twitterCode + ",\"message\":\"" + message + "\"}]}");
	}
}
