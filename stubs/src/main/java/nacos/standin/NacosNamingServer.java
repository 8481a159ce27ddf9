// Stand-in for the Nacos 1.4 naming server: an in-memory registry speaking the HTTP API that nacos-client 1.4.1 calls.
package nacos.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

/**
 * In-memory Nacos naming server under /nacos/v1/ns. Services are keyed "group@@name", instances by
 * "cluster#ip:port". Like the real server, an ephemeral instance turns unhealthy after 15 s without a
 * heartbeat and is removed after 30 s (overridable with the usual preserved.* metadata keys).
 * Namespaces are not separated and nothing is pushed over UDP: clients poll the instance list.
 */
public class NacosNamingServer {
    private static final String BASE = "/nacos/v1/ns";
    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One registered instance; identity is fixed, the rest can change through update/beat. */
    private static final class Inst {
        final String service, cluster, ip;
        final int port;
        volatile double weight = 1.0;
        volatile boolean enabled = true, ephemeral = true, healthy = true;
        volatile Map<String, String> metadata = new HashMap<>();
        volatile long lastBeat = System.currentTimeMillis();

        Inst(String service, String cluster, String ip, int port) {
            this.service = service; this.cluster = cluster; this.ip = ip; this.port = port;
        }
        String id() { return cluster + "#" + ip + ":" + port; }
        long meta(String key, long def) {
            try { return Long.parseLong(metadata.get(key)); } catch (NumberFormatException e) { return def; }
        }
        /**
         * Persistent instances keep the healthy flag they registered with, since nothing here
         * probes them, unlike the Nacos server, which health-checks persistent instances itself;
         * ephemeral health is worked out from the beat age whenever it is read rather than set by
         * a timer.
         */
        boolean healthyAt(long now) { return ephemeral ? now - lastBeat <= meta("preserved.heart.beat.timeout", 15000) : healthy; }
        boolean expiredAt(long now) { return ephemeral && now - lastBeat > meta("preserved.ip.delete.timeout", 30000); }
    }

    private final Map<String, Map<String, Inst>> services = new ConcurrentHashMap<>();
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    public NacosNamingServer(int port) { this.requestedPort = port; }

    public synchronized NacosNamingServer start() {
        try { server = HttpServer.create(new InetSocketAddress(requestedPort), 0); } catch (IOException e) { throw new UncheckedIOException(e); }
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext(BASE, this::handle);
        server.start();
        return this;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public synchronized void stop() {
        if (server != null) { server.stop(0); executor.shutdownNow(); server = null; }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("nacos.standin.port", 8848);
        NacosNamingServer s = new NacosNamingServer(port).start();
        System.out.println("Nacos naming stand-in listening on port " + s.getPort());
        try { Thread.currentThread().join(); } catch (InterruptedException e) { s.stop(); }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> p = params(ex);
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(BASE.length());
            switch (route) {
                case "POST /instance": body = register(p); break;
                case "DELETE /instance": body = deregister(p); break;
                case "PUT /instance": body = update(p); break;
                case "PUT /instance/beat": body = beat(p); break;
                case "GET /instance/list": body = list(p); break;
                case "GET /service/list": body = serviceList(p); break;
                // Only status and the service count are returned, whereas the Nacos server reports
                // further figures here, such as the instance count.
                case "GET /operator/metrics": body = json(map("status", "UP", "serviceCount", services.size())); break;
                // Routes the Nacos server offers beyond these, such as its catalog and cluster
                // APIs, get 404 here.
                default: status = 404; body = "no such API: " + route;
            }
        } catch (IllegalArgumentException e) {  // includes bad numbers and bad JSON parameters
            status = 400; body = "caused: " + e.getMessage();
        } catch (RuntimeException e) {
            status = 500; body = "caused: " + e;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    // ---- instance API ----

    private String register(Map<String, String> p) {
        Inst i = new Inst(key(p), cluster(p.get("clusterName")), required(p, "ip"), Integer.parseInt(required(p, "port")));
        i.weight = Double.parseDouble(p.getOrDefault("weight", "1"));
        i.enabled = bool(p.containsKey("enabled") ? p.get("enabled") : p.get("enable"), true);  // 1.4.1 sends "enable"
        i.ephemeral = bool(p.get("ephemeral"), true);
        i.healthy = bool(p.get("healthy"), true);
        i.metadata = strings(parse(p.get("metadata")));
        put(i);
        return "ok";
    }

    private String deregister(Map<String, String> p) {
        String id = cluster(p.get("clusterName")) + "#" + required(p, "ip") + ":" + Integer.parseInt(required(p, "port"));
        services.computeIfPresent(key(p), (k, m) -> { m.remove(id); return m.isEmpty() ? null : m; });
        return "ok";
    }

    private String update(Map<String, String> p) {
        Inst i = find(key(p), cluster(p.get("clusterName")), required(p, "ip"), Integer.parseInt(required(p, "port")));
        if (i == null) throw new IllegalArgumentException("instance not exist: " + p.get("ip") + ":" + p.get("port"));
        if (p.containsKey("weight")) i.weight = Double.parseDouble(p.get("weight"));
        if (p.containsKey("enabled")) i.enabled = bool(p.get("enabled"), true);
        if (p.containsKey("metadata")) i.metadata = strings(parse(p.get("metadata")));
        return "ok";
    }

    private String beat(Map<String, String> p) {
        JsonNode beat = parse(p.get("beat"));  // absent when the client sends "light" beats
        String cluster = cluster(p.containsKey("clusterName") ? p.get("clusterName") : beat.path("cluster").asText(null));
        String ip = beat.has("ip") ? beat.get("ip").asText() : required(p, "ip");
        int port = beat.has("port") ? beat.get("port").asInt() : Integer.parseInt(required(p, "port"));
        // Expired instances are dropped only when a list or service-list request reads the
        // service, not by a timer as in Nacos, so a beat that comes after the delete timeout but
        // before such a read still finds the old instance and revives it instead of getting 20404.
        Inst i = find(key(p), cluster, ip, port);
        if (i == null && !beat.has("ip")) {  // unknown and nothing to rebuild it from: client re-registers on 20404
            return json(map("clientBeatInterval", 5000, "code", 20404));
        }
        if (i == null) {  // re-create from the beat, as the real server does
            i = new Inst(key(p), cluster, ip, port);
            i.weight = beat.path("weight").asDouble(1.0);
            i.metadata = strings(beat.path("metadata"));
            put(i);
        }
        i.lastBeat = System.currentTimeMillis();
        return json(map("clientBeatInterval", i.meta("preserved.heart.beat.interval", 5000), "code", 10200, "lightBeatEnabled", true));
    }

    private String list(Map<String, String> p) {
        String key = key(p), clusters = p.getOrDefault("clusters", "");
        Set<String> wanted = new HashSet<>(Arrays.asList(clusters.split(",")));
        wanted.remove("");
        boolean healthyOnly = bool(p.get("healthyOnly"), false);
        long now = System.currentTimeMillis();
        List<Map<String, Object>> hosts = new ArrayList<>();
        for (Inst i : live(key, now)) {
            boolean healthy = i.healthyAt(now);
            if ((!wanted.isEmpty() && !wanted.contains(i.cluster)) || (healthyOnly && !healthy)) continue;
            hosts.add(map("instanceId", i.ip + "#" + i.port + "#" + i.cluster + "#" + i.service, "ip", i.ip, "port", i.port,
                    "weight", i.weight, "healthy", healthy, "enabled", i.enabled, "ephemeral", i.ephemeral,
                    "clusterName", i.cluster, "serviceName", i.service, "metadata", i.metadata));
        }
        // cacheMillis is short because nothing is pushed over UDP: clients re-poll every second
        return json(map("name", key, "groupName", key.substring(0, key.indexOf("@@")), "clusters", clusters,
                "cacheMillis", 1000, "hosts", hosts, "lastRefTime", now, "checksum", Integer.toHexString(hosts.hashCode()),
                "allIPs", false, "valid", true));
    }

    // ---- service list ----

    private String serviceList(Map<String, String> p) {
        String prefix = group(p.get("groupName")) + "@@";
        List<String> names = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String key : services.keySet()) {
            live(key, now);  // drop expired instances first, so dead services disappear
            if (key.startsWith(prefix) && services.containsKey(key)) names.add(key.substring(prefix.length()));
        }
        Collections.sort(names);
        long pageNo = Math.max(1, Long.parseLong(p.getOrDefault("pageNo", "1")));
        long pageSize = Math.max(1, Long.parseLong(p.getOrDefault("pageSize", "10")));
        int from = (int) Math.min(names.size(), (pageNo - 1) * pageSize);
        int to = (int) Math.min(names.size(), from + pageSize);
        return json(map("count", names.size(), "doms", names.subList(from, to)));
    }

    // ---- registry helpers ----

    private void put(Inst i) {
        services.compute(i.service, (k, m) -> {
            Map<String, Inst> map = m != null ? m : new ConcurrentHashMap<>();
            map.put(i.id(), i);
            return map;
        });
    }

    private Inst find(String key, String cluster, String ip, int port) {
        Map<String, Inst> m = services.get(key);
        return m == null ? null : m.get(cluster + "#" + ip + ":" + port);
    }

    /** Instances of a service after removing expired ephemeral ones (and the service, if that empties it). */
    private Collection<Inst> live(String key, long now) {
        Map<String, Inst> m = services.computeIfPresent(key, (k, old) -> {
            boolean removed = old.values().removeIf(i -> i.expiredAt(now));
            return removed && old.isEmpty() ? null : old;
        });
        return m == null ? Collections.<Inst>emptyList() : new ArrayList<>(m.values());
    }

    private static String key(Map<String, String> p) {
        String name = required(p, "serviceName");
        return name.contains("@@") ? name : group(p.get("groupName")) + "@@" + name;
    }

    private static String group(String g) { return g == null || g.isEmpty() ? DEFAULT_GROUP : g; }

    private static String cluster(String c) { return c == null || c.isEmpty() ? "DEFAULT" : c; }

    private static boolean bool(String v, boolean def) { return v == null || v.isEmpty() ? def : Boolean.parseBoolean(v); }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("Param '" + name + "' is required.");
        return v;
    }

    private static JsonNode parse(String text) {
        try {
            return text == null || text.isEmpty() ? JSON.createObjectNode() : JSON.readTree(text);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad JSON: " + text);
        }
    }

    private static Map<String, String> strings(JsonNode node) {
        Map<String, String> m = new HashMap<>();
        node.fields().forEachRemaining(e -> m.put(e.getKey(), e.getValue().asText()));
        return m;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return m;
    }

    private static String json(Object o) {
        try { return JSON.writeValueAsString(o); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Query string and form body parameters together (the client sends most in the query string). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.putIfAbsent(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }
}
