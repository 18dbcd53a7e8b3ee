// Stand-in for the online photo service the app talks to, which can't be had here: its REST
// methods (flickr.*, JSON replies), the OAuth 1.0a request-token, authorize and access-token pages,
// the multipart upload endpoint and the static photo and buddy-icon hosts, all on one loopback
// port chosen free at start. Every signed call is checked (HMAC-SHA1 with the consumer secret it
// was started with and the token's secret; any consumer key is taken). Every answer is computed
// from the users, photos, sets, groups, comments and favorites it holds; uploads add photos.
// Start: java stubs/com/bravazo/flickfolio/standin/PhotoService.java <consumer secret>
// and point the app at the address it prints with -Dflickfolio.service=<address>.
package com.bravazo.flickfolio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class PhotoService {
	static final long MONTHLY_BYTES = 300L << 20, MAX_FILE = 200L << 20;
	static final Map<String, Integer> SIZES = new LinkedHashMap<>();
	static {
		String[] names = { "sq", "l", "h", "k", "3k", "4k", "5k", "6k" };
		int[] sides = { 0, 1024, 1600, 2048, 3072, 4096, 5120, 6144 };
		for (int i = 0; i < names.length; i++)
			SIZES.put(names[i], sides[i]);
	}

	static class User { String nsid, username, realname, location = ""; byte[] icon; long uploaded;
		Set<String> contacts = new LinkedHashSet<>(); Map<String, Long> faves = new LinkedHashMap<>(); }
	static class Photo { String id, owner, secret, server, title, description = "", tags = "", media, taken; boolean isPublic = true;
		long posted, updated; Double lat, lon; int views, width, height; byte[] bytes; List<Comment> comments = new ArrayList<>(); }
	static class Comment { String id, author, text; long date; }
	static class Album { String id, owner, title, description, primary; long created, updated; List<String> photos = new ArrayList<>(); List<Comment> comments = new ArrayList<>(); }
	static class Group { String nsid, name; Set<String> members = new LinkedHashSet<>(); List<String> pool = new ArrayList<>(); }
	static class Collection { String id, owner, title; List<String> sets = new ArrayList<>(); }
	static class Token { String secret, user, callback, verifier; }
	static class Fail extends Exception { int code; Fail(int code, String msg) { super(msg); this.code = code; } }

	final String consumerSecret;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Photo> photos = new LinkedHashMap<>();
	final Map<String, Album> sets = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final List<Collection> collections = new ArrayList<>();
	final Map<String, Token> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	long nextId = 50000;
	String webUser;
	HttpServer server;

	public PhotoService(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public static void main(String[] args) throws Exception {
		PhotoService service = new PhotoService(args.length > 0 ? args[0] : "secret").start();
		service.seed();
		System.out.println(service.url());
	}

	public PhotoService start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/** The address the app is pointed at (-Dflickfolio.service), e.g. http://127.0.0.1:41234. */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A few users, photos, sets, a collection, a group, comments and favorites, for a run by hand. */
	public synchronized void seed() {
		String me = addUser("walker", "Sam Walker"), friend = addUser("riverside", "Ann Rivers");
		String a = addPhoto(me, "Harbour at dawn", jpeg(1600, 1200, 0x3366aa)), b = addPhoto(me, "Old bridge", jpeg(1200, 1600, 0x886644));
		String c = addPhoto(me, "Market", jpeg(800, 600, 0xcc8833)), d = addPhoto(friend, "Lighthouse", jpeg(1024, 768, 0xeeeeee));
		addCollection(me, "Travels", addSet(me, "Coast", a, b), addSet(me, "Town", c));
		addContact(me, friend);
		addGroup("Bridges of the world", me, friend);
		addComment(a, friend, "Lovely light");
		addFavorite(friend, a);
		addFavorite(me, d);
	}

	public synchronized String addUser(String username, String realname) {
		User u = new User();
		u.nsid = (nextId++) + "@N00";
		u.username = username;
		u.realname = realname;
		u.icon = jpeg(48, 48, u.nsid.hashCode() & 0xffffff);
		users.put(u.nsid, u);
		if (webUser == null)
			webUser = u.nsid;
		return u.nsid;
	}

	public synchronized String addPhoto(String owner, String title, byte[] bytes) {
		Photo p = new Photo();
		p.id = "" + nextId++;
		p.owner = owner;
		p.title = title;
		p.secret = hex(5);
		p.server = "" + (1000 + random.nextInt(9000));
		p.posted = p.updated = System.currentTimeMillis() / 1000;
		p.taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		p.bytes = bytes;
		p.media = "photo";
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			p.width = image.getWidth();
			p.height = image.getHeight();
		} catch (Exception e) {
			p.media = "video";
		}
		photos.put(p.id, p);
		return p.id;
	}

	public synchronized String addSet(String owner, String title, String... photoIds) {
		Album s = new Album();
		s.id = "" + nextId++;
		s.owner = owner;
		s.title = title;
		s.description = "";
		s.primary = photoIds[0];
		s.created = s.updated = System.currentTimeMillis() / 1000;
		s.photos.addAll(Arrays.asList(photoIds));
		sets.put(s.id, s);
		return s.id;
	}

	public synchronized void addCollection(String owner, String title, String... setIds) {
		Collection c = new Collection();
		c.id = nextId++ + "-" + (nextId++);
		c.owner = owner;
		c.title = title;
		c.sets.addAll(Arrays.asList(setIds));
		collections.add(c);
	}

	public synchronized void addContact(String user, String contact) {
		users.get(user).contacts.add(contact);
	}

	public synchronized String addGroup(String name, String... members) {
		Group g = new Group();
		g.nsid = (nextId++) + "@N20";
		g.name = name;
		g.members.addAll(Arrays.asList(members));
		groups.put(g.nsid, g);
		return g.nsid;
	}

	public synchronized void addComment(String photoId, String author, String text) {
		photos.get(photoId).comments.add(comment(author, text));
	}

	public synchronized void addFavorite(String user, String photoId) {
		users.get(user).faves.put(photoId, System.currentTimeMillis() / 1000);
	}

	public static byte[] jpeg(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, x * 2 < width ? rgb : rgb ^ 0x404040);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// ---- HTTP ----

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;
		try {
			synchronized (this) {
				if (path.startsWith("/services/rest")) {
					List<String[]> raw = pairs(query);
					Map<String, String> p = decoded(raw);
					String json = json(rest(url, raw, p));
					body = ("1".equals(p.get("nojsoncallback")) ? json : "jsonFlickrApi(" + json + ")").getBytes(StandardCharsets.UTF_8);
					type = "application/json; charset=utf-8";
				} else if (path.startsWith("/services/oauth/")) {
					String[] reply = oauth(path.substring(16), url, pairs(query));
					status = Integer.parseInt(reply[0]);
					if (reply.length > 2)
						ex.getResponseHeaders().set("Location", reply[2]);
					body = reply[1].getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/services/upload")) {
					body = upload(url, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
					type = "text/xml; charset=utf-8";
				} else {
					body = file(path.substring(path.lastIndexOf('/') + 1), path.startsWith("/buddyicons/"));
					if (body == null) {
						status = 404;
						body = "not found".getBytes(StandardCharsets.UTF_8);
					} else
						type = body.length > 0 && body[0] == (byte) 0xff ? "image/jpeg" : "application/octet-stream";
				}
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Photo bytes by ".../<id>_<secret>[_<size>].<ext>", buddy icons by "<nsid>.jpg". */
	byte[] file(String name, boolean icon) {
		String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		if (icon)
			return users.containsKey(stem) ? users.get(stem).icon : null;
		String[] part = stem.split("_");
		Photo p = photos.get(part[0]);
		if (p == null || part.length < 2 || !p.secret.equals(part[1]))
			return null;
		if (part.length > 2 && !"sqtmn".contains(part[2]))
			p.views++;
		return p.bytes;
	}

	// ---- OAuth ----

	String[] oauth(String step, String url, List<String[]> raw) {
		Map<String, String> p = decoded(raw);
		if (step.equals("request_token")) {
			if (!signed("GET", url, raw, null))
				return new String[] { "401", "oauth_problem=signature_invalid" };
			if (p.get("oauth_callback") == null)
				return new String[] { "400", "oauth_problem=parameter_absent&oauth_parameters_absent=oauth_callback" };
			Token t = new Token();
			t.secret = hex(8);
			t.callback = p.get("oauth_callback");
			String token = hex(17);
			requestTokens.put(token, t);
			return new String[] { "200", "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + t.secret };
		}
		Token t = requestTokens.get(p.get("oauth_token"));
		if (t == null)
			return new String[] { "401", "oauth_problem=token_rejected" };
		if (step.equals("authorize")) {
			if (webUser == null)
				return new String[] { "403", "nobody is signed in" };
			t.user = webUser;
			t.verifier = hex(8);
			if ("oob".equals(t.callback))
				return new String[] { "200", "verifier: " + t.verifier };
			String to = t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + t.verifier;
			return new String[] { "302", "authorized", to };
		}
		if (!step.equals("access_token"))
			return new String[] { "404", "not found" };
		if (!signed("GET", url, raw, t.secret))
			return new String[] { "401", "oauth_problem=signature_invalid" };
		if (t.verifier == null || !t.verifier.equals(p.get("oauth_verifier")))
			return new String[] { "401", "oauth_problem=verifier_invalid" };
		requestTokens.remove(p.get("oauth_token"));
		Token access = new Token();
		access.secret = hex(8);
		access.user = t.user;
		String token = hex(17);
		accessTokens.put(token, access);
		User u = users.get(t.user);
		return new String[] { "200", "fullname=" + uriEncode(u.realname) + "&oauth_token=" + token + "&oauth_token_secret=" + access.secret
				+ "&user_nsid=" + uriEncode(u.nsid) + "&username=" + uriEncode(u.username) };
	}

	/**
	 * The base string is built from the parameters as they were sent (already encoded once),
	 * sorted by name; the app's Uri.encode leaves ' as is, which OkHttp sends as %27.
	 */
	boolean signed(String method, String url, List<String[]> raw, String tokenSecret) {
		String signature = null;
		List<String[]> rest = new ArrayList<>();
		for (String[] kv : raw)
			if (kv[0].equals("oauth_signature"))
				signature = dec(kv[1]);
			else
				rest.add(kv);
		rest.sort(Comparator.comparing(kv -> kv[0]));
		String params = rest.stream().map(kv -> kv[0] + "=" + kv[1].replace("%27", "'")).collect(Collectors.joining("&"));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + (tokenSecret == null ? "" : enc(tokenSecret))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] ours = mac.doFinal((method + "&" + enc(url) + "&" + enc(params)).getBytes(StandardCharsets.UTF_8));
			return signature != null && MessageDigest.isEqual(Base64.getEncoder().encodeToString(ours).getBytes(), signature.getBytes());
		} catch (Exception e) {
			return false;
		}
	}

	/** The older scheme: MD5 of the secret followed by each name and decoded value, sorted by name. */
	boolean oldSigned(Map<String, String> p) throws Exception {
		StringBuilder text = new StringBuilder(consumerSecret);
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
			if (!e.getKey().equals("api_sig"))
				text.append(e.getKey()).append(e.getValue());
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString().equals(p.get("api_sig"));
	}

	// ---- upload ----

	String upload(String url, String contentType, byte[] body) {
		Map<String, String> fields = new TreeMap<>();
		byte[][] file = new byte[1][];
		String[] fileName = new String[1];
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part.substring(0, split));
			if (!name.find())
				continue;
			byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (name.group(3) != null) {
				file[0] = data;
				fileName[0] = name.group(3);
			} else
				fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
		}
		// The fields come decoded: they are signed as the app put them, Uri.encoded but for the
		// consumer key and the api key, which it signs as they are.
		List<String[]> raw = new ArrayList<>();
		for (Map.Entry<String, String> e : fields.entrySet())
			raw.add(new String[] { e.getKey(), e.getKey().equals("oauth_signature") ? enc(e.getValue())
					: e.getKey().equals("oauth_consumer_key") || e.getKey().equals("api_key") ? e.getValue() : uriEncode(e.getValue()) });
		Token t = accessTokens.get(fields.get("oauth_token"));
		if (t == null)
			return xmlFail(98, "Invalid auth token");
		if (!signed("POST", url, raw, t.secret))
			return xmlFail(96, "Invalid signature");
		if (file[0] == null)
			return xmlFail(2, "No photo specified");
		User me = users.get(t.user);
		if (file[0].length > MAX_FILE)
			return xmlFail(5, "Filesize was too large");
		if (me.uploaded + file[0].length > MONTHLY_BYTES)
			return xmlFail(6, "User exceeded upload limit");
		String id = addPhoto(me.nsid, fields.getOrDefault("title", ""), file[0]);
		Photo p = photos.get(id);
		if (fileName[0] != null && fileName[0].matches("(?i).*\\.(mp4|3gp|m4v|mpeg|mov)"))
			p.media = "video";
		p.description = fields.getOrDefault("description", "");
		p.tags = fields.getOrDefault("tags", "");
		p.isPublic = !"0".equals(fields.get("is_public"));
		me.uploaded += file[0].length;
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<photoid>" + id + "</photoid>\n</rsp>\n";
	}

	static String xmlFail(int code, String msg) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n\t<err code=\"" + code + "\" msg=\"" + msg + "\" />\n</rsp>\n";
	}

	// ---- REST ----

	Map<String, Object> rest(String url, List<String[]> raw, Map<String, String> p) throws Exception {
		try {
			User me = null;
			if (p.containsKey("oauth_signature")) {
				Token t = p.containsKey("oauth_token") ? accessTokens.get(p.get("oauth_token")) : null;
				if (p.containsKey("oauth_token") && t == null)
					throw new Fail(98, "Invalid auth token");
				if (!signed("GET", url, raw, t == null ? null : t.secret))
					throw new Fail(96, "Invalid signature");
				me = t == null ? null : users.get(t.user);
			} else if (!p.containsKey("api_sig"))
				throw new Fail(97, "Missing signature");
			else if (!oldSigned(p))
				throw new Fail(96, "Invalid signature");
			Map<String, Object> reply = call(p.getOrDefault("method", ""), p, me);
			reply.put("stat", "ok");
			return reply;
		} catch (Fail f) {
			return o("stat", "fail", "code", f.code, "message", f.getMessage());
		}
	}

	Map<String, Object> call(String method, Map<String, String> p, User me) throws Fail {
		if (method.equals("flickr.auth.oauth.getAccessToken")) {
			Token t = accessTokens.get(p.get("auth_token"));
			if (t == null)
				throw new Fail(98, "Invalid auth token");
			return o("auth", o("access_token", o("oauth_token", p.get("auth_token"), "oauth_token_secret", t.secret)));
		}
		if (me == null)
			throw new Fail(99, "Insufficient permissions. Method requires read privileges; none granted.");
		long now = System.currentTimeMillis() / 1000;
		Set<String> extras = new HashSet<>(Arrays.asList(p.getOrDefault("extras", "").split(",")));
		Album set = sets.get(p.getOrDefault("photoset_id", ""));
		Photo photo = photos.get(p.getOrDefault("photo_id", ""));
		boolean mySet = set != null && set.owner.equals(me.nsid), myPhoto = photo != null && photo.owner.equals(me.nsid);
		switch (method) {
		case "flickr.photosets.getList": {
			User u = user(p, me);
			return o("photosets", page(p, 500, "photoset", sets.values().stream().filter(s -> s.owner.equals(u.nsid)).map(this::setEntry).collect(Collectors.toList())));
		}
		case "flickr.collections.getTree":
			return o("collections", o("collection", collections.stream().filter(c -> c.owner.equals(me.nsid)).map(c -> o("id", c.id, "title", c.title, "description", "",
					"set", c.sets.stream().filter(sets::containsKey).map(id -> o("id", id, "title", sets.get(id).title, "description", sets.get(id).description)).collect(Collectors.toList())))
					.collect(Collectors.toList())));
		case "flickr.contacts.getList":
			return o("contacts", page(p, 1000, "contact", me.contacts.stream().map(users::get).map(u -> o("nsid", u.nsid, "username", u.username, "iconserver", "1",
					"iconfarm", 0, "ignored", 0, "realname", u.realname, "friend", 0, "family", 0, "location", u.location)).collect(Collectors.toList())));
		case "flickr.contacts.add": {
			User u = users.get(p.getOrDefault("user_id", ""));
			if (u == null || u == me)
				throw new Fail(1, "User not found");
			me.contacts.add(u.nsid);
			return o();
		}
		case "flickr.groups.pools.getGroups":
			return o("groups", page(p, 400, "group", groups.values().stream().filter(g -> g.members.contains(me.nsid)).map(g -> o("nsid", g.nsid, "name", g.name,
					"admin", 0, "privacy", 3, "iconserver", "1", "iconfarm", 0, "photos", "" + g.pool.size())).collect(Collectors.toList())));
		case "flickr.activity.userPhotos":
			return o("items", page(p, 50, "item", activity(me)));
		case "flickr.photosets.create": {
			if (p.getOrDefault("title", "").isEmpty())
				throw new Fail(1, "No title specified");
			Photo primary = photos.get(p.getOrDefault("primary_photo_id", ""));
			if (primary == null || !primary.owner.equals(me.nsid))
				throw new Fail(2, "Photo not found");
			String id = addSet(me.nsid, p.get("title"), primary.id);
			sets.get(id).description = p.getOrDefault("description", "");
			return o("photoset", o("id", id, "url", url() + "/photos/" + me.nsid + "/sets/" + id + "/"));
		}
		case "flickr.photosets.editMeta":
			if (!mySet)
				throw new Fail(1, "Photoset not found");
			if (p.getOrDefault("title", "").isEmpty())
				throw new Fail(2, "No title specified");
			set.title = p.get("title");
			set.description = p.getOrDefault("description", "");
			set.updated = System.currentTimeMillis() / 1000;
			return o();
		case "flickr.photos.comments.addComment": {
			if (photo == null)
				throw new Fail(1, "Photo not found");
			if (p.getOrDefault("comment_text", "").trim().isEmpty())
				throw new Fail(2, "Blank comment");
			Comment c = comment(me.nsid, p.get("comment_text"));
			photo.comments.add(c);
			return o("comment", o("id", c.id));
		}
		case "flickr.photosets.delete":
			if (!mySet)
				throw new Fail(1, "Photoset not found");
			sets.remove(set.id);
			return o();
		case "flickr.groups.pools.add": {
			Group g = groups.get(p.getOrDefault("group_id", ""));
			if (!myPhoto)
				throw new Fail(1, "Photo not found");
			if (g == null)
				throw new Fail(2, "Group not found");
			if (g.pool.contains(photo.id))
				throw new Fail(3, "Photo already in pool");
			g.pool.add(photo.id);
			return o();
		}
		case "flickr.favorites.add":
			if (!visible(photo, me))
				throw new Fail(1, "Photo not found");
			if (me.faves.containsKey(photo.id))
				throw new Fail(2, "Photo is already in favorites");
			if (myPhoto)
				throw new Fail(3, "User cannot add their own photo to favorites");
			me.faves.put(photo.id, now);
			return o();
		case "flickr.favorites.remove":
			if (!visible(photo, me))
				throw new Fail(1, "Photo not found");
			if (me.faves.remove(photo.id) == null)
				throw new Fail(2, "Photo not in favorites");
			return o();
		case "flickr.photosets.addPhoto":
		case "flickr.photosets.removePhoto":
			if (!mySet)
				throw new Fail(1, "Photoset not found");
			if (!myPhoto)
				throw new Fail(2, "Photo not found");
			boolean add = method.endsWith("addPhoto");
			if (set.photos.contains(photo.id) == add)
				throw new Fail(3, add ? "Photo already in set" : "Photo not in set");
			if (add)
				set.photos.add(photo.id);
			else
				removeFromSet(set, photo.id);
			set.updated = now;
			return o();
		case "flickr.photos.delete":
			if (!myPhoto)
				throw new Fail(1, "Photo not found");
			photos.remove(photo.id);
			for (Album s : new ArrayList<>(sets.values()))
				removeFromSet(s, photo.id);
			groups.values().forEach(g -> g.pool.remove(photo.id));
			users.values().forEach(u -> u.faves.remove(photo.id));
			return o();
		case "flickr.photos.getNotInSet":
			return o("photos", photoPage(p, me, extras, newest(x -> x.owner.equals(me.nsid) && sets.values().stream().noneMatch(s -> s.owner.equals(me.nsid) && s.photos.contains(x.id)))));
		case "flickr.stats.getPopularPhotos":
			return o("photos", photoPage(p, me, extras, sorted(x -> x.owner.equals(me.nsid), Comparator.comparingInt((Photo x) -> -x.views))));
		case "flickr.interestingness.getList":
			return o("photos", photoPage(p, me, extras, sorted(x -> x.isPublic, Comparator.comparingInt((Photo x) -> -score(x)))));
		case "flickr.photos.getContactsPhotos": {
			List<Photo> list = newest(x -> me.contacts.contains(x.owner) && x.isPublic);
			if ("true".equals(p.get("single_photo")) || "1".equals(p.get("single_photo"))) {
				Set<String> seen = new HashSet<>();
				list.removeIf(x -> !seen.add(x.owner));
			}
			int count = Math.min(50, Integer.parseInt(p.getOrDefault("count", "10")));
			return o("photos", o("photo", list.subList(0, Math.min(count, list.size())).stream().map(x -> entry(x, me, extras)).collect(Collectors.toList())));
		}
		case "flickr.favorites.getList": {
			User u = user(p, me);
			List<Photo> list = u.faves.keySet().stream().map(photos::get).filter(x -> visible(x, me)).collect(Collectors.toList());
			Collections.reverse(list);
			return o("photos", photoPage(p, me, extras, list));
		}
		case "flickr.photosets.getPhotos": {
			if (set == null)
				throw new Fail(1, "Photoset not found");
			Map<String, Object> page = photoPage(p, me, extras, set.photos.stream().map(photos::get).filter(x -> visible(x, me)).collect(Collectors.toList()));
			page.putAll(o("id", set.id, "primary", set.primary, "owner", set.owner, "ownername", users.get(set.owner).username, "title", set.title));
			return o("photoset", page);
		}
		case "flickr.people.getPhotos": {
			User u = user(p, me);
			return o("photos", photoPage(p, me, extras, newest(x -> x.owner.equals(u.nsid) && visible(x, me))));
		}
		case "flickr.photos.search": {
			User only = p.containsKey("user_id") ? user(p, me) : null;
			String[] words = p.getOrDefault("text", "").toLowerCase().trim().split("\\s+");
			String sort = p.getOrDefault("sort", "date-posted-desc");
			Comparator<Photo> order = sort.startsWith("date-taken") ? Comparator.comparing((Photo x) -> x.taken)
					: sort.startsWith("interestingness") ? Comparator.comparingInt(this::score) : Comparator.comparingLong((Photo x) -> x.posted);
			return o("photos", photoPage(p, me, extras, sorted(x -> visible(x, me) && (only == null || x.owner.equals(only.nsid))
					&& (!"all".equals(p.get("contacts")) || me.contacts.contains(x.owner))
					&& Arrays.stream(words).allMatch(w -> (x.title + " " + x.description + " " + x.tags).toLowerCase().contains(w)),
					sort.endsWith("-asc") ? order : order.reversed())));
		}
		case "flickr.groups.pools.getPhotos": {
			Group g = groups.get(p.getOrDefault("group_id", ""));
			if (g == null)
				throw new Fail(1, "Group not found");
			List<Photo> list = g.pool.stream().map(photos::get).collect(Collectors.toList());
			Collections.reverse(list);
			return o("photos", photoPage(p, me, extras, list));
		}
		case "flickr.photos.getInfo": {
			if (!visible(photo, me))
				throw new Fail(1, "Photo not found");
			User u = users.get(photo.owner);
			Map<String, Object> info = o("id", photo.id, "secret", photo.secret, "server", photo.server, "farm", 0, "dateuploaded", "" + photo.posted,
					"isfavorite", me.faves.containsKey(photo.id) ? 1 : 0, "license", "0", "views", "" + photo.views, "media", photo.media,
					"owner", o("nsid", u.nsid, "username", u.username, "realname", u.realname, "location", u.location),
					"title", content(photo.title), "description", content(photo.description),
					"visibility", o("ispublic", photo.isPublic ? 1 : 0, "isfriend", 0, "isfamily", 0),
					"dates", o("posted", "" + photo.posted, "taken", photo.taken, "lastupdate", "" + photo.updated),
					"comments", content("" + photo.comments.size()),
					"tags", o("tag", Arrays.stream(photo.tags.split(" ")).filter(t -> !t.isEmpty()).map(t -> o("id", photo.id + "-" + t, "author", u.nsid, "raw", t, "_content", t.toLowerCase())).collect(Collectors.toList())),
					"urls", o("url", List.of(o("type", "photopage", "_content", url() + "/photos/" + u.nsid + "/" + photo.id + "/"))));
			if (photo.lat != null)
				info.put("location", o("latitude", photo.lat, "longitude", photo.lon, "accuracy", 16));
			return o("photo", info);
		}
		case "flickr.video.getStreamInfo": {
			if (!visible(photo, me) || !"video".equals(photo.media) || !photo.secret.equals(p.get("secret")))
				throw new Fail(1, "Video not found");
			List<Object> streams = new ArrayList<>();
			for (String type : new String[] { "1080p", "720p", "360p" })
				if (type.equals("360p") || photo.height >= Integer.parseInt(type.replace("p", "")))
					streams.add(o("type", type, "_content", url() + "/" + photo.server + "/" + photo.id + "_" + photo.secret + "_" + type + ".mp4"));
			return o("streams", o("stream", streams));
		}
		case "flickr.photos.getFavorites": {
			if (!visible(photo, me))
				throw new Fail(1, "Photo not found");
			List<Object> people = users.values().stream().filter(u -> u.faves.containsKey(photo.id)).sorted(Comparator.comparingLong((User u) -> -u.faves.get(photo.id)))
					.map(u -> o("nsid", u.nsid, "username", u.username, "realname", u.realname, "favedate", "" + u.faves.get(photo.id), "iconserver", "1", "iconfarm", 0))
					.collect(Collectors.toList());
			Map<String, Object> page = page(p, 10, "person", people);
			page.putAll(o("id", photo.id, "secret", photo.secret, "server", photo.server, "farm", 0));
			return o("photo", page);
		}
		case "flickr.photos.comments.getList": {
			if (!visible(photo, me))
				throw new Fail(1, "Photo not found");
			long since = Long.parseLong(p.getOrDefault("min_comment_date", "0"));
			return o("comments", o("photo_id", photo.id, "comment", comments(photo.comments.stream().filter(c -> c.date >= since).collect(Collectors.toList()))));
		}
		case "flickr.photosets.comments.getList":
			if (set == null)
				throw new Fail(1, "Photoset not found");
			return o("comments", o("photoset_id", set.id, "comment", comments(set.comments)));
		case "flickr.photos.getExif": {
			if (!visible(photo, me))
				throw new Fail(1, "Photo not found");
			List<Object> exif = new ArrayList<>();
			exif.add(tag("FileSize", photo.bytes.length / 1024 + " kB"));
			exif.add(tag("DateTimeOriginal", photo.taken.replace('-', ':')));
			if (photo.width > 0) {
				exif.add(tag("ImageWidth", "" + photo.width));
				exif.add(tag("ImageHeight", "" + photo.height));
			}
			return o("photo", o("id", photo.id, "secret", photo.secret, "server", photo.server, "farm", 0, "camera", "", "exif", exif));
		}
		case "flickr.photos.setMeta":
		case "flickr.photos.setTags":
		case "flickr.photos.setDates":
		case "flickr.photos.geo.setLocation":
			if (!myPhoto)
				throw new Fail(1, "Photo not found");
			if (method.endsWith("setMeta")) {
				photo.title = p.getOrDefault("title", photo.title);
				photo.description = p.getOrDefault("description", photo.description);
			} else if (method.endsWith("setTags"))
				photo.tags = p.getOrDefault("tags", "");
			else if (method.endsWith("setDates"))
				photo.taken = p.getOrDefault("date_taken", photo.taken);
			else {
				double lat, lon;
				try {
					lat = Double.parseDouble(p.get("lat"));
					lon = Double.parseDouble(p.get("lon"));
				} catch (RuntimeException e) {
					throw new Fail(2, "Required arguments missing");
				}
				if (Math.abs(lat) > 90)
					throw new Fail(3, "Not a valid latitude");
				if (Math.abs(lon) > 180)
					throw new Fail(4, "Not a valid longitude");
				photo.lat = lat;
				photo.lon = lon;
			}
			photo.updated = now;
			return o();
		case "flickr.urls.getUserProfile": {
			User u = user(p, me);
			return o("user", o("nsid", u.nsid, "url", url() + "/people/" + u.nsid + "/"));
		}
		case "flickr.people.getInfo": {
			User u = user(p, me);
			long count = photos.values().stream().filter(x -> x.owner.equals(u.nsid) && visible(x, me)).count();
			return o("person", o("id", u.nsid, "nsid", u.nsid, "ispro", 0, "iconserver", "1", "iconfarm", 0, "username", content(u.username),
					"realname", content(u.realname), "location", content(u.location), "photos", o("count", content("" + count))));
		}
		case "flickr.people.getUploadStatus": {
			long videos = photos.values().stream().filter(x -> x.owner.equals(me.nsid) && "video".equals(x.media)).count();
			return o("user", o("id", me.nsid, "ispro", 0, "username", content(me.username),
					"bandwidth", o("maxbytes", MONTHLY_BYTES, "maxkb", MONTHLY_BYTES / 1024, "usedbytes", me.uploaded, "usedkb", me.uploaded / 1024,
							"remainingbytes", MONTHLY_BYTES - me.uploaded, "remainingkb", (MONTHLY_BYTES - me.uploaded) / 1024, "unlimited", 0),
					"filesize", o("maxbytes", MAX_FILE, "maxkb", MAX_FILE / 1024, "maxmb", MAX_FILE >> 20),
					"sets", o("created", sets.values().stream().filter(s -> s.owner.equals(me.nsid)).count(), "remaining", "lots"),
					"videos", o("uploaded", videos, "remaining", "lots")));
		}
		default:
			throw new Fail(112, "Method \"" + method + "\" not found");
		}
	}

	User user(Map<String, String> p, User me) throws Fail {
		String id = p.getOrDefault("user_id", "me");
		User u = id.equals("me") ? me : users.get(id);
		if (u == null)
			throw new Fail(1, "User not found");
		return u;
	}

	static boolean visible(Photo x, User me) {
		return x != null && (x.isPublic || x.owner.equals(me.nsid));
	}

	int score(Photo x) {
		return x.views + 5 * x.comments.size() + 10 * (int) users.values().stream().filter(u -> u.faves.containsKey(x.id)).count();
	}

	List<Photo> sorted(Predicate<Photo> which, Comparator<Photo> order) {
		return photos.values().stream().filter(which).sorted(order).collect(Collectors.toList());
	}

	List<Photo> newest(Predicate<Photo> which) {
		return sorted(which, Comparator.comparingLong((Photo x) -> -x.posted).thenComparing((Photo x) -> -Long.parseLong(x.id)));
	}

	void removeFromSet(Album s, String photoId) {
		s.photos.remove(photoId);
		if (s.photos.isEmpty())
			sets.remove(s.id);
		else if (s.primary.equals(photoId))
			s.primary = s.photos.get(0);
	}

	Comment comment(String author, String text) {
		Comment c = new Comment();
		c.id = "" + nextId++;
		c.author = author;
		c.text = text;
		c.date = System.currentTimeMillis() / 1000;
		return c;
	}

	List<Object> comments(List<Comment> list) {
		return list.stream().map(c -> o("id", c.id, "author", c.author, "authorname", users.get(c.author).username, "datecreate", "" + c.date, "_content", c.text))
				.collect(Collectors.toList());
	}

	static Map<String, Object> tag(String name, String value) {
		return o("tagspace", "ExifIFD", "tagspaceid", 0, "tag", name, "label", name, "raw", content(value));
	}

	Map<String, Object> setEntry(Album s) {
		Photo primary = photos.get(s.primary);
		long videos = s.photos.stream().filter(id -> "video".equals(photos.get(id).media)).count();
		return o("id", s.id, "owner", s.owner, "primary", s.primary, "secret", primary.secret, "server", primary.server, "farm", 0,
				"photos", s.photos.size() - videos, "videos", videos, "title", content(s.title), "description", content(s.description),
				"date_create", "" + s.created, "date_update", "" + s.updated);
	}

	/** Recent comments and favorites by others on the user's photos, the latest first. */
	List<Object> activity(User me) {
		List<Object> items = new ArrayList<>();
		for (Photo x : newest(x -> x.owner.equals(me.nsid))) {
			List<Object> events = new ArrayList<>();
			for (Comment c : x.comments)
				if (!c.author.equals(me.nsid))
					events.add(o("type", "comment", "commentid", c.id, "user", c.author, "username", users.get(c.author).username, "dateadded", "" + c.date, "_content", c.text));
			for (User u : users.values())
				if (u.faves.containsKey(x.id))
					events.add(o("type", "fave", "user", u.nsid, "username", u.username, "dateadded", "" + u.faves.get(x.id)));
			if (!events.isEmpty())
				items.add(o("type", "photo", "id", x.id, "owner", x.owner, "ownername", me.username, "secret", x.secret, "server", x.server, "farm", 0,
						"comments", x.comments.size(), "notes", 0, "views", x.views, "faves", score(x) / 10, "title", content(x.title), "activity", o("event", events)));
		}
		return items;
	}

	Map<String, Object> photoPage(Map<String, String> p, User me, Set<String> extras, List<Photo> list) {
		return page(p, 100, "photo", list.stream().map(x -> entry(x, me, extras)).collect(Collectors.toList()));
	}

	/** A photo as the lists give it, with the extras asked for. */
	Map<String, Object> entry(Photo x, User me, Set<String> extras) {
		Map<String, Object> m = o("id", x.id, "owner", x.owner, "secret", x.secret, "server", x.server, "farm", 0, "title", x.title,
				"ispublic", x.isPublic ? 1 : 0, "isfriend", 0, "isfamily", 0);
		if (extras.contains("description"))
			m.put("description", content(x.description));
		if (extras.contains("tags"))
			m.put("tags", x.tags.toLowerCase());
		if (extras.contains("media"))
			m.putAll(o("media", x.media, "media_status", "ready"));
		if (extras.contains("views"))
			m.put("views", "" + x.views);
		if (extras.contains("geo"))
			m.putAll(o("latitude", x.lat == null ? 0 : x.lat, "longitude", x.lon == null ? 0 : x.lon, "accuracy", x.lat == null ? 0 : 16));
		if (extras.contains("owner_name"))
			m.put("ownername", users.get(x.owner).username);
		if (extras.contains("count_faves"))
			m.put("count_faves", "" + users.values().stream().filter(u -> u.faves.containsKey(x.id)).count());
		if (extras.contains("count_comments"))
			m.put("count_comments", "" + x.comments.size());
		if (extras.contains("isfavorite"))
			m.put("isfavorite", me.faves.containsKey(x.id) ? 1 : 0);
		if (extras.contains("date_upload"))
			m.put("dateupload", "" + x.posted);
		if (extras.contains("date_taken"))
			m.putAll(o("datetaken", x.taken, "datetakengranularity", 0));
		if (extras.contains("last_update"))
			m.put("lastupdate", "" + x.updated);
		for (Map.Entry<String, Integer> size : SIZES.entrySet())
			if (extras.contains("url_" + size.getKey()) && (size.getValue() == 0 || Math.max(x.width, x.height) >= size.getValue()))
				m.put("url_" + size.getKey(), url() + "/" + x.server + "/" + x.id + "_" + x.secret + "_" + (size.getValue() == 0 ? "s" : size.getKey()) + ".jpg");
		return m;
	}

	static Map<String, Object> page(Map<String, String> p, int perPage, String key, List<Object> all) {
		int per = Math.max(1, Integer.parseInt(p.getOrDefault("per_page", "" + perPage)));
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		int pages = Math.max(1, (all.size() + per - 1) / per);
		List<Object> slice = all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per));
		return o("page", page, "pages", pages, "perpage", per, "total", all.size(), key, new ArrayList<>(slice));
	}

	// ---- small helpers ----

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> content(String text) {
		return o("_content", text);
	}

	static String json(Object v) {
		if (v == null)
			return "null";
		if (v instanceof Number || v instanceof Boolean)
			return v.toString();
		if (v instanceof Map)
			return ((Map<?, ?>) v).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
		if (v instanceof List)
			return ((List<?>) v).stream().map(PhotoService::json).collect(Collectors.joining(",", "[", "]"));
		StringBuilder b = new StringBuilder("\"");
		for (char c : v.toString().toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	static List<String[]> pairs(String raw) {
		List<String[]> list = new ArrayList<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty())
					list.add(pair.contains("=") ? pair.split("=", 2) : new String[] { pair, "" });
		return list;
	}

	static Map<String, String> decoded(List<String[]> raw) {
		Map<String, String> map = new HashMap<>();
		for (String[] kv : raw)
			map.put(dec(kv[0]), dec(kv[1]));
		return map;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Android's Uri.encode: letters, digits and _-!.~'()* stay, the rest as %XX of UTF-8. */
	static String uriEncode(String s) {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes(StandardCharsets.UTF_8))
			if (Character.isLetterOrDigit(c) && c > 0 || "_-!.~'()*".indexOf(c) >= 0)
				b.append((char) c);
			else
				b.append(String.format("%%%02X", c & 0xff));
		return b.toString();
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
