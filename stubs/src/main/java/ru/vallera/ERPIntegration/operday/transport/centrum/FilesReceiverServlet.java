/*
 * Stand-in of the central server's file server: stores each file uploaded by HTTP PUT to
 * <context>/erpi/<path> as <server data dir>/centrum/erpi/<path>.
 */
package ru.vallera.ERPIntegration.operday.transport.centrum;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.register.StubData;

public class FilesReceiverServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(FilesReceiverServlet.class);

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Path root = StubData.dataDir(RetailMessageListenerBean.CENTRUM).toPath().toAbsolutePath().normalize();
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || file.getParent().equals(root)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "bad file path " + path);
            return;
        }
        Files.createDirectories(file.getParent());
        try (InputStream in = req.getInputStream()) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        log.info("Received {} ({} bytes)", path, Files.size(file));
        resp.setStatus(HttpServletResponse.SC_CREATED);
    }
}
