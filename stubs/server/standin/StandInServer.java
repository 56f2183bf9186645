/*
 * Stand-in for every service the app reaches over HTTP, in one program on the JDK's HTTP server:
 * - the brand server that AppHttpUtils calls (brand settings, news topics, tag groups, blocked
 *   users, sign-in and user calls, polls and votes, deals, recurring, friends), and the pages its
 *   answers point to: RSS feeds, story, ad and deal pages, and the radio stream (MPEG-2 ADTS AAC);
 * - Twitter's API as twitter4j 2.1.12 uses it (search.json under twitter4j.searchBaseURL,
 *   statuses/update.json under twitter4j.restBaseURL, OAuth request_token, authorize and
 *   access_token), with small profile pictures;
 * - Facebook's Graph /me and /me/friends.
 * Its answers are in the formats that JSONParserUtils, PollsStorage, SearchStringsHelper, RssReader and
 * AppManager.callRecurring read. Its data comes from data.json and stream.aac beside this
 * file, read from stubs/server/standin/ under the working directory, which must be the project
 * directory (as it is for mvn exec:java and for surefire). The data is then kept in memory, so
 * every start begins from the file. "{host}" in the data becomes the request's Host header.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer -Dexec.arguments=8080
 * In tests: StandInServer server = StandInServer.start(0); server.getPort(); ... server.stop();
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {
	private static final String DIR = "stubs/server/standin/";
	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String[] USER_FIELDS = { "id", "name", "email", "facebook_uid", "twitter_uid",
			"twitter_oauth_token", "twitter_oauth_secret" };

	private final HttpServer http;
	private final JSONObject data;
	private final byte[] stream;
	private final SecureRandom random = new SecureRandom();
	/** user_credentials handed out at sign-in -> the user they stand for */
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	/** OAuth request token -> {secret, callback, verifier (set by the authorize page)} */
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	/** OAuth access token -> {secret, Twitter user id} */
	private final Map<String, String[]> accessTokens = new HashMap<String, String[]>();
	/** host and port of the request being answered, put where the data says {host} */
	private String host;

	public static void main(String[] args) throws Exception {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server listening on port " + server.getPort());
	}

	/**
	 * Starts a server on the port; port 0 takes a free one (see getPort).
	 */
	public static StandInServer start(int port) throws Exception {
		return new StandInServer(port);
	}

	private StandInServer(int port) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "data.json")), StandardCharsets.UTF_8));
		stream = Files.readAllBytes(Paths.get(DIR + "stream.aac"));
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * Adds a live poll created now, with no votes yet, as the brand's editors would. Returns its id.
	 */
	public synchronized int addPoll(String question, String... answers) throws JSONException {
		JSONArray polls = data.getJSONArray("polls");
		int id = nextId(polls);
		String now = format(ISO, new Date());
		JSONArray options = new JSONArray();
		for (int i = 0; i < answers.length; i++) {
			options.put(new JSONObject().put("id", id * 10 + i + 1).put("poll_id", id).put("answer", answers[i])
					.put("votes", 0).put("created_at", now).put("updated_at", now));
		}
		polls.put(new JSONObject().put("id", id).put("question", question).put("created_at", now).put("updated_at", now)
				.put("starts_at", now).put("ends_at", now.replaceFirst("^\\d{4}", "2099")).put("live", true).put("views", 0)
				.put("poll_options", options));
		return id;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String header = ex.getRequestHeaders().getFirst("Host");
			host = header != null ? header : "localhost:" + getPort();
			route(ex, ex.getRequestURI().getPath(), params(ex));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json", error(e.toString()));
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		JSONObject user = sessions.get(p.get("user_credentials"));
		if (path.equals("/api/brand/initialize")) {
			send(ex, 200, "application/json", brand().toString());
		} else if (path.equals("/api/brand/initialize-authenticated")) {
			if (user == null) {
				denied(ex);
			} else {
				if (p.containsKey("fan_associate[facebook_json_data]")) {
					user.put("friends", new JSONArray(p.get("fan_associate[facebook_json_data]")));
				}
				send(ex, 200, "application/json", brand().toString());
			}
		} else if (path.equals("/api/authenticate/local")) {
			JSONObject found = find(data.getJSONArray("users"), "email", p.get("user[email]"));
			if (found == null || !found.getString("password").equals(p.get("user[password]"))) {
				send(ex, 401, "application/json", error("Wrong e-mail or password"));
			} else {
				send(ex, 200, "application/json", signIn(found));
			}
		} else if (path.equals("/api/authenticate/facebook")) {
			String uid = p.get("user[facebook_uid]");
			if (!facebookToken(p.get("user[facebook_oauth_token]")) || !facebookUser().getString("id").equals(uid)) {
				send(ex, 401, "application/json", error("Invalid Facebook data"));
			} else {
				JSONObject found = find(data.getJSONArray("users"), "facebook_uid", uid);
				found = found != null ? found : newUser(facebookUser().getString("name")).put("facebook_uid", uid);
				found.put("facebook_oauth_token", p.get("user[facebook_oauth_token]"));
				send(ex, 200, "application/json", signIn(found));
			}
		} else if (path.equals("/api/authenticate/twitter")) {
			String uid = p.get("user[twitter_uid]");
			if (!twitterToken(uid, p.get("user[twitter_oauth_token]"), p.get("user[twitter_oauth_secret]"))) {
				send(ex, 401, "application/json", error("Invalid Twitter data"));
			} else {
				JSONObject found = find(data.getJSONArray("users"), "twitter_uid", uid);
				found = found != null ? found : newUser(data.getJSONObject("twitter").getJSONObject("user").getString("name"));
				setTwitter(found, p);
				send(ex, 200, "application/json", signIn(found));
			}
		} else if (path.equals("/api/user/update")) {
			if (user == null) {
				denied(ex);
			} else if (p.containsKey("user[twitter_uid]")
					&& !twitterToken(p.get("user[twitter_uid]"), p.get("user[twitter_oauth_token]"), p.get("user[twitter_oauth_secret]"))) {
				send(ex, 401, "application/json", error("Invalid Twitter data"));
			} else if (p.containsKey("user[facebook_uid]") && !facebookToken(p.get("user[facebook_oauth_token]"))) {
				send(ex, 401, "application/json", error("Invalid Facebook data"));
			} else {
				for (String field : new String[] { "email", "password", "name", "facebook_uid", "facebook_oauth_token" }) {
					if (p.containsKey("user[" + field + "]")) {
						user.put(field, p.get("user[" + field + "]"));
					}
				}
				if (p.containsKey("user[twitter_uid]")) {
					setTwitter(user, p);
				}
				send(ex, 200, "application/json", userAnswer(user, p.get("user_credentials")));
			}
		} else if (path.equals("/api/user/info")) {
			if (user == null) {
				denied(ex);
			} else {
				send(ex, 200, "application/json", userAnswer(user, p.get("user_credentials")));
			}
		} else if (path.equals("/api/user/logout")) {
			String which = String.valueOf(p.get("which"));
			if (which.equals("local")) {
				sessions.remove(p.get("user_credentials"));
			} else if (user != null && which.equals("facebook")) {
				user.put("facebook_oauth_token", JSONObject.NULL);
			} else if (user != null && which.equals("twitter")) {
				user.put("twitter_oauth_token", JSONObject.NULL).put("twitter_oauth_secret", JSONObject.NULL);
			}
			// The user as it now is: the app's settings screen takes a user in the answer as success.
			send(ex, 200, "application/json", user != null ? userAnswer(user, p.get("user_credentials")) : "{\"result\":\"ok\"}");
		} else if (path.equals("/api/user/destroy")) {
			if (user == null) {
				denied(ex);
			} else {
				JSONArray users = data.getJSONArray("users");
				users.remove(indexOf(users, user));
				sessions.values().removeIf(u -> u == user);
				send(ex, 200, "application/json", "{\"result\":\"ok\"}");
			}
		} else if (path.equals("/api/user/friends/associate")) {
			if (user == null) {
				denied(ex);
			} else {
				JSONArray sent = new JSONArray(p.get("fan_associate[facebook_json_data]"));
				user.put("friends", sent);
				JSONArray answer = new JSONArray();
				for (int i = 0; i < sent.length(); i++) {
					JSONObject friend = sent.getJSONObject(i);
					JSONObject known = find(data.getJSONArray("users"), "facebook_uid", friend.getString("facebook_uid"));
					answer.put(new JSONObject().put("friend", new JSONObject().put("facebook_uid", friend.getString("facebook_uid"))
							.put("name", friend.opt("name")).put("last_online_at", known != null ? known.opt("last_online_at") : JSONObject.NULL)));
				}
				send(ex, 200, "application/json", answer.toString());
			}
		} else if (path.equals("/polls.json")) {
			send(ex, 200, "application/json", polls(0, 0).toString());
		} else if (path.equals("/polls/since/json")) {
			send(ex, 200, "application/json", polls(0, Long.parseLong(p.get("timestamp")) * 1000).toString());
		} else if (path.equals("/api/brand/poll/vote")) {
			vote(ex, p.get("poll_option_id"));
		} else if (path.equals("/api/brand/recurring")) {
			JSONArray deals = new JSONArray();
			JSONArray all = data.getJSONArray("deals");
			for (int i = 0; i < all.length(); i++) {
				JSONObject deal = all.getJSONObject(i);
				if (deal.getInt("id") > number(p.get("sequence[offer]"))) {
					deals.put(new JSONObject().put("deal", new JSONObject().put("id", deal.get("id")).put("name", deal.get("name"))
							.put("url", deal.get("url"))));
				}
			}
			send(ex, 200, "application/json", new JSONObject().put("polls", polls(number(p.get("sequence[poll]")), 0))
					.put("deals", deals).toString());
		} else if (path.equals("/tag_groups/current")) {
			send(ex, 200, "application/json", data.getJSONArray("tag_groups").toString());
		} else if (path.equals("/topics")) {
			send(ex, 200, "application/json", new JSONObject().put("topics", data.get("topics")).toString());
		} else if (path.matches("/ad/brand/[^/]+/android/1\\.0/[^/]+\\.html")) {
			JSONObject deal = data.getJSONArray("deals").getJSONObject(0);
			page(ex, 200, "Tidepool ad", "<a href=\"" + esc(deal.getString("url")) + "\">" + esc(deal.getString("name")) + "</a>");
		} else if (path.matches("/deals/\\d+\\.html")) {
			JSONObject deal = find(data.getJSONArray("deals"), "id", path.replaceAll("\\D", ""));
			if (deal == null) {
				page(ex, 404, "Not found", "No such deal.");
			} else {
				page(ex, 200, deal.getString("name"), esc(deal.getString("description")));
			}
		} else if (path.matches("/rss/[^/]+\\.xml")) {
			rss(ex, data.getJSONObject("feeds").optJSONObject(path.substring(5, path.length() - 4)));
		} else if (path.matches("/stories/[^/]+\\.html")) {
			story(ex, path);
		} else if (path.equals("/radio/stream.aac")) {
			send(ex, 200, "audio/aac", stream);
		} else if (path.equals("/twitter/search/search.json")) {
			search(ex, p);
		} else if (path.equals("/twitter/1/statuses/update.json")) {
			tweet(ex, p);
		} else if (path.startsWith("/twitter/oauth/")) {
			oauth(ex, path.substring(15), p);
		} else if (path.matches("/twitter/images/[^/]+\\.png")) {
			// Every picture is a 48 by 48 PNG in one colour taken from the path's hash, unlike
			// Twitter, which serves the picture each user uploaded.
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Color color = new Color(path.hashCode() & 0xFFFFFF);
			for (int i = 0; i < 48 * 48; i++) {
				image.setRGB(i % 48, i / 48, color.getRGB());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			send(ex, 200, "image/png", out.toByteArray());
		} else if (path.equals("/graph/me") || path.equals("/graph/me/friends")) {
			// Any token starting with "fb-" is taken, and /me always answers with the data's one
			// Facebook user. The Graph API, by contrast, accepts only tokens it issued and answers
			// for the token's own user.
			if (!facebookToken(p.get("access_token"))) {
				send(ex, 400, "application/json", "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}");
			} else if (path.equals("/graph/me")) {
				send(ex, 200, "application/json", facebookUser().toString());
			} else {
				send(ex, 200, "application/json", new JSONObject().put("data", data.getJSONObject("facebook").get("friends")).toString());
			}
		} else {
			send(ex, 404, "application/json", error("Not found"));
		}
	}

	private JSONObject brand() throws JSONException {
		return new JSONObject().put("settings", data.get("settings")).put("topics", data.get("topics"))
				.put("tag_groups", data.get("tag_groups")).put("blocked_users", data.get("blocked_users"));
	}

	/**
	 * Polls with an id above minId created at or after sinceMillis, each under "poll". Times have
	 * whole seconds, so a poll made in the second of the timestamp counts as newer.
	 */
	private JSONArray polls(long minId, long sinceMillis) throws Exception {
		JSONArray result = new JSONArray();
		JSONArray polls = data.getJSONArray("polls");
		for (int i = 0; i < polls.length(); i++) {
			JSONObject poll = polls.getJSONObject(i);
			if (poll.getInt("id") > minId && parse(ISO, poll.getString("created_at")).getTime() >= sinceMillis) {
				result.put(new JSONObject().put("poll", poll));
			}
		}
		return result;
	}

	private void vote(HttpExchange ex, String optionId) throws Exception {
		JSONArray polls = data.getJSONArray("polls");
		for (int i = 0; i < polls.length(); i++) {
			JSONObject option = find(polls.getJSONObject(i).getJSONArray("poll_options"), "id", optionId);
			if (option != null) {
				String now = format(ISO, new Date());
				option.put("votes", option.getInt("votes") + 1).put("updated_at", now);
				send(ex, 200, "application/json", new JSONObject().put("poll", polls.getJSONObject(i).put("updated_at", now)).toString());
				return;
			}
		}
		send(ex, 404, "application/json", error("No such poll option"));
	}

	private void rss(HttpExchange ex, JSONObject feed) throws Exception {
		if (feed == null) {
			send(ex, 404, "application/rss+xml", "<error>Not found</error>");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
				.append(esc(feed.getString("title"))).append("</title><link>http://{host}/</link><description>")
				.append(esc(feed.getString("title"))).append("</description>\n");
		JSONArray items = feed.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			xml.append("<item><title>").append(esc(item.getString("title"))).append("</title><description>")
					.append(esc(item.getString("description"))).append("</description><pubDate>")
					.append(format("EEE, dd MMM yyyy HH:mm:ss Z", parse(ISO, item.getString("pub_date"))))
					.append("</pubDate><link>").append(esc(item.getString("link"))).append("</link></item>\n");
		}
		send(ex, 200, "application/rss+xml", xml.append("</channel></rss>\n").toString());
	}

	private void story(HttpExchange ex, String path) throws Exception {
		JSONObject feeds = data.getJSONObject("feeds");
		for (Iterator<String> names = feeds.keys(); names.hasNext();) {
			JSONArray items = feeds.getJSONObject(names.next()).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).getString("link").endsWith(path)) {
					page(ex, 200, items.getJSONObject(i).getString("title"), esc(items.getJSONObject(i).getString("description")));
					return;
				}
			}
		}
		page(ex, 404, "Not found", "No such story.");
	}

	/**
	 * Tweets whose text holds the query (any case), newest first, at most rpp of them.
	 */
	private void search(HttpExchange ex, Map<String, String> p) throws Exception {
		String query = p.get("q");
		if (query == null || query.isEmpty()) {
			send(ex, 403, "application/json", error("You must enter a query."));
			return;
		}
		JSONArray tweets = data.getJSONObject("twitter").getJSONArray("tweets");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < tweets.length(); i++) {
			if (tweets.getJSONObject(i).getString("text").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
				found.add(tweets.getJSONObject(i));
			}
		}
		found.sort((a, b) -> {
			int byDate = b.optString("created_at").compareTo(a.optString("created_at"));
			return byDate != 0 ? byDate : Long.compare(b.optLong("id"), a.optLong("id"));
		});
		// Only q and rpp are read; since_id and page in the request are ignored, and the answer
		// always gives page 1 and since_id 0. Twitter's search, by contrast, filters by since_id
		// and pages through results.
		int rpp = p.containsKey("rpp") ? Integer.parseInt(p.get("rpp")) : 15;
		JSONArray results = new JSONArray();
		for (JSONObject tweet : found.subList(0, Math.min(rpp, found.size()))) {
			results.put(new JSONObject().put("id", tweet.get("id")).put("text", tweet.get("text"))
					.put("from_user", tweet.get("from_user")).put("from_user_id", tweet.get("from_user_id"))
					.put("profile_image_url", "http://{host}/twitter/images/" + tweet.getString("from_user") + ".png")
					.put("created_at", format("EEE, dd MMM yyyy HH:mm:ss Z", parse(ISO, tweet.getString("created_at"))))
					.put("iso_language_code", "en").put("source", "web"));
		}
		long maxId = found.isEmpty() ? 0 : found.get(0).getLong("id");
		String encoded = URLEncoder.encode(query, "UTF-8");
		send(ex, 200, "application/json", new JSONObject().put("results", results).put("max_id", maxId).put("since_id", 0)
				.put("refresh_url", "?since_id=" + maxId + "&q=" + encoded).put("results_per_page", rpp).put("page", 1)
				.put("completed_in", 0.01).put("query", encoded).toString());
	}

	/**
	 * statuses/update: stores the status as a tweet of the access token's user.
	 */
	private void tweet(HttpExchange ex, Map<String, String> p) throws Exception {
		String[] access = accessTokens.get(p.get("oauth_token"));
		String status = p.get("status");
		if (access == null) {
			send(ex, 401, "application/json", error("Could not authenticate you."));
		} else if (status == null || status.trim().isEmpty()) {
			send(ex, 403, "application/json", error("Status is missing."));
		} else {
			JSONObject account = data.getJSONObject("twitter").getJSONObject("user");
			JSONArray tweets = data.getJSONObject("twitter").getJSONArray("tweets");
			Date now = new Date();
			JSONObject tweet = new JSONObject().put("id", nextId(tweets)).put("text", status)
					.put("from_user", account.get("screen_name")).put("from_user_id", account.get("id")).put("created_at", format(ISO, now));
			tweets.put(tweet);
			String twitterDate = "EEE MMM dd HH:mm:ss Z yyyy";
			send(ex, 200, "application/json", new JSONObject().put("id", tweet.get("id")).put("text", status).put("source", "web")
					.put("created_at", format(twitterDate, now)).put("truncated", false).put("favorited", false)
					.put("user", new JSONObject().put("id", account.get("id")).put("name", account.get("name"))
							.put("screen_name", account.get("screen_name")).put("created_at", format(twitterDate, now))
							.put("profile_image_url", "http://{host}/twitter/images/" + account.getString("screen_name") + ".png"))
					.toString());
		}
	}

	/**
	 * OAuth 1.0a: request_token keeps the callback, the authorize page signs in the data's Twitter
	 * user and links back to the callback with a verifier, access_token trades token and verifier
	 * for an access token. Signatures are not checked, tokens are.
	 */
	private void oauth(HttpExchange ex, String step, Map<String, String> p) throws Exception {
		JSONObject account = data.getJSONObject("twitter").getJSONObject("user");
		String token = p.get("oauth_token");
		String[] request = token != null ? requestTokens.get(token) : null;
		if (step.equals("request_token")) {
			String newToken = "rt-" + secret();
			String newSecret = secret();
			requestTokens.put(newToken, new String[] { newSecret, p.getOrDefault("oauth_callback", "oob"), null });
			send(ex, 200, "text/plain", "oauth_token=" + newToken + "&oauth_token_secret=" + newSecret + "&oauth_callback_confirmed=true");
		} else if (step.equals("authorize") && request != null) {
			request[2] = secret();
			String callback = request[1];
			if (callback.equals("oob")) {
				page(ex, 200, "Authorize", "Your PIN: <b id=\"pin\">" + request[2] + "</b>");
			} else {
				String link = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + request[2];
				page(ex, 200, "Authorize", "Let the app use your account @" + esc(account.getString("screen_name"))
						+ "? <a id=\"allow\" href=\"" + esc(link) + "\">Authorize app</a>");
			}
		} else if (step.equals("access_token") && request != null && request[2] != null && request[2].equals(p.get("oauth_verifier"))) {
			requestTokens.remove(token);
			String newToken = account.get("id") + "-" + secret();
			String newSecret = secret();
			accessTokens.put(newToken, new String[] { newSecret, account.getString("id") });
			send(ex, 200, "text/plain", "oauth_token=" + newToken + "&oauth_token_secret=" + newSecret + "&user_id=" + account.get("id")
					+ "&screen_name=" + account.get("screen_name"));
		} else {
			send(ex, 401, "text/plain", "Invalid / expired Token");
		}
	}

	private boolean twitterToken(String uid, String token, String secret) {
		String[] access = token != null ? accessTokens.get(token) : null;
		return access != null && access[0].equals(secret) && access[1].equals(uid);
	}

	/**
	 * The Facebook stand-in makes tokens "fb-<random>" for the data's Facebook user.
	 */
	private boolean facebookToken(String token) {
		return token != null && token.startsWith("fb-");
	}

	private JSONObject facebookUser() throws JSONException {
		return data.getJSONObject("facebook").getJSONObject("user");
	}

	private void setTwitter(JSONObject user, Map<String, String> p) throws JSONException {
		user.put("twitter_uid", p.get("user[twitter_uid]")).put("twitter_oauth_token", p.get("user[twitter_oauth_token]"))
				.put("twitter_oauth_secret", p.get("user[twitter_oauth_secret]"));
	}

	private JSONObject newUser(String name) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		JSONObject user = new JSONObject().put("id", nextId(users)).put("name", name).put("email", JSONObject.NULL);
		users.put(user);
		return user;
	}

	/**
	 * Hands out fresh credentials for the user and notes the user as online now.
	 */
	private String signIn(JSONObject user) throws JSONException {
		String credentials = secret();
		sessions.put(credentials, user);
		user.put("last_online_at", format(ISO, new Date()));
		return userAnswer(user, credentials);
	}

	private String userAnswer(JSONObject user, String credentials) throws JSONException {
		JSONObject answer = new JSONObject().put("user_credentials", credentials);
		for (String field : USER_FIELDS) {
			answer.put(field, user.isNull(field) ? JSONObject.NULL : user.get(field));
		}
		return new JSONObject().put("user", answer).toString();
	}

	private void denied(HttpExchange ex) throws IOException {
		send(ex, 401, "application/json", error("Unknown user credentials"));
	}

	private static String error(String text) {
		return "{\"error\":" + JSONObject.quote(text) + "}";
	}

	/**
	 * The entry whose field, as text, equals value (e-mails in any case).
	 */
	private static JSONObject find(JSONArray list, String field, String value) throws JSONException {
		for (int i = 0; value != null && i < list.length(); i++) {
			String text = list.getJSONObject(i).optString(field, null);
			if (field.equals("email") ? value.equalsIgnoreCase(text) : value.equals(text)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static int indexOf(JSONArray list, Object item) {
		for (int i = 0; i < list.length(); i++) {
			if (list.opt(i) == item) {
				return i;
			}
		}
		return -1;
	}

	private static int nextId(JSONArray list) throws JSONException {
		int max = 0;
		for (int i = 0; i < list.length(); i++) {
			max = Math.max(max, list.getJSONObject(i).getInt("id"));
		}
		return max + 1;
	}

	private static long number(String text) {
		return text == null || text.isEmpty() ? 0 : Long.parseLong(text);
	}

	private String secret() {
		return new BigInteger(80, random).toString(36);
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static Date parse(String pattern, String text) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(text);
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Query, form body and the OAuth values of the Authorization header, all decoded.
	 */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String text : new String[] { ex.getRequestURI().getRawQuery(), body }) {
			for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(authorization != null ? authorization : "");
		while (m.find()) {
			p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		return p;
	}

	private void page(HttpExchange ex, int status, String title, String body) throws IOException {
		send(ex, status, "text/html", "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>"
				+ body + "</p></body></html>");
	}

	private void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type + "; charset=utf-8", text.replace("{host}", host).getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
