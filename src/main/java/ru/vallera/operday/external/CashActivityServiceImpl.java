/*
 * Reports which cash desks have been active recently, reading the stored cash status records and
 * copying each one into a CashActivityVO. Both methods work the same way: they take a cutoff of
 * the current time minus the given TTL in milliseconds, fetch records whose last activity is at or
 * after that cutoff, newest first, and convert them. One method keeps only a single shop's
 * records; the other covers every shop. Neither method changes any stored data.
 */
package ru.vallera.operday.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import ru.vallera.operday.entity.CashStatusEntity;

@Stateless(name = "SET/Operday/External/CashActivityService")
@Local(CashActivityService.class)
public class CashActivityServiceImpl implements CashActivityService {

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @Override
    public List<CashActivityVO> getActiveCashList(int shopNumber, long activityTTL) {
        // Results come back ordered by last activity descending, so the most recently active desk
        // is first in the returned list.
        Query query = em
                .createQuery("select a from CashStatusEntity as a where a.lastActivity >= :date and a.shopNum = :shop order by a.lastActivity desc");
        // The cutoff is a moving window: with activityTTL 300000 a call at 12:10:00 matches
        // records active at 12:05:00 or later. A TTL of zero matches only records stamped now or
        // in the future.
        query.setParameter("date", new Date(System.currentTimeMillis() - activityTTL));
        // The shop number is bound as a long value, not an int.
        query.setParameter("shop", (long) shopNumber);
        List<CashStatusEntity> list = query.getResultList();
        // An empty result gives the shared immutable empty list, so callers must not try to add to
        // it.
        if (list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<CashActivityVO> result = new ArrayList<CashActivityVO>(list.size());
            for (CashStatusEntity cashStatus : list) {
                CashActivityVO cashActivity = new CashActivityVO();
                // Cash and shop numbers are narrowed to int when copied into the value object.
                cashActivity.setCashNumber((int) cashStatus.getCashNum());
                cashActivity.setLastActivity(cashStatus.getLastActivity());
                cashActivity.setShopNumber((int) cashStatus.getShopNum());
                result.add(cashActivity);
            }

            return result;
        }
    }

    @Override
    public List<CashActivityVO> getActiveCashList(long activityTTL) {
        // This is the same query as the shop-specific overload but with no shop filter.
        Query query = em.createQuery("select a from CashStatusEntity as a where a.lastActivity >= :date order by a.lastActivity desc");
        query.setParameter("date", new Date(System.currentTimeMillis() - activityTTL));
        List<CashStatusEntity> list = query.getResultList();
        if (list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<CashActivityVO> result = new ArrayList<CashActivityVO>(list.size());
            for (CashStatusEntity cashStatus : list) {
                CashActivityVO cashActivity = new CashActivityVO();
                cashActivity.setCashNumber((int) cashStatus.getCashNum());
                cashActivity.setLastActivity(cashStatus.getLastActivity());
                cashActivity.setShopNumber((int) cashStatus.getShopNum());
                result.add(cashActivity);
            }

            return result;
        }
    }

}
