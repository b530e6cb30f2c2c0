/*
 * A stand-in for the operator's server, its payment server and the direct-sales wrapper API,
 * which can't be had. One HTTP server on 127.0.0.1 serves all three at the port and paths of
 * service_end_point, payment_end_point and operator_wrapper_api_end_point in
 * src/main/res/values/strings.xml; its data comes from stubs/server/stub-data.json (both read
 * relative to the project root, the working directory).
 */
package com.ixdadex.busapp.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Operator API under the path of service_end_point (header operatorid always, access-token after
 * authenticate), payment API under payment_end_point (same headers) and the wrapper API under
 * operator_wrapper_api_end_point ("Authorization: Bearer" from pin/challenge).
 */
public final class StubServer {
    private static final Path STRINGS_XML = Paths.get("src/main/res/values/strings.xml");
    private static final Path DATA_FILE = Paths.get("stubs/server/stub-data.json");
    private static final Pattern BUSES_PATH = Pattern.compile("trips/([^/]+)/buses");
    private static final Pattern BOOKING_PATH = Pattern.compile("bookings/([^/]+)");

    private static StubServer running;

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final int port;
    private final String operatorPath;
    private final String paymentPath;
    private final String wrapperPath;

    private StubData data;
    private TicketOffice office;
    private String secret;
    /** Operator access tokens to the agent's user id. */
    private final Map<String, String> agentTokens = new HashMap<>();
    /** Direct-sales bearer tokens to the buyer's email. */
    private final Map<String, String> directSalesTokens = new HashMap<>();
    private final Map<String, String> lastPins = new HashMap<>();

    /** An answer other than 2xx; it goes out with the headers errorCode and errorMessage. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        static ApiError badRequest(String message) {
            return new ApiError(400, "BAD_REQUEST", message);
        }

        static ApiError notFound(String message) {
            return new ApiError(404, "NOT_FOUND", message);
        }

        static ApiError unauthorized(String message) {
            return new ApiError(401, "UNAUTHORIZED", message);
        }
    }

    /** One incoming call: method, path below the API's base path, query and body. */
    private record Request(String method, String path, Map<String, String> query, String body, HttpExchange exchange) {
        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            String value = query.get(name);
            if (value == null) {
                throw ApiError.badRequest("Missing query parameter " + name);
            }
            return value;
        }

        int intParam(String name, int fallback) {
            String value = query.get(name);
            try {
                return value == null ? fallback : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw ApiError.badRequest(name + " must be a whole number: " + value);
            }
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }
    }

    /** A successful answer: a JSON body and extra response headers. */
    private static final class Reply {
        final Object body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(Object body) {
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private StubServer() throws IOException {
        Map<String, String> strings = readStrings(STRINGS_XML);
        URI operator = URI.create(strings.get("service_end_point"));
        URI payment = URI.create(strings.get("payment_end_point"));
        URI wrapper = URI.create(strings.get("operator_wrapper_api_end_point"));
        if (payment.getPort() != operator.getPort() || wrapper.getPort() != operator.getPort()) {
            throw new IllegalStateException("The endpoints in strings.xml must share one port");
        }
        port = operator.getPort();
        operatorPath = operator.getPath();
        paymentPath = payment.getPath();
        wrapperPath = wrapper.getPath();
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Runs the server until the process is killed. */
    public static void main(String[] args) {
        StubServer stub = start();
        System.out.println("Stub server listening at http://127.0.0.1:" + stub.port + "/ ("
                + stub.operatorPath + ", " + stub.paymentPath + ", " + stub.wrapperPath + ")");
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                StubServer stub = new StubServer();
                stub.server.start();
                running = stub;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public void stop() {
        server.stop(0);
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** Restores the initial state: reloads the data and drops tokens, reservations, bookings, invoices and PINs. */
    public synchronized void reset() {
        try {
            data = StubData.load(DATA_FILE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        office = new TicketOffice(data);
        secret = randomHex(16);
        agentTokens.clear();
        directSalesTokens.clear();
        lastPins.clear();
    }

    /** For tests: every agent and direct-sales token stops working. */
    public synchronized void expireAllTokens() {
        agentTokens.clear();
        directSalesTokens.clear();
    }

    /** For tests: the invoice is paid (status PAID, paid date, payment reference) and its booking confirmed. */
    public synchronized void markInvoicePaid(String invoiceId) {
        office.markInvoicePaid(invoiceId);
    }

    /** For tests: the last PIN "sent" to that email, or null. */
    public synchronized String lastPin(String email) {
        return lastPins.get(normalizeEmail(email));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        Map<String, String> headers = new LinkedHashMap<>();
        try {
            Reply reply = route(exchange);
            body = reply.body;
            headers.putAll(reply.headers);
        } catch (ApiError e) {
            status = e.status;
            body = errorBody(e.code, e.getMessage());
            headers.put("errorCode", e.code);
            // Header values must stay printable ASCII.
            headers.put("errorMessage", e.getMessage().replaceAll("[^\\x20-\\x7e]", "?"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = errorBody("INTERNAL", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        Reply reply = null;
        if (path.startsWith(operatorPath)) {
            reply = operatorApi(new Request(method, path.substring(operatorPath.length()), query, body, exchange));
        } else if (path.startsWith(paymentPath)) {
            reply = paymentApi(new Request(method, path.substring(paymentPath.length()), query, body, exchange));
        } else if (path.startsWith(wrapperPath)) {
            reply = wrapperApi(new Request(method, path.substring(wrapperPath.length()), query, body, exchange));
        }
        if (reply == null) {
            throw ApiError.notFound("No endpoint " + method + " " + path);
        }
        return reply;
    }

    private Reply operatorApi(Request request) {
        if (request.is("POST", "authenticate")) {
            requireOperator(request);
            return authenticate(read(request, CredentialsRep.class));
        }
        Function<String, Reply> call = agentCall(request);
        if (call == null) {
            return null;
        }
        requireOperator(request);
        return call.apply(requireAgent(request));
    }

    /** The operator call named by the request, run with the signed-in agent's user id; null if unknown. */
    private Function<String, Reply> agentCall(Request request) {
        if (request.is("POST", "account/password")) {
            return agentUserId -> changePassword(read(request, PasswordChange.class));
        }
        if (request.is("POST", "bookings")) {
            return agentUserId -> new Reply(office.book(read(request, BookingInfoRep.class), agentUserId));
        }
        if (request.is("GET", "bookings")) {
            return agentUserId -> new Reply(office.bookings(agentUserId, request.query.get("status"),
                    request.intParam("offset", 0),
                    request.intParam("limit", Integer.MAX_VALUE), request.query.get("sort")));
        }
        Matcher booking = BOOKING_PATH.matcher(request.path);
        if (request.method.equals("GET") && booking.matches()) {
            return agentUserId -> new Reply(office.booking(booking.group(1)));
        }
        Supplier<Reply> sales = salesCall(request);
        return sales == null ? null : agentUserId -> sales.get();
    }

    private Reply paymentApi(Request request) {
        if (!request.is("POST", "invoices")) {
            return null;
        }
        requireOperator(request);
        requireAgent(request);
        double amount;
        try {
            amount = Double.parseDouble(request.param("amount"));
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("amount must be a number");
        }
        return new Reply(office.createInvoice(request.param("bookingId"), amount));
    }

    private Reply wrapperApi(Request request) {
        if (request.is("POST", "pin/request")) {
            return requestPin(read(request, PinRequestRep.class));
        }
        if (request.is("POST", "pin/challenge")) {
            return challengePin(read(request, PinChallengeRep.class));
        }
        Supplier<Reply> call = request.is("POST", "bookingattempts")
                ? () -> attemptBooking(read(request, BookingInfoRep.class))
                : salesCall(request);
        if (call == null) {
            return null;
        }
        requireDirectSalesBuyer(request);
        return call.get();
    }

    /** The calls the operator and wrapper APIs share; null if the request is none of them. */
    private Supplier<Reply> salesCall(Request request) {
        if (request.is("GET", "locations")) {
            return () -> new Reply(office.locations());
        }
        if (request.is("GET", "trips")) {
            return () -> new Reply(office.searchTrips(request.param("sourceId"), request.param("destinationId"),
                    request.param("date"), request.intParam("passengerType", 0),
                    request.intParam("numberOfTickets", 0)));
        }
        Matcher buses = BUSES_PATH.matcher(request.path);
        if (request.method.equals("GET") && buses.matches()) {
            return () -> new Reply(office.buses(buses.group(1)));
        }
        if (request.is("POST", "reservations")) {
            return () -> new Reply(office.reserve(read(request, ReservedSeatRep.class)));
        }
        return null;
    }

    private Reply attemptBooking(BookingInfoRep bookingInfo) {
        BookingAttemptDescriptorRep attempt = new BookingAttemptDescriptorRep();
        attempt.id = office.attemptBooking(bookingInfo);
        attempt.integrityHash = sha256(attempt.id + ":" + normalizeEmail(bookingInfo.userEmail) + ":" + secret);
        return new Reply(attempt);
    }

    private Reply authenticate(CredentialsRep credentials) {
        StubData.Account account = data.accountByEmail(credentials.username == null ? "" : credentials.username.trim());
        AuthenticationTokenRep answer = new AuthenticationTokenRep();
        if (account == null || !account.password.equals(credentials.password)) {
            answer.authenticated = false;
            return new Reply(answer);
        }
        answer.authenticated = true;
        answer.authenticationToken = randomHex(20);
        agentTokens.put(answer.authenticationToken, account.userId);
        return new Reply(answer).header("Userid", account.userId).header("Locationid", account.locationId);
    }

    /** The request body of account/password; AccountRep has no getters for most of it. */
    private static final class PasswordChange {
        String userId;
        String currentPassword;
        String password;
        String confirmedPassword;
    }

    private Reply changePassword(PasswordChange change) {
        StubData.Account account = change.userId == null ? null : data.accountById(change.userId);
        JsonObject answer = new JsonObject();
        if (account == null || !account.password.equals(change.currentPassword)
                || change.password == null || change.password.isEmpty()
                || !change.password.equals(change.confirmedPassword)) {
            answer.addProperty("result", false);
            return new Reply(answer);
        }
        account.password = change.password;
        answer.addProperty("result", true);
        answer.addProperty("password", change.password);
        return new Reply(answer)
                .header("Userid", account.userId)
                .header("username", account.email)
                .header("Locationid", account.locationId);
    }

    private Reply requestPin(PinRequestRep pinRequest) {
        String email = normalizeEmail(pinRequest.contactDetail);
        if (!email.contains("@")) {
            throw ApiError.badRequest("contactDetail must be an email address");
        }
        String pin = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        lastPins.put(email, pin);
        System.out.println("[stub] PIN for " + email + ": " + pin);
        PinRequestRep answer = new PinRequestRep();
        answer.contactType = pinRequest.contactType;
        answer.contactDetail = pinRequest.contactDetail;
        answer.pinHash = pinHash(email, pin);
        return new Reply(answer);
    }

    private Reply challengePin(PinChallengeRep challenge) {
        String email = normalizeEmail(challenge.contactDetail);
        AuthenticationTokenRep answer = new AuthenticationTokenRep();
        answer.authenticated = challenge.pinNumber != null
                && pinHash(email, challenge.pinNumber.trim()).equals(challenge.pinHash);
        if (answer.authenticated) {
            answer.authenticationToken = randomHex(20);
            directSalesTokens.put(answer.authenticationToken, email);
        }
        return new Reply(answer);
    }

    private String pinHash(String email, String pin) {
        return sha256(email + ":" + pin + ":" + secret);
    }

    private void requireOperator(Request request) {
        String operatorId = request.header("operatorid");
        if (operatorId == null || !operatorId.equals(data.operatorId)) {
            throw new ApiError(400, "INVALID_OPERATOR", "Unknown operator id: " + operatorId);
        }
    }

    /** The user id of the agent whose access-token came with the request. */
    private String requireAgent(Request request) {
        String token = request.header("access-token");
        String userId = token == null ? null : agentTokens.get(token);
        if (userId == null) {
            throw ApiError.unauthorized("Missing or expired access-token");
        }
        return userId;
    }

    private void requireDirectSalesBuyer(Request request) {
        String authorization = request.header("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : null;
        if (token == null || !directSalesTokens.containsKey(token)) {
            throw ApiError.unauthorized("Missing or expired bearer token");
        }
    }

    private <T> T read(Request request, Class<T> type) {
        T value;
        try {
            value = gson.fromJson(request.body, type);
        } catch (JsonParseException e) {
            throw ApiError.badRequest("Malformed JSON body");
        }
        if (value == null) {
            throw ApiError.badRequest("A JSON body is required");
        }
        return value;
    }

    private static JsonObject errorBody(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("errorMessage", message);
        return error;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The string resources of a values XML file, by name. */
    private static Map<String, String> readStrings(Path file) throws IOException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file.toFile()).getElementsByTagName("string");
            Map<String, String> strings = new HashMap<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                strings.put(element.getAttribute("name"), element.getTextContent().trim());
            }
            return strings;
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException("Cannot read " + file, e);
        }
    }

    private static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        return hex(buffer);
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format(Locale.ROOT, "%02x", b));
        }
        return text.toString();
    }
}
