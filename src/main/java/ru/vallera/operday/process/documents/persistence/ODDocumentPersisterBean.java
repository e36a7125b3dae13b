/*
 * Replaces the user, session and shift carried by an incoming document with matching rows already
 * in the database, found through named queries on their natural keys. persistDocument delegates to
 * the linking method, which first requires every key field to be non-null. It then looks up the
 * user by tab number and shop, the session by that user, cash number and login date, and the shift
 * by fiscal number, shift number and open time. A shift not found is attached to the operational
 * day it should open within; if no such day exists, null is returned. No persist call is made
 * here; changes to managed entities, such as copied names, reach the database when the transaction
 * commits.
 */
package ru.vallera.operday.process.documents.persistence;

import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODUserEntity;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.process.OperDayServiceLocal;

@Stateless
public class ODDocumentPersisterBean implements ODDocumentPersister {

    private static Logger log = LoggerFactory.getLogger(ODDocumentPersisterBean.class);

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @EJB
    private OperDayServiceLocal odService;

    /**
     * Returns the same doc instance with linked references, or null; the warning covers every null
     * outcome, including a missing OD.
     */
    @Override
    public ODDocumentEntity persistDocument(ODDocumentEntity doc) {
        ODDocumentEntity result = null;
        log.debug("entering persistDocument(ODDocumentEntity). The arguments are: doc [{}] of type: [{}]", new Object[]{(doc == null ? "(NULL)" : doc.toString()),
            (doc == null ? "(NULL)" : doc.getClass().getSimpleName())});

        result = linkToManagedSessionAndShiftAndReturn(doc);
        if (result == null) {
            log.warn("The argument is INVALID (either NULL, or its session is NULL, or its shift is NULL, ...) -> so, NULL will be returned!");
        }

        log.debug("leaving persistDocument(ODDocumentEntity). The result is: doc [{}]", (result == null ? "(NULL)" : result.toString()));

        return result;
    }

    private ODDocumentEntity linkToManagedSessionAndShiftAndReturn(ODDocumentEntity doc) {
        ODDocumentEntity result = null;
        // If any key field is null, nothing is looked up and null is returned, which also spares
        // the later getter chains from null checks.
        if (doc != null && doc.getSession() != null && doc.getSession().getUser() != null && doc.getSession().getUser().getTabNum() != null && doc.getSession().getCashNum() != null
                && doc.getSession().getDateBegin() != null && doc.getShift() != null && doc.getShift().getNumShift() != null && doc.getShift().getFiscalNum() != null
                && doc.getShift().getShiftOpen() != null) {
            ODUserEntity managedUser = findUser(doc.getSession().getUser());
            ODSessionEntity managedSession = getSessionByUserAndCashAndLoginDate(managedUser, doc);
            ODShiftEntity managedShift = getShiftByFiscalNumAndNumberAndBeginDate(doc.getShift().getFiscalNum(), doc.getShift().getNumShift(), doc.getShift().getShiftOpen());
            ODUserEntity nonManagedUser = doc.getSession().getUser();
            // A stored session replaces the document's session entirely; failing that, a stored
            // user replaces only the user inside the document's own session; failing both, the
            // incoming user stays as it is.
            if (managedSession != null) {
                doc.setSession(managedSession);
                fillFIO(managedSession.getUser(), nonManagedUser);
            } else {
                if (managedUser != null) {
                    fillFIO(managedUser, nonManagedUser);
                    doc.getSession().setUser(managedUser);
                } else {
                    log.info("this user [{}] was not found in the DB, so it will be persisted there later on", doc.getSession().getUser().toString());
                }
            }

            // The session changes above happen before the shift is checked, so a null result can
            // still leave the document with a replaced session or user.
            if (managedShift != null) {
                doc.setShift(managedShift);
                result = doc;
            } else {
                // With no stored shift, the incoming shift is kept and attached to the OD it
                // should open within.
                OperDayEntity od = odService.getODShiftShouldBeOpenedWithin(doc.getShift());
                if (od != null) {
                    log.debug(String.format("Attaching the shift to this OD [day : %tD]...", od.getDate()));
                    doc.getShift().setOperDay(od);
                    result = doc;
                } else {
                    log.error("Not expected: failed to find out the OD the shift of this doc should be attached to! NULL will be returned!");
                }
            }
        }
        return result;
    }

    /**
     * Copies first, middle and last name from the incoming user onto the stored one only when the
     * incoming lastnameAndInitials is non-blank; for example, two spaces trim to length 0 and the
     * stored names are kept.
     */
    private void fillFIO(ODUserEntity managedUser, ODUserEntity nonManagedUser) {
        if ((nonManagedUser.getLastnameAndInitials() != null) && (nonManagedUser.getLastnameAndInitials().trim().length() != 0)) {
            managedUser.setFirstName(nonManagedUser.getFirstName());
            managedUser.setMiddleName(nonManagedUser.getMiddleName());
            managedUser.setLastName(nonManagedUser.getLastName());
        }
    }

    /**
     * Returns null without querying when any key is null; with several matches it logs the count
     * and returns the first row of the result list.
     */
    private ODShiftEntity getShiftByFiscalNumAndNumberAndBeginDate(String fiscalNum, Long shiftNumber, Date shiftBegin) {
        ODShiftEntity result = null;
        if (fiscalNum != null && shiftNumber != null && shiftBegin != null) {
            Query q = em.createNamedQuery("get-shift-by-fiscal-num-and-number-and-begin-date");
            q.setParameter("fiscalNum", fiscalNum);
            q.setParameter("numShift", shiftNumber);
            q.setParameter("shiftOpen", shiftBegin);
            List<ODShiftEntity> shifts = q.getResultList();
            if (shifts != null && shifts.size() > 0) {
                if (shifts.size() > 1) {
                    log.error(String.format("Several [%s] shifts having the same UNIQUE property sets [fiscalNum: %s, shiftNumber: %s, dateBegin: %s] were found in the DB! "
                            + "The arbitrary one will be returned right now.... but the DB is inconsistent!", shifts.size(), fiscalNum, shiftNumber, String.format("%tD %<tT", shiftBegin)));
                }
                result = shifts.get(0);
            }
        }
        return result;
    }

    /**
     * user is non-null here because the caller's guard checked it; the lookup key is tab number
     * plus shop, and duplicates resolve to the first row.
     */
    private ODUserEntity findUser(ODUserEntity user) {
        ODUserEntity result = null;
        Query q = em.createNamedQuery("get-user-by-tabnum");
        q.setParameter("tabNum", user.getTabNum());
        q.setParameter("shop", user.getShop());
        List<ODUserEntity> users = q.getResultList();
        if (users != null && users.size() > 0) {
            if (users.size() > 1) {
                log.error(String.format("Several [%s] users having the same ID [tabnum: %s, shop: %s] were found in the DB! The arbitrary one will be returned right now.... but the DB is inconsistent!", users.size(), user.getTabNum(), user.getShop()));
            }
            result = users.get(0);
        }
        return result;
    }

    /**
     * A null user, meaning no stored user was found, returns null without a query, so a session is
     * matched only for a user already in the database.
     */
    private ODSessionEntity getSessionByUserAndCashAndLoginDate(ODUserEntity user, ODDocumentEntity doc) {
        Long cashNum = doc.getSession().getCashNum();
        Date loginDate = doc.getSession().getDateBegin();
        ODSessionEntity result = null;
        if (user != null && loginDate != null && cashNum != null) {
            Query q = em.createNamedQuery("get-session-by-user-and-cash-and-login-date");
            q.setParameter("user", user);
            q.setParameter("cashNum", cashNum);
            q.setParameter("loginDate", loginDate);
            List<ODSessionEntity> sessions = q.getResultList();
            if (sessions != null && sessions.size() > 0) {
                if (sessions.size() > 1) {
                    log.error(String.format("Several [%s] sessions having the same \"coordinates\" [user.tabNum: %s, cashNum: %s, loginDate: %s] were found in the DB! "
                            + "The arbitrary one will be returned right now.... but the DB is inconsistent!", sessions.size(), user.getTabNum(), cashNum, String.format("%tD %<tT", loginDate)));
                }
                result = sessions.get(0);
            }
        }
        return result;
    }

}
