/*
 * Stand-in of the reports module (operating day reports): logs each call with its day and does
 * nothing else. ReportUtil looks it up at SET/OperDay/Reports/ReportGenerator/local, which
 * resolves under java:/ on this server; the class-level @EJB binds it there.
 */
package ru.vallera.operday.reports;

import java.util.Date;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless(name = ReportUtil.SET_OPERDAY_REPORTS_REPORT_GENERATOR)
@EJB(name = "java:/" + ReportUtil.SET_OPERDAY_REPORTS_REPORT_GENERATOR + "/local",
        beanName = ReportUtil.SET_OPERDAY_REPORTS_REPORT_GENERATOR, beanInterface = IReportGenerator.class)
public class ReportGenerator implements IReportGenerator {

    private static final Logger log = LoggerFactory.getLogger(ReportGenerator.class);

    @Override
    public void generateReports(Date operationalDay) {
        log.info("generateReports {}", String.format("%tF", operationalDay));
    }

    @Override
    public void clearReports(Date operationalDay) {
        log.info("clearReports {}", String.format("%tF", operationalDay));
    }

    @Override
    public void regenerateReports(Date operationalDay) {
        log.info("regenerateReports {}", String.format("%tF", operationalDay));
    }

    @Override
    public void generateLostReports(Date operationalDay) {
        log.info("generateLostReports {}", String.format("%tF", operationalDay));
    }

    @Override
    public void clearStaleReportsForPeriod(Date beginDate, Date endDate) {
        log.info("clearStaleReportsForPeriod {} - {}", String.format("%tF", beginDate), String.format("%tF", endDate));
    }
}
