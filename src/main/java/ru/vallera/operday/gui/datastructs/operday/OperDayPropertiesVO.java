/*
 * Serializable settings bean for the operating day with four int properties. Each has a private
 * field and a plain getter and setter with no checks, so any int, including a negative one, is
 * accepted, and an unset property reads as 0.
 */
package ru.vallera.operday.gui.datastructs.operday;

import java.io.Serializable;

public class OperDayPropertiesVO implements Serializable {
	private static final long serialVersionUID = 6939650148303085375L;

	/**
	 * Время начала следующего рабочего дня в минутах от полуночи
	 */
	private int nextDayTimeFromMidnightInMinutes;

	public int getNextDayTimeFromMidnightInMinutes() {

		return nextDayTimeFromMidnightInMinutes;
	}

	/**
	 * For example, 360 means the next day starts at 06:00 and 0 means midnight. The setter does
	 * not restrict the value to 0..1439.
	 */
	public void setNextDayTimeFromMidnightInMinutes(int nextDayTimeFromMidnightInMinutes) {

		this.nextDayTimeFromMidnightInMinutes = nextDayTimeFromMidnightInMinutes;
	}

	/**
	 * Количество записей из БД, для отображения в режиме поиска
	 * установленного чека
	 */
	private int checkAmountDisplayedInSearchCheckMode;

	public int getCheckAmountDisplayedInSearchCheckMode() {

		return checkAmountDisplayedInSearchCheckMode;
	}

	public void setCheckAmountDisplayedInSearchCheckMode(int checkAmountDisplayedInSearchCheckMode) {

		this.checkAmountDisplayedInSearchCheckMode = checkAmountDisplayedInSearchCheckMode;
	}

	/**
	 * No unit is stated for this period. The accessors store and return it unchanged.
	 */
	private int periodOnLineConversion;

	public int getPeriodOnLineConversion() {

		return periodOnLineConversion;
	}

	public void setPeriodOnLineConversion(int periodOnLineConversion) {

		this.periodOnLineConversion = periodOnLineConversion;
	}

	/**
	 * Срок хранения данных отчета в РМ Отчеты
	 */
	private int storagePeriodOfOperatingDayReportData;

	public int getStoragePeriodOfOperatingDayReportData() {

		return storagePeriodOfOperatingDayReportData;
	}

	public void setStoragePeriodOfOperatingDayReportData(int storagePeriodOfOperatingDayReportData) {

		this.storagePeriodOfOperatingDayReportData = storagePeriodOfOperatingDayReportData;
	}

}
