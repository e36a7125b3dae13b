package ru.vallera.operday.gui.datastructs;

import java.io.Serializable;
import java.util.Date;

/** Временной период от и до.<br>
 * Для mfc/mac
 * 
 *
 */
public class TimePeriod implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Дата/время начала <br> */
  public Date startDate; 
  /** Дата/время конца */
  public Date endDate;

  @Override
  public String toString() {
    // Each date is formatted as MM/dd/yy HH:mm:ss. A missing date prints as "(NULL)", for example
    // "(NULL;01/02/20 10:00:00)".
    String result = "(" + (startDate == null ? "(NULL)" : String.format("%tD %<tT", startDate));
    result += ";" + (endDate == null ? "(NULL)" : String.format("%tD %<tT", endDate))+")";
    return result;
  }

}
