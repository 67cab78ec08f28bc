// Stand-in for the app's back end and for the BitTorrent swarm: HTTP API, UDP tracker
// (BEP 15) and seeder, bound to 127.0.0.1 only; it never contacts any other address.
package stub;

import bt.Bt;
import bt.data.file.FileSystemStorage;
import bt.metainfo.*;
import bt.runtime.*;
import bt.torrent.maker.TorrentBuilder;
import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import unnamed.ApiService;
import unnamed.SignatureUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    public static final int HTTP_PORT = 8321, TRACKER_PORT = 8322, SEED_PORT = 8323;
    static final String HOST = "127.0.0.1", ANNOUNCE = "udp://127.0.0.1:8322/announce";

    public final JsonObject records;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JsonElement> metas = new ConcurrentHashMap<>();
    final File root;
    BtRuntime runtime;

    public Backend(File root) throws IOException {
        this.root = root;
        Path file = new File(root, "records.json").toPath();
        records = Files.isRegularFile(file) ? new Gson().fromJson(Files.readString(file), JsonObject.class) : new JsonObject();
    }

    public Backend start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/movie/info", ex -> {
            var q = params(ex.getRequestURI().getRawQuery());
            String hash = String.valueOf(q.get("hash")).toLowerCase();
            int code = records.has(hash) ? signed(q) ? 200 : 403 : 404;
            JsonObject answer = code(code);
            if (code == 200) {
                JsonObject record = records.getAsJsonObject(hash).deepCopy();
                if (metas.containsKey(hash)) {
                    record.add("metaInfo", metas.get(hash));
                }
                answer.add("exData", record);
            }
            json(ex, answer);
        });
        server.createContext("/movie/meta", ex -> {
            var q = params(ex.getRequestURI().getRawQuery());
            boolean ok = signed(q);
            if (ok) {
                metas.put(q.get("hash").toLowerCase(), new Gson().fromJson(body(ex), JsonElement.class));
            }
            json(ex, code(ok ? 200 : 403));
        });
        server.createContext("/log", ex -> {
            var q = params(body(ex));
            String line = q.get("key") + " " + q.get("message");
            log.add(line);
            System.out.println(line);
            json(ex, code(200));
        });
        server.createContext("/files/", ex -> {
            String name = ex.getRequestURI().getPath().substring(7);
            Path path = new File(root, name).toPath();
            boolean ok = Files.isRegularFile(path);
            send(ex, ok ? 200 : 404, ok ? Files.readAllBytes(path) : new byte[0]);
        });
        server.start();
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, TRACKER_PORT));
        Thread tracker = new Thread(() -> track(socket));
        tracker.setDaemon(true);
        tracker.start();
        return this;
    }

    // Seeds the folder in place and returns its magnet link.
    public synchronized String seed(File folder) throws Exception {
        folder = folder.getAbsoluteFile();
        if (runtime == null) {
            Config config = new Config();
            config.setAcceptorAddress(InetAddress.getByName(HOST));
            config.setAcceptorPort(SEED_PORT);
            runtime = BtRuntime.builder(config).disableAutomaticShutdown().disableStandardExtensions().build();
        }
        List<Path> files = Files.walk(folder.toPath()).filter(Files::isRegularFile).sorted().toList();
        // bt keeps a one-file torrent (named after its file) right in the storage root
        // and a bigger one (named after rootPath) in root/name/.
        TorrentBuilder builder = new TorrentBuilder().rootPath(folder.toPath()).announce(ANNOUNCE);
        files.forEach(builder::addFile);
        byte[] bytes = builder.build();
        String name = folder.getName();
        Files.write(new File(root, name + ".torrent").toPath(), bytes);
        Torrent torrent = new MetadataService().fromByteArray(bytes);
        FileSystemStorage storage = new FileSystemStorage(files.size() == 1 ? folder : folder.getParentFile());
        Bt.client(runtime).torrent(() -> torrent).storage(storage).build().startAsync();
        return "magnet:?xt=urn:btih:" + hex(torrent.getTorrentId().getBytes()) + "&dn="
                + URLEncoder.encode(name, UTF_8) + "&tr=" + URLEncoder.encode(ANNOUNCE, UTF_8);
    }

    // UDP tracker: answers connect and announce, ignores the rest.
    void track(DatagramSocket socket) {
        Map<String, Set<InetSocketAddress>> peers = new HashMap<>();
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength());
                int action = packet.getLength() >= 16 ? in.getInt(8) : -1;
                ByteBuffer out;
                if (action == 0 && in.getLong(0) == 0x41727101980L) {
                    out = ByteBuffer.allocate(16).putInt(0).putInt(in.getInt(12)).putLong(new Random().nextLong());
                } else if (action == 1 && packet.getLength() >= 98) {
                    String hash = hex(Arrays.copyOfRange(buffer, 16, 36));
                    InetSocketAddress peer = new InetSocketAddress(packet.getAddress(), in.getShort(96) & 0xffff);
                    Set<InetSocketAddress> known = peers.computeIfAbsent(hash, k -> new LinkedHashSet<>());
                    known.remove(peer);
                    if (in.getInt(80) != 3) {
                        known.add(peer);
                    }
                    // The interval is fixed at 5 and leechers at 0, with every known peer counted
                    // as a seeder whatever it has left to download.
                    out = ByteBuffer.allocate(20 + 6 * known.size()).putInt(1).putInt(in.getInt(12))
                            .putInt(5).putInt(0).putInt(known.size());
                    // The seeder gets no peers: they connect to it, and no two connections cross.
                    for (InetSocketAddress other : known) {
                        if (!other.equals(peer) && peer.getPort() != SEED_PORT) out.put(other.getAddress().getAddress()).putShort((short) other.getPort());
                    }
                } else {
                    // Scrapes, short announces and all other packets get no reply, whereas BEP 15
                    // defines a scrape answer and an error reply.
                    continue;
                }
                socket.send(new DatagramPacket(out.array(), out.position(), packet.getSocketAddress()));
            } catch (Exception e) {
                System.err.println("tracker: " + e);
            }
        }
    }

    static boolean signed(Map<String, String> q) {
        try {
            String text = q.get("hash") + ":" + q.get("v") + ":" + ApiService.SIGN_KEY + ":" + q.get("adid");
            return SignatureUtils.sign(text).equals(q.get("sign"));
        } catch (Exception e) {
            return false;
        }
    }

    static String hex(byte[] bytes) {
        return String.format("%0" + 2 * bytes.length + "x", new BigInteger(1, bytes));
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return map;
    }

    static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, o.toString().getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(new File(args[0])).start();
        for (int i = 1; i < args.length; i++) {
            File folder = new File(args[i]);
            System.out.println("magnet: " + backend.seed(folder));
            System.out.println("torrent: http://" + HOST + ":" + HTTP_PORT + "/files/" + folder.getName() + ".torrent");
        }
        Thread.currentThread().join();
    }
}
