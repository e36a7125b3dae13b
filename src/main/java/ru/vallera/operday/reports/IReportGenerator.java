package ru.vallera.operday.reports;

import java.util.Date;

/**
 * Интерфейс для создания отчетов за операционный день
 */
public interface IReportGenerator {

    /**
     * Генерация отчетов
     */
    void generateReports(Date operationalDay);

    /**
     * Очистка отчетов
     */
    void clearReports(Date operationalDay);

    /**
     * Перегенерация отчетов
     */
    void regenerateReports(Date operationalDay);

    /**
     * Генерация недостающих отчетов в операционном дне
     */
    void generateLostReports(Date operationalDay);

    /**
     * Takes a range rather than a single operational day, unlike the other methods of this
     * interface.
     */
    void clearStaleReportsForPeriod(Date beginDate, Date endDate);
}
