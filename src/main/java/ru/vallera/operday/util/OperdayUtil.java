/*
 * Helpers for operational-day entities: finding the Z report among a shift's documents,
 * classifying payments and positions by their exact runtime class name, and comparing or bounding
 * dates by calendar day. The day helpers share onlyDay, which zeroes the time fields of a Calendar
 * in the default time zone, and getEndDate builds on getStartDate.
 */
package ru.vallera.operday.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODShiftEntity;

public class OperdayUtil {
	private static Logger log = Logger.getLogger(OperdayUtil.class);
	@Deprecated
	public static ODReportShiftEntity getZReport(ODShiftEntity shift) {
		// Returns the first report document whose Z flag is set, or null if none matches; any
		// exception, such as one from a null shift, is logged and also yields null.
		try {
			for (ODDocumentEntity doc : shift.getDocuments()) {
				if(doc instanceof ODReportShiftEntity) {
					ODReportShiftEntity report = (ODReportShiftEntity)doc;
					if(isZReport(report)) {
						return report;
					}
					
				}	
			}
			
			return null;
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}
	
	public static boolean isZReport(ODReportShiftEntity report) {
		return report.getReportZ();
	}
	
	public static boolean isZReport(ODDocumentEntity doc) {
			// Other document types are never Z reports, and a null document fails instanceof, so
			// it gives false.
			if(doc instanceof ODReportShiftEntity) {
				ODReportShiftEntity report = (ODReportShiftEntity)doc;
				return report.getReportZ();
			} else {
				return false;
			}
	}
	
	public static boolean isDateDayEqual(Date d1, Date d2) {
		// Two nulls count as the same day, while exactly one null does not.
		if(d1 == null && d2 == null) {
			return true;
		}
		
		if(d1 == null || d2 == null) {
			return false;
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		c1 = onlyDay(c1);
		c2 = onlyDay(c2);
		// Both instants are cut to local midnight, so 08:00 and 23:59 on one date compare equal,
		// but 23:59 and 00:01 on the next date do not.
		return c1.getTimeInMillis() == c2.getTimeInMillis();		
	}
	
	public static Calendar onlyDay(Calendar c1) {
		// Mutates and returns the same Calendar, so callers pass a fresh instance to leave their
		// own Date untouched.
		c1.set(Calendar.MILLISECOND, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.HOUR_OF_DAY, 0);
		return c1;
	}
	
	public static Date getStartDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c = onlyDay(c);
		return c.getTime();
	}
	
	public static Date getEndDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(getStartDate(date));
		// Adds 24 hours to the start of the day, giving the start of the next day as the end
		// bound.
		c.add(Calendar.HOUR, 24);
		return c.getTime();
	}

	public static boolean isCashPayment(ODPaymentEntity payment) {
		// Matches the exact class name, so a subclass of the cash payment class does not count,
		// and a null payment throws.
		return payment.getClass().getName().equals("ru.vallera.operday.check.ODCashPaymentEntity");
	}
	
	public static boolean isChildrenCardPayment(ODPaymentEntity payment) {
		return payment.getClass().getName().equals("ru.vallera.operday.check.ODChildrenCardPaymentEntity");
	}
	
	public static boolean isBankCardPayment(ODPaymentEntity payment) {
		return payment.getClass().getName().equals("ru.vallera.operday.check.ODBankCardPaymentEntity");
	}
	
	public static boolean isGiftCardPayment(ODPaymentEntity payment) {
		return payment.getClass().getName().equals("ru.vallera.operday.check.ODGiftCardPaymentEntity");
	}
	
	public static boolean isBonusCardPayment(ODPaymentEntity payment) {
		return payment.getClass().getName().equals("ru.vallera.operday.check.ODBonusCardPaymentEntity");
	}
    
    public static boolean isGiftCardPosition(ODPositionEntity position){
        return position.getClass().getName().equals("ru.vallera.operday.check.ODPositionGiftCardEntity");
    }
    

}
