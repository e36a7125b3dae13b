package ru.vallera.operday.gui.datastructs;

import java.io.Serializable;

/**
 * Здесь - переопределение структуры маркетинговых запросов. <br>
 * Для mfc/Mac
 *
 */
public class AdvertisingAction implements Serializable {

  /**
   * Режим применения акции
   */
  public enum ApplyMode {
    /**
     * автоматически и обязательно<br>
     * <b>Требует ввода МК</b>
     */
    AUTOMATIC,
    /**
     * по желанию кассира<br>
     * <b>Требует ввода МК</b>
     */
    MANUAL,
    /**
     * автоматически и обязательно<br>
     * <b>Не требует ввода МК</b>
     */
    UNCONDITIONAL;
  }

  /**
   * Название акции
   */
  public String name;

  /**
   * Режим применения (ручной/автоматический)
   */
  public ApplyMode mode;
}
