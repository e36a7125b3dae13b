/*
 * Looks up the report generator in JNDI under the SET/OperDay/Reports/ReportGenerator name with a
 * "/local" suffix and returns it. If the lookup finds nothing or fails, it logs and returns null.
 */
package ru.vallera.operday.reports;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportUtil {
    private static final Logger log = LoggerFactory.getLogger(ReportUtil.class);

    public static final String SET_OPERDAY_REPORTS_REPORT_GENERATOR = "SET/OperDay/Reports/ReportGenerator";

    public static IReportGenerator getReportGenerator() {
        InitialContext ic;
        try {
            ic = new InitialContext();
            IReportGenerator generator = (IReportGenerator) ic.lookup(SET_OPERDAY_REPORTS_REPORT_GENERATOR + "/local");
            if (generator != null) {
                return generator;
            } else {
                log.warn("Report generator is not found!");
            }
        } catch (NamingException e) {
            log.error("Could not found ReportGenerator", e);
        }
        // Callers must handle null: it is reached both when the lookup yields null and after a
        // NamingException.
        return null;
    }
}
