/*
 * Stand-in for the artwork CDN (a server that can't be had here). It serves a folder of pictures
 * on 127.0.0.1 the way ArtworkHelper.downloadArtwork asks for it, computing every answer from the
 * folder:
 *   GET /c/index.z            the deflated "R2IX 1" index of every folder that holds files
 *   GET /c/f/<path>?v=...     one file's bytes
 *   GET /c/p/<prefix>_.dpak   a packed (P) folder as one DPAK pack
 * Start: java stubs/cdn/CdnServer.java <folder> <port>
 */
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

public final class CdnServer {
    // A folder is packed when each file is at most 64 KiB and all of them at most 16 MiB.
    private static final long PACK_FILE_BYTES = 64 << 10;
    private static final long PACK_FOLDER_BYTES = 16 << 20;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("CDN stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves the folder on 127.0.0.1 at the port (0 picks a free one). */
    public static HttpServer start(File folder, int port) throws IOException {
        Path root = folder.toPath().toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/c/", exchange -> respond(exchange, root));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, Path root) throws IOException {
        try {
            byte[] body = answer(root, exchange.getRequestURI().getPath().substring(3));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] answer(Path root, String path) throws IOException {
        if (path.equals("index.z")) {
            return index(root);
        }
        if (path.startsWith("f/")) {
            Path file = root.resolve(path.substring(2)).normalize();
            return file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        if (path.startsWith("p/") && path.endsWith("_.dpak")) {
            Path folder = root.resolve(path.substring(2, path.length() - 6)).normalize();
            return folder.startsWith(root) && Files.isDirectory(folder) ? pack(folder) : null;
        }
        return null;
    }

    // The regular files of one folder, by name.
    private static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static boolean packed(List<Path> files) throws IOException {
        long total = 0;
        for (Path file : files) {
            long size = Files.size(file);
            if (size > PACK_FILE_BYTES) {
                return false;
            }
            total += size;
        }
        return total <= PACK_FOLDER_BYTES;
    }

    // Each folder's header "/<prefix>\t<P or F>", then "name\tsize\tchecksum" a file, where the
    // checksum is the modification time in seconds. No folder to serve gives null (404).
    private static byte[] index(Path root) throws IOException {
        if (!Files.isDirectory(root)) {
            return null;
        }
        List<Path> folders;
        try (Stream<Path> walk = Files.walk(root)) {
            folders = walk.filter(Files::isDirectory).sorted().toList();
        }
        StringBuilder index = new StringBuilder("R2IX 1\n");
        for (Path folder : folders) {
            List<Path> files = files(folder);
            if (files.isEmpty()) {
                continue;
            }
            String prefix = root.relativize(folder).toString().replace(File.separatorChar, '/');
            index.append('/').append(prefix).append('\t').append(packed(files) ? 'P' : 'F').append('\n');
            for (Path file : files) {
                index.append(file.getFileName()).append('\t').append(Files.size(file)).append('\t')
                        .append(Files.getLastModifiedTime(file).toMillis() / 1000).append('\n');
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(index.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    // Big-endian "DPAK", then little-endian: the count, each name's length, name and size, and
    // the files' bytes in the same order.
    private static byte[] pack(Path folder) throws IOException {
        List<Path> files = files(folder);
        if (files.isEmpty() || !packed(files)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(out);
        pack.writeInt(0x4450414B);
        pack.writeInt(Integer.reverseBytes(files.size()));
        for (Path file : files) {
            byte[] name = file.getFileName().toString().getBytes(StandardCharsets.UTF_8);
            pack.writeShort(Short.reverseBytes((short) name.length));
            pack.write(name);
            pack.writeInt(Integer.reverseBytes((int) Files.size(file)));
        }
        for (Path file : files) {
            pack.write(Files.readAllBytes(file));
        }
        return out.toByteArray();
    }
}
