package ru.vallera.operday.gui.cache;

import javax.ejb.Local;

import ru.vallera.operday.check.ODShiftEntity;

@Local
public interface CashDeskCache {
    /**
     * Get information from CashDeskCache
     * 
     * @param shift
     * @return CacheValue if the shift is OPENED or NULL if the shift is CLOSED
     */
    CacheValue getCashValue(ODShiftEntity shift);

    /**
     * Returns purchases minus returns for the shift, computed on each call rather than read from
     * the cache.
     */
    long getSumPerShift(ODShiftEntity shift);

}
