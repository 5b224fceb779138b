// Replacement of the chat app's backend (stub), for tests and local runs: a small HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver) serving every function of the app's protocol from
// memory. Nothing is seeded but the countries and departments of chatserver/geo.txt and the
// configuration below; accounts, sessions, messages and contents come from the calls. Mails
// (credentials, activation, hotline) are kept in memory, never sent.
// Calls: POST /{function}?bundleId=... with <request><arg>value</arg>...</request> or a multipart
// upload; answers <response><errorCode>N</errorCode>...</response>. Contents: GET /content/{id}.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ChatServer {

	/** Configuration answered by configuration/get */
	private static final int ALLOW_CONNECTION_TIMEOUT = 140;
	private static final String INTERSTITIAL_TIMES = "5 15 30";

	/** A live presence ends after this long without a call */
	private static final long LIVE_TIMEOUT_MS = 10 * 60 * 1000;
	private static final int MAX_ALBUM_CONTENTS = 30;
	private static final int MAX_COMMENT_LENGTH = 2000;
	private static final int ADULT_AGE = 18;
	/** Same rules as the app's forms */
	private static final String EMAIL = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$";
	private static final String PSEUDO = "[a-zA-Z0-9]{3,15}";
	private static final String PASSWORD = "\\w{6,25}";
	private static final String MAIL_SENDER = "no-reply@localhost";

	/** A mail the server would have sent */
	public record Mail(String from, String to, String subject, String body) {
	}

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String serverUrl;
	private final Geo geo;
	private final SecureRandom random = new SecureRandom();

	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Account> sessions = new HashMap<>();
	private final Map<Long, Account> volatileIds = new HashMap<>();
	private final Map<String, Media> medias = new HashMap<>();
	private final List<ChatMessage> messages = new ArrayList<>();
	private final List<Mail> mails = new ArrayList<>();
	private final List<String> reports = new ArrayList<>();
	/** Store notifications: {purchase token, product, type}, oldest first */
	private final List<String[]> notifications = new ArrayList<>();
	/** Accounts disconnected by force: their live calls answer 3037 */
	private final List<Account> forcedOut = new ArrayList<>();
	/** Functions whose next call fails, as on a server error */
	private final Set<String> failingOnce = new HashSet<>();
	/** Last version of the app that configuration/get announces (none when null), and whether updating is optional */
	private String lastVersionName;
	private boolean optionalUpdate;
	/** Interstitial times (minutes) that configuration/get announces */
	private String interstitialTimes = INTERSTITIAL_TIMES;
	private long nextVolatileId = 1001;
	private int nextMediaId = 1;
	private long nextMessageId = 1;

	private ChatServer(int port) throws IOException {
		geo = Geo.load();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serverUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", this::exchange);
		http.setExecutor(executor);
	}

	public static ChatServer start(int port) throws IOException {
		ChatServer server = new ChatServer(port);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		ChatServer server = start(8123);
		System.out.println("Chat server replacement listening on " + server.serverUrl);
	}

	/** The mails the server would have sent, oldest first */
	public synchronized List<Mail> mails() {
		return new ArrayList<>(mails);
	}

	/** The abuse reports received, oldest first */
	public synchronized List<String> reports() {
		return new ArrayList<>(reports);
	}

	/** Sets the last version of the app that configuration/get announces; null announces none */
	public synchronized void setLastVersion(String versionName, boolean optional) {
		lastVersionName = versionName;
		optionalUpdate = optional;
	}

	/** Sets the interstitial times (minutes, space-separated) that configuration/get announces; null restores the default */
	public synchronized void setInterstitialTimes(String minutes) {
		interstitialTimes = minutes != null ? minutes : INTERSTITIAL_TIMES;
	}

	/** Stands for the e-mail activation and the moderators: the state bits that profile/get/state answers for the account */
	public synchronized void setAccountState(String nickname, int state) {
		byNickname(nickname).state = state;
	}

	/** Stands for the activation reminders sent outside the app: the count that activationremindercount answers for the account */
	public synchronized void setActivationReminderCount(String nickname, int count) {
		byNickname(nickname).activationReminderCount = count;
	}

	/** Stands for the store's real-time developer notification about a purchase token */
	public synchronized void notifyPurchase(String purchaseToken, String storeProductName, int type) {
		notifications.add(new String[] { purchaseToken, storeProductName, Integer.toString(type) });
	}

	/** Stands for the back office's forced disconnection of an account (code 3037 on its live calls) */
	public synchronized void forceDisconnection(String nickname) {
		forcedOut.add(byNickname(nickname));
	}

	/** Makes the next call of the function fail (code 1), as a server error would */
	public synchronized void failNext(String function) {
		failingOnce.add(function);
	}

	// ------------------------------------------------------------------ HTTP

	private void exchange(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			byte[] answer;
			String type = "text/xml; charset=UTF-8";
			if (exchange.getRequestMethod().equals("GET") && path.startsWith("content/")) {
				Media media;
				synchronized (this) {
					media = medias.get(path.substring(8));
				}
				answer = media != null ? media.data : null;
				type = media != null ? media.mimeType : null;
			} else {
				Args args = Args.parse(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
				String xml;
				synchronized (this) {
					xml = call(path, args);
				}
				answer = xml != null ? xml.getBytes(StandardCharsets.UTF_8) : null;
			}
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** The XML answer of a function, or null when the function is unknown */
	private String call(String function, Args args) {
		long now = System.currentTimeMillis();
		for (Account account : accounts) {
			if (account.live && now - account.lastSeen > LIVE_TIMEOUT_MS) {
				account.live = false;
			}
		}
		Reply reply = new Reply();
		try {
			if (failingOnce.remove(function)) {
				throw new Reply.Refused(Reply.FAILURE);
			}
			if (!dispatch(function, args, reply)) {
				return null;
			}
			return Reply.answer(0, reply);
		} catch (Reply.Refused refused) {
			return Reply.answer(refused.code, null);
		}
	}

	private boolean dispatch(String function, Args args, Reply reply) {
		switch (function) {
			// configuration, geo, guards
			case "configuration/get" -> {
				reply.open("configuration").value("allowConnectiontimeOut", ALLOW_CONNECTION_TIMEOUT)
						.text("interstitielRefreshTimerAdmob", interstitialTimes);
				if (lastVersionName != null) {
					reply.open("lastVersionConfiguration").text("versionName", lastVersionName)
							.value("optionalUpdate", optionalUpdate).close("lastVersionConfiguration");
				}
				reply.close("configuration");
			}
			case "country/list" -> countries(reply);
			case "country/departments" -> departments(args, reply);
			case "localization" -> localization(args, reply);
			case "isallowedtoconnect" -> reply.value("allowed", true);
			case "isipaddressblocked" -> reply.value("blocked", false);
			case "checkdnsforemail", "isemaildomainvalid" -> reply.value("valid", validEmail(args.str("email")));
			// accounts and sessions
			case "profile/create" -> create(args, reply, false);
			case "profile/create/facebook" -> create(args, reply, true);
			case "login" -> login(args, reply);
			case "logout" -> logout(args);
			case "live/connect" -> connect(args, reply);
			case "profile/identifiers/get" -> {
				Account account = byEmail(args.str("email"));
				reply.text("pseudo", account.nickname).text("password", account.password);
			}
			case "profile/identifiers" -> {
				Account account = byEmail(args.str("email"));
				mails.add(new Mail(MAIL_SENDER, account.email, "Vos identifiants",
						"Pseudo : " + account.nickname + "\nMot de passe : " + account.password));
			}
			case "profile/emailactivation/send" -> {
				Account account = byProfileId(args.integer("profileId", 0));
				mails.add(new Mail(MAIL_SENDER, account.email, "Activation de votre compte",
						"Bonjour " + account.nickname + ", votre compte est actif."));
			}
			case "activationremindercount" -> reply.value("count", session(args).activationReminderCount);
			case "profile/get/state" -> {
				session(args);
				reply.value("state", byProfileId(args.integer("profileId", 0)).state);
			}
			case "profile/delete" -> deleteProfile(session(args));
			// profile
			case "profile/get" -> {
				Account me = session(args);
				Account account = byProfileId(args.integer("profileId", 0));
				reply.value("showPrivateAlbums", account == me);
				account.writeProfile(reply, account == me, args.bool("retrieveContentsAlbums"), serverUrl);
			}
			case "live/get" -> {
				live(args);
				byPersistentId(args.str("persistendIdentification")).write(reply, "user", false, serverUrl);
			}
			case "isprofilepicturecensored" -> {
				session(args);
				reply.value("censored", false);
			}
			case "profile/update" -> updateProfile(session(args), args);
			case "profile/description/delete" -> session(args).comment = null;
			// contents and albums
			case "profile/content/upload" -> upload(session(args), args, reply, "profile");
			case "dialog/content/upload" -> upload(live(args), args, reply, "dialog");
			case "content/album/upload" -> upload(session(args), args, reply, "album");
			case "profile/content/set" -> {
				Account me = session(args);
				Media media = albumMedia(me, args.part("content", "databaseId"));
				if (me.picture == media) {
					throw new Reply.Refused(Reply.PICTURE_ALREADY_MODERATION);
				}
				me.picture = media;
				media.write(reply, "content", serverUrl);
			}
			case "profile/content/delete" -> session(args).picture = null;
			case "content/album/move" -> {
				Media media = albumMedia(session(args), args.str("contentsDatabaseId"));
				media.status = args.integer("albumStatusId", 0) == 1 ? 1 : 2;
			}
			case "content/album/delete/contents" -> {
				Account me = session(args);
				Media media = albumMedia(me, args.str("contentsDatabaseId"));
				me.album.remove(media);
				medias.remove(media.id());
				if (me.picture == media) {
					me.picture = null;
				}
			}
			// live users
			case "live/list/withbots" -> listUsers(live(args), args, reply);
			case "live/list/countwithcriteria" -> {
				Account me = live(args);
				int sex = args.integer("sex", -1);
				boolean offline = args.bool("withOfflineUsers");
				reply.value("counter", active().filter(a -> a != me && (offline || a.live) && (sex < 0 || a.sex == sex)).count());
			}
			case "live/update" -> {
				Account me = live(args);
				String[] position = String.valueOf(args.str("gpsCoordinates")).split(";");
				if (position.length != 2) {
					throw new Reply.Refused(Reply.FAILURE);
				}
				position(me, position[0], position[1]);
			}
			// contacts
			case "buddies/get" -> writeUsers(reply, session(args).buddies.stream().filter(a -> !a.deleted).toList());
			case "blacklist/get" -> writeUsers(reply, session(args).blacklist.stream().filter(a -> !a.deleted).toList());
			case "followers/get" -> {
				Account me = session(args);
				me.newFollowers = 0;
				writeUsers(reply, active().filter(a -> a.buddies.contains(me)).toList());
			}
			case "buddy/add", "blacklist/add" -> addContact(session(args), args, function.startsWith("buddy"));
			case "buddy/remove", "blacklist/remove" -> {
				Account me = session(args);
				Account account = byProfileId(args.integer("profileId", 0));
				(function.startsWith("buddy") ? me.buddies : me.blacklist).remove(account);
			}
			// dialogs and messages
			case "dialog/messages/send", "dialog/messages/send/auto", "dialog/messages/sendByIdentificationAndReadState" ->
					send(live(args), args, reply, function);
			case "dialog/messages/get/new/count" -> {
				Account me = live(args);
				reply.value("counter", messages.stream().filter(m -> m.recipient == me && !m.read && visible(me, m)).count());
			}
			case "dialog/messages/get/usersonlines" -> dialogs(live(args), reply);
			case "dialog/messages/mark/read" -> {
				Account me = live(args);
				List<String> ids = args.all("messagesIds");
				messages.stream().filter(m -> m.recipient == me && ids.contains(Long.toString(m.id))).forEach(m -> m.read = true);
			}
			case "dialog/delete" -> {
				Account me = live(args);
				for (String persistentId : args.all("otherUserPersistentId")) {
					me.hiddenUpTo.put(byPersistentId(persistentId), nextMessageId - 1);
				}
			}
			// moderation, hotline, purchases
			case "dialog/messages/abuse" -> reports.add(live(args).persistentId() + " reports message " + args.str("messageId") + ": " + args.str("text"));
			case "live/abuse" -> reports.add(live(args).persistentId() + " reports user " + args.str("receiverId"));
			case "content/album/abuse" -> reports.add(session(args).persistentId() + " reports content "
					+ args.part("content", "id") + ": " + args.str("text"));
			case "hotline/send", "hotline/sendanonymous" -> {
				if (function.equals("hotline/send")) {
					session(args);
				}
				mails.add(new Mail(args.str("senderAddressMail"), args.str("hotlineAddressMail"), args.str("title"),
						args.str("message") + "\n\n" + List.of("persistendIdentification", "appName", "appVersion", "mobileIdentifier",
								"mobileResolutionScreen", "mobileDensityScreen", "sdkVersion", "mobileModel", "mobileConnectionType")
								.stream().map(name -> name + ": " + args.str(name)).collect(Collectors.joining("\n"))));
			}
			case "rtdn/user/set" -> {
				String token = args.str("purchaseToken");
				if (token == null) {
					throw new Reply.Refused(Reply.FAILURE);
				}
				byProfileId(args.integer("userId", 0)).purchaseTokens.add(token);
			}
			case "rtdn/user/get" -> {
				Account account = byProfileId(args.integer("userId", 0));
				for (String product : args.all("storeProductName")) {
					String type = null;
					for (String[] notification : notifications) {
						if (account.purchaseTokens.contains(notification[0]) && notification[1].equals(product)) {
							type = notification[2];
						}
					}
					if (type != null) {
						reply.open("results").text("storeProductName", product).value("type", type).close("results");
					}
				}
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ lookups

	private Stream<Account> active() {
		return accounts.stream().filter(a -> !a.deleted);
	}

	/** The account of the session, or 1001 */
	private Account session(Args args) {
		Account account = sessions.get(String.valueOf(args.str("sessionIdentifier")));
		if (account == null) {
			throw new Reply.Refused(Reply.SESSION_INVALID);
		}
		if (account.live) {
			account.lastSeen = System.currentTimeMillis();
		}
		return account;
	}

	/** The account of the session when it is live, or 3001 */
	private Account live(Args args) {
		Account account = session(args);
		if (!account.live) {
			throw new Reply.Refused(Reply.USER_NOT_CONNECTED);
		}
		if (forcedOut.contains(account)) {
			throw new Reply.Refused(Reply.USER_GOPS);
		}
		return account;
	}

	private Account byProfileId(int profileId) {
		return active().filter(a -> a.profileId == profileId).findFirst().orElseThrow(() -> new Reply.Refused(Reply.ACCOUNT_UNKNOWN));
	}

	private Account byPersistentId(String persistentId) {
		return active().filter(a -> a.persistentId().equals(persistentId)).findFirst()
				.orElseThrow(() -> new Reply.Refused(Reply.ACCOUNT_UNKNOWN));
	}

	private Account byNickname(String nickname) {
		return accounts.stream().filter(a -> a.nickname.equalsIgnoreCase(nickname)).findFirst().orElse(null);
	}

	/** The active account of a valid e-mail, or 2004 / 2016 */
	private Account byEmail(String email) {
		if (!validEmail(email)) {
			throw new Reply.Refused(Reply.EMAIL_INVALID);
		}
		return active().filter(a -> a.email.equalsIgnoreCase(email)).findFirst().orElseThrow(() -> new Reply.Refused(Reply.EMAIL_UNKNOWN));
	}

	/** An album content of the account, by database id */
	private Media albumMedia(Account account, String databaseId) {
		Media media = medias.get("c" + databaseId);
		if (media == null || !account.album.contains(media)) {
			throw new Reply.Refused(Reply.FAILURE);
		}
		return media;
	}

	private static boolean validEmail(String email) {
		return email != null && email.matches(EMAIL);
	}

	/** A date sent as yyyyMMdd, or null when it is not a past date */
	private static LocalDate date(String value) {
		try {
			LocalDate date = LocalDate.parse(value, DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
			return date.isBefore(LocalDate.now()) ? date : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ functions

	private void countries(Reply reply) {
		for (Geo.Place country : geo.countries) {
			reply.open("countries").text("iso3166_alpha3Code", country.code).text("label", country.label).close("countries");
		}
	}

	private void departments(Args args, Reply reply) {
		Geo.Place country = geo.country(args.str("country"));
		for (Geo.Place department : country != null ? country.departments : List.<Geo.Place>of()) {
			reply.open("departments").text("identifier", department.code).text("label", department.label).close("departments");
		}
	}

	private void localization(Args args, Reply reply) {
		Double latitude = null;
		Double longitude = null;
		if (args.str("latitude") != null && args.str("longitude") != null) {
			try {
				latitude = Double.valueOf(args.str("latitude"));
				longitude = Double.valueOf(args.str("longitude"));
			} catch (NumberFormatException e) {
				throw new Reply.Refused(Reply.FAILURE);
			}
		}
		String[] place = geo.locate(latitude, longitude);
		reply.text("countryCode", place[0]).text("subdivisionId", place[1]);
	}

	private void create(Args args, Reply reply, boolean social) {
		String login = args.str("login");
		String password = args.str("password");
		if (login == null || !login.matches(PSEUDO)) {
			throw new Reply.Refused(Reply.LOGIN_INVALID);
		}
		if (password == null && social) {
			password = Long.toString(Math.abs(random.nextLong()), 36);
		} else if (password == null || !password.matches(PASSWORD)) {
			throw new Reply.Refused(Reply.PASSWORD_INVALID);
		}
		String email = args.str("email");
		if (!validEmail(email)) {
			throw new Reply.Refused(Reply.EMAIL_INVALID);
		}
		int sex = args.integer("sex", -1);
		if (sex < 0 || sex > 2) {
			throw new Reply.Refused(Reply.SEX_INVALID);
		}
		LocalDate birthDate = date(args.str("birthdate"));
		if (birthDate == null) {
			throw new Reply.Refused(Reply.BIRTHDATE_INVALID);
		}
		Account account = new Account(accounts.size() + 1);
		account.birthDate = birthDate;
		if (account.age() < ADULT_AGE) {
			throw new Reply.Refused(Reply.AGE_NOT_ALLOWED);
		}
		Account same = byNickname(login);
		if (same != null) {
			throw new Reply.Refused(same.deleted ? Reply.ACCOUNT_BEING_DELETED : Reply.LOGIN_ALREADY_EXIST);
		}
		if (active().anyMatch(a -> a.email.equalsIgnoreCase(email))) {
			throw new Reply.Refused(Reply.EMAIL_ALREADY_EXIST);
		}
		account.nickname = login;
		account.password = password;
		account.email = email;
		account.sex = sex;
		account.country = args.str("country");
		account.department = args.str("department");
		account.datingSex = args.integer("datingSex", 0);
		account.serviceType = args.integer("serviceType", 0);
		account.datingType = args.integer("datingType", 0);
		accounts.add(account);
		reply.text("pseudo", login).text("password", password);
	}

	private void login(Args args, Reply reply) {
		Account account = args.str("login") != null ? byNickname(args.str("login")) : null;
		if (account == null) {
			throw new Reply.Refused(Reply.ACCOUNT_UNKNOWN);
		}
		if (account.deleted) {
			throw new Reply.Refused(Reply.PROFILE_DELETED_BY_USER);
		}
		if (!account.password.equals(args.str("password"))) {
			throw new Reply.Refused(Reply.WRONG_PASSWORD);
		}
		String session;
		do {
			session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		} while (sessions.containsKey(session));
		sessions.put(session, account);
		reply.text("sessionIdentifier", session).value("newFollowersCounter", account.newFollowers);
		account.write(reply, "user", true, serverUrl);
		account.buddies.stream().filter(a -> !a.deleted).forEach(a -> a.write(reply, "buddies", false, serverUrl));
		account.blacklist.stream().filter(a -> !a.deleted).forEach(a -> a.write(reply, "blacklist", false, serverUrl));
	}

	private void logout(Args args) {
		Account account = session(args);
		sessions.remove(args.str("sessionIdentifier"));
		if (!sessions.containsValue(account)) {
			account.live = false;
		}
	}

	private void connect(Args args, Reply reply) {
		Account me = session(args);
		if (!me.live) {
			me.live = true;
			me.volatileId = nextVolatileId++;
			volatileIds.put(me.volatileId, me);
			me.connectionDate = ZonedDateTime.now();
		}
		me.lastSeen = System.currentTimeMillis();
		if (args.str("latitude") != null && args.str("longitude") != null) {
			position(me, args.str("latitude"), args.str("longitude"));
		}
		reply.value("volatileId", me.volatileId);
	}

	private static void position(Account account, String latitude, String longitude) {
		try {
			double lat = Double.parseDouble(latitude);
			double lng = Double.parseDouble(longitude);
			// 0;0 is what the app sends when it stops following the position
			account.latitude = lat == 0 && lng == 0 ? null : lat;
			account.longitude = lat == 0 && lng == 0 ? null : lng;
		} catch (NumberFormatException e) {
			throw new Reply.Refused(Reply.FAILURE);
		}
	}

	private void deleteProfile(Account account) {
		account.deleted = true;
		account.live = false;
		sessions.values().removeIf(a -> a == account);
	}

	/** Updates the fields given (both forms of profile/update), after checking them all */
	private void updateProfile(Account me, Args args) {
		int sex = args.integer("sex", me.sex);
		if (sex < 0 || sex > 2) {
			throw new Reply.Refused(Reply.SEX_INVALID);
		}
		LocalDate birthDate = me.birthDate;
		if (args.str("birthdate") != null) {
			birthDate = date(args.str("birthdate"));
			if (birthDate == null) {
				throw new Reply.Refused(Reply.BIRTHDATE_INVALID_2);
			}
			if (Period.between(birthDate, LocalDate.now()).getYears() < ADULT_AGE) {
				throw new Reply.Refused(Reply.AGE_NOT_ALLOWED_2);
			}
		}
		String password = args.str("password");
		if (password != null && !password.matches(PASSWORD)) {
			throw new Reply.Refused(Reply.PASSWORD_INVALID);
		}
		String comment = args.str("comment");
		if (comment != null && comment.length() > MAX_COMMENT_LENGTH) {
			throw new Reply.Refused(Reply.COMMENT_INVALID);
		}
		me.sex = sex;
		me.birthDate = birthDate;
		me.password = password != null ? password : me.password;
		me.comment = comment != null ? comment : me.comment;
		me.country = args.str("country") != null ? args.str("country") : me.country;
		me.department = args.str("department") != null ? args.str("department") : me.department;
		me.serviceType = args.integer("serviceType", me.serviceType);
		me.datingType = args.integer("datingType", me.datingType);
		me.datingSex = args.integer("datingSex", me.datingSex);
		me.weight = args.integer("weight", me.weight);
		me.height = args.integer("height", me.height);
	}

	private void upload(Account me, Args args, Reply reply, String base) {
		if (args.file == null) {
			throw new Reply.Refused(Reply.FAILURE);
		}
		int type = args.integer("type", base.equals("dialog") ? 2 : 0);
		if (base.equals("profile") && me.picture != null && Arrays.equals(me.picture.data, args.file)
				|| base.equals("album") && me.album.stream().anyMatch(m -> Arrays.equals(m.data, args.file))) {
			throw new Reply.Refused(Reply.PICTURE_ALREADY_EXIST);
		}
		if (base.equals("album") && me.album.size() >= MAX_ALBUM_CONTENTS) {
			throw new Reply.Refused(Reply.MAX_MEDIA);
		}
		Media media = new Media(nextMediaId++, base, type, args.file, args.fileType);
		medias.put(media.id(), media);
		if (base.equals("profile")) {
			me.picture = media;
		} else if (base.equals("album")) {
			media.status = args.integer("albumStatus_Id", 2) == 1 ? 1 : 2;
			me.album.add(media);
		}
		media.write(reply, "contents", serverUrl);
	}

	/** live/list/withbots: the users matching the criteria, connected first, a page at a time */
	private void listUsers(Account me, Args args, Reply reply) {
		int sex = args.integer("sex", -1);
		String nickname = lower(args.str("nickname"));
		String keyword = lower(args.str("keyword"));
		String country = args.str("country");
		List<String> departments = args.all("department");
		int ageMin = args.integer("ageMin", 0);
		int ageMax = args.integer("ageMax", Integer.MAX_VALUE);
		boolean offline = args.bool("withOfflineUsers");
		int serviceType = args.integer("serviceType", -1);
		int datingSex = args.integer("datingSex", -1);
		int datingType = args.integer("datingType", -1);
		int distanceMin = args.integer("distanceMin", 0);
		int distanceMax = args.integer("distanceMax", 0);
		int max = args.integer("max", 40);
		int page = args.integer("page", 0);
		List<Account> found = active().filter(a -> a != me
				&& (offline || a.live)
				&& (sex < 0 || a.sex == sex)
				&& (nickname == null || lower(a.nickname).contains(nickname))
				&& (keyword == null || lower(a.nickname).contains(keyword) || a.comment != null && lower(a.comment).contains(keyword))
				&& (!args.bool("onlyUsersWithPicture") || a.picture != null)
				&& (!args.bool("onlyUsersWithImagesAlbums") || a.hasPublicAlbum())
				&& (country == null || country.equalsIgnoreCase(a.country))
				&& (departments.isEmpty() || departments.contains(a.department))
				&& a.age() >= ageMin && a.age() <= ageMax
				&& (serviceType <= 0 || (a.serviceType & serviceType) != 0)
				&& (datingSex <= 0 || (a.datingSex & datingSex) != 0)
				&& (datingType <= 0 || (a.datingType & datingType) != 0)
				&& (distanceMax <= 0 || within(me, a, distanceMin, distanceMax)))
				.sorted(Comparator.comparing((Account a) -> !a.live).thenComparing(a -> a.connectionDate,
						Comparator.nullsLast(Comparator.reverseOrder())))
				.toList();
		writeUsers(reply, found.subList(Math.min(found.size(), page * max), Math.min(found.size(), page * max + max)));
	}

	private static boolean within(Account me, Account other, int min, int max) {
		if (me.latitude == null || other.latitude == null) {
			return false;
		}
		double distance = Geo.distance(me.latitude, me.longitude, other.latitude, other.longitude);
		return distance >= min && distance <= max;
	}

	private static String lower(String value) {
		return value == null ? null : value.toLowerCase();
	}

	private void writeUsers(Reply reply, List<Account> users) {
		users.forEach(a -> a.write(reply, "users", false, serverUrl));
	}

	/** The other account of a call: refused when unknown or deleted, or when it is the caller */
	private static Account other(Account me, Account account) {
		if (account == null || account.deleted) {
			throw new Reply.Refused(Reply.ACCOUNT_UNKNOWN);
		}
		if (account == me) {
			throw new Reply.Refused(Reply.FAILURE);
		}
		return account;
	}

	private void addContact(Account me, Args args, boolean buddy) {
		int profileId = args.integer("profileId", 0);
		Account account = other(me, profileId > 0 ? byProfileId(profileId) : volatileIds.get(args.number("volatileId", 0)));
		if (buddy) {
			me.blacklist.remove(account);
			if (me.buddies.add(account)) {
				account.newFollowers++;
			}
		} else {
			me.buddies.remove(account);
			me.blacklist.add(account);
		}
	}

	private void send(Account me, Args args, Reply reply, String function) {
		String persistentId = args.str("recipientPersistentId");
		Account recipient = other(me, persistentId != null ? byPersistentId(persistentId) : volatileIds.get(args.number("recipientVolatileId", 0)));
		if (recipient.blacklist.contains(me)) {
			throw new Reply.Refused(Reply.SENDER_INHIBED);
		}
		List<Media> contents = new ArrayList<>();
		if (args.part("contents", "id") != null) {
			Media media = medias.get(args.part("contents", "id"));
			if (media == null) {
				throw new Reply.Refused(Reply.FAILURE);
			}
			contents.add(media);
		}
		int index = (int) messages.stream().filter(m -> m.sender == me && m.recipient == recipient
				|| m.sender == recipient && m.recipient == me).count();
		ChatMessage message = new ChatMessage(nextMessageId++, me, recipient, args.str("text"), contents,
				(short) args.integer("priority", 0), function.endsWith("/auto"), index,
				function.endsWith("ReadState") && args.bool("readState"));
		messages.add(message);
		reply.value("messageId", message.id);
		recipient.write(reply, "recipient", false, serverUrl);
	}

	private boolean visible(Account me, ChatMessage message) {
		Account other = message.other(me);
		return (message.sender == me || message.recipient == me) && !other.deleted
				&& message.id > me.hiddenUpTo.getOrDefault(other, 0L);
	}

	/** The dialogs of the account, one per other account, with all their visible messages */
	private void dialogs(Account me, Reply reply) {
		Map<Account, List<ChatMessage>> dialogs = new LinkedHashMap<>();
		for (ChatMessage message : messages) {
			if (visible(me, message)) {
				dialogs.computeIfAbsent(message.other(me), k -> new ArrayList<>()).add(message);
			}
		}
		dialogs.forEach((other, list) -> {
			reply.open("dialogs");
			other.write(reply, "otheruser", false, serverUrl);
			list.forEach(m -> m.write(reply, serverUrl));
			reply.close("dialogs");
		});
	}
}
