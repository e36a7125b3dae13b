/*
 * Reads, writes and deletes one documents file named by a URL: through the local file system for
 * file: URLs, and through HTTP otherwise. Writing first serializes the objects into one zip entry
 * in memory, then stores the bytes with Files.write or an HTTP PUT. Reading goes through
 * ReportShiftEntityDeserializer.readNewFile.
 */
package ru.vallera.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.amf.ReportShiftEntityDeserializer;

/**
 * A documents file in the documents store, at a file: or http(s): URL. The file is a stream of
 * Java-serialized {@link TransferObject}s, plain or zipped.
 */
public class TransferObjectsManager {

    private static final Logger log = LoggerFactory.getLogger(TransferObjectsManager.class);

    private final URL url;

    /**
     * Package-private: instances come from TransferObjectsManagerFactory.
     */
    TransferObjectsManager(URL url) {
        this.url = url;
    }

    public Iterable<TransferObject> readData() throws IOException {
        return ReportShiftEntityDeserializer.readNewFile(url.toString());
    }

    public void delete() throws IOException {
        if (isFile()) {
            // A file that is already missing is not an error.
            Files.deleteIfExists(path());
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("DELETE");
        int code = connection.getResponseCode();
        // Any 2xx answer, or 404 for a file already gone, counts as deleted; for example, 500
        // throws.
        if (code / 100 != 2 && code != HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("DELETE " + url + " answered " + code);
        }
    }

    /**
     * Writes the objects as a zip of one entry and puts it at the URL.
     *
     * @return true when the file is stored
     */
    public boolean sendData(List<TransferObject> objects) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the zip stream at the end of this block writes the zip's trailing directory,
            // so the byte array is complete only after the block.
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("documents"));
                ObjectOutputStream out = new ObjectOutputStream(zip);
                for (TransferObject object : objects) {
                    out.writeObject(object);
                }
                // Flushing pushes the object stream's buffered bytes into the entry before
                // closeEntry; the object stream is never closed itself.
                out.flush();
                zip.closeEntry();
            }
            if (isFile()) {
                Files.createDirectories(path().getParent());
                // An existing file at the path is overwritten.
                Files.write(path(), bytes.toByteArray());
                return true;
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            // Needed before getOutputStream, which otherwise throws ProtocolException.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/zip");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes.toByteArray());
            }
            // Sends the request and waits for the answer.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                log.error("PUT {} answered {}", url, code);
                return false;
            }
            return true;
        } catch (IOException e) {
            log.error("Can't send documents to " + url, e);
            return false;
        }
    }

    private boolean isFile() {
        return "file".equals(url.getProtocol());
    }

    /**
     * A URL that is no valid URI, or names no file-system path, becomes an IOException.
     */
    private Path path() throws IOException {
        try {
            return Paths.get(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Bad file URL " + url, e);
        }
    }
}
