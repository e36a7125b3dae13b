/*
 * Declares the local EJB operations that drive operating days: processing shifts, closing and
 * reopening days by date, regenerating reports and generating lost ones, and finding the day a
 * shift belongs to. It also exposes the minute offsets around midnight that control when shifts
 * are wrapped into the next or previous day, when pre-validation runs and when days close
 * automatically. Day properties are read and written as one OperDayPropertiesVO.
 */
package ru.vallera.operday.process;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;

import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.gui.datastructs.operday.OperDayPropertiesVO;

@Local
public interface OperDayServiceLocal {

	/**
	 * moves opened shifts to the next opened od.
	 */
	public void testMoveShiftsToNextOD();
	
	public void processShift(ODShiftEntity shift, boolean onlyUnprocessedTransactions);
	
	public void closeOD(Date date);
	
	/**
	 * Returns a boolean outcome, unlike closeOD, which returns nothing.
	 */
	public boolean reopenOD(Date date);
	
	public OperDayEntity getODByShift(ODShiftEntity shift);
	
	public OperDayEntity getODShiftShouldBeOpenedWithin(ODShiftEntity shift);
	
	/**
	 * Both report methods return the dates of the days they handled.
	 */
	public List<Date> regenerateReportsForOpenODs();
	
	public List<Date> generateLostReports();
	
	public boolean isClosedOD(Date dt);
	
	public List<OperDayEntity> getOpenedODs();
	
	public OperDayEntity getODByDate(Date dt);
	
	public OperDayEntity getCurrentOD();
	
	public int getMinutesToMidnightToWrapOpenedShiftsToNextOD();

	public int getMinutesToMidnightToWrapOpenedShiftsToNextOD(String sessionId);
	
	/**
	 * Only this setting has a session-checked setter; it returns an Integer.
	 */
	public Integer setMinutesToMidnightToWrapOpenedShiftsToNextOD(String sessionId, int value);

	public int getMinutesFromMidnightToWrapClosedShiftsToPreviousOD();
	
	public int getMinutesFromMidnightToPerformPreValidation();

	public int getMinutesFromMidnightToPerformODAutoClose();

	public Date getOperDayByShift(ODShiftEntity shift);

	public boolean isPossibleToCloseOperDay(Date operDay);

	public OperDayPropertiesVO getOperDayProperties(String message);

	public void setOperDayProperties(String message, OperDayPropertiesVO odProperties);
	
}
