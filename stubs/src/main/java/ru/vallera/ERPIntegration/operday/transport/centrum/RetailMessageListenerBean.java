/*
 * Stand-in of the central server's ERP integration: registers a file only if the file server
 * stand-in (FilesReceiverServlet) holds it, by appending the line
 * "<number>;<time>;<shop>;<docs count>;<file name>" to <server data dir>/centrum/registrations.txt;
 * the number is the line's number in that file.
 */
package ru.vallera.ERPIntegration.operday.transport.centrum;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Date;

import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.register.StubData;

@Singleton(name = "SET/RetailMessageListener")
public class RetailMessageListenerBean implements RetailMessageListener {

    private static final Logger log = LoggerFactory.getLogger(RetailMessageListenerBean.class);

    /** Folder of the central server stand-in under the server data dir. */
    public static final String CENTRUM = "centrum";

    @Override
    public Long registerOperdayDocuments(String fileName, int shop, int docsCount) {
        File file = StubData.dataDir(CENTRUM + File.separator + fileName);
        if (!file.isFile()) {
            log.warn("Registration of {} (shop {}, {} documents) refused: the file server has no such file", fileName,
                    shop, docsCount);
            return null;
        }
        Path registrations = StubData.dataDir(CENTRUM + File.separator + "registrations.txt").toPath();
        try {
            long number = Files.exists(registrations) ? Files.readAllLines(registrations, StandardCharsets.UTF_8).size() + 1 : 1;
            String line = String.format("%d;%tF %<tT.%<tL;%d;%d;%s", number, new Date(), shop, docsCount, fileName);
            Files.write(registrations, Collections.singletonList(line), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            log.info("Registered {}", line);
            return number;
        } catch (IOException e) {
            log.error("Can't register " + fileName + " in " + registrations, e);
            return null;
        }
    }
}
