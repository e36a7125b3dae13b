package ru.vallera.transport;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes the manager of a documents file from its URL.
 */
public class TransferObjectsManagerFactory {

    /**
     * @return the manager of a file: or http(s): URL, or null when the URL is bad or of another kind
     */
    public static TransferObjectsManager createTransferObjectsManager(String url) {
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol();
            // Only file, http and https give a manager. For example, ftp: parses but gives null.
            if ("file".equals(protocol) || "http".equals(protocol) || "https".equals(protocol)) {
                return new TransferObjectsManager(parsed);
            }
        } catch (MalformedURLException e) {
            // a bad URL gives no manager
        }
        return null;
    }

    /**
     * Unlike createTransferObjectsManager, this does not check the protocol.
     */
    public static TransferObjectsManager createHttpTransferObjectsManager(URL url) {
        return new TransferObjectsManager(url);
    }
}
