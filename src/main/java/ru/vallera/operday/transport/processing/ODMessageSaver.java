/*
 * Stores cash-register events that arrive through the request visitor interface and links them to
 * stored sessions, users and shifts. Each visit method copies the message into a new entity and
 * persists it through the one injected entity manager. A log-out event also looks up or builds the
 * matching user and session, sets the session's log-out date and merges it, then closes older open
 * sessions of the same user on the same cash. A repair event marks the one shift matching its
 * cash, shift number and shop as in repair.
 */
package ru.vallera.operday.transport.processing;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODUserEntity;
import ru.vallera.operday.entity.BarcodeNotFoundEntity;
import ru.vallera.operday.entity.LogoutDateEntity;
import ru.vallera.operday.entity.ToRepairEntity;
import ru.vallera.operday.process.OperDayServiceLocal;
import ru.vallera.pos.operdaymessanger.message.cash.BarcodeNotFound;
import ru.vallera.pos.operdaymessanger.message.cash.LogOutDate;
import ru.vallera.pos.operdaymessanger.message.cash.ToRepair;

@Stateless
public class ODMessageSaver implements ODMessageSaverLocal {

    private static final Logger log = LoggerFactory.getLogger(ODMessageSaver.class);
	
	/**
	 * The only access to the database: every persist, merge and query in this bean goes through
	 * this persistence context.
	 */
	@PersistenceContext(unitName = "SETv6-Operday")
    protected EntityManager em;
    
    @EJB
    protected OperDayServiceLocal odService;
    
	@Override
	public void visit(BarcodeNotFound barcodeNotFound) {
		log.info("Barcode not found: " + barcodeNotFound.getBarcode());
		
		BarcodeNotFoundEntity entity = new BarcodeNotFoundEntity(barcodeNotFound);
		
		em.persist(entity);
	}

	@Override
	public void visit(LogOutDate logOutDate) {
		// Null-safe trace of the arguments: a null message prints "(NULL)", a null date prints
		// "(null)", and dates use the %tD month/day/year form without the time.
		log.debug(String.format("entering visit(LogOutDate). The arguments are: logOutDate [date: %s, log-in date: %s, log-out date: %s, user.tabnum: %s]",(logOutDate==null ? "(NULL)" : (logOutDate.getDate()==null ? "(null)" : String.format("%tD", logOutDate.getDate()))),(logOutDate==null ? "(NULL)" : (logOutDate.getLogInDate()==null ? "(null)" : String.format("%tD", logOutDate.getLogInDate()))),(logOutDate==null ? "(NULL)" : (logOutDate.getLogOutDate()==null ? "(null)" : String.format("%tD", logOutDate.getLogOutDate()))),(logOutDate==null ? "(NULL)" : logOutDate.getUser())));

		// The log-out date itself is not required: a message with log-in date, cash, shop and user
		// but no log-out date still creates or updates a session, with a null end date.
		if (logOutDate!=null && logOutDate.getLogInDate()!=null && logOutDate.getCashNum()!=null && logOutDate.getShopNum()!=null && logOutDate.getUser()!= null) {
			LogoutDateEntity entity = new LogoutDateEntity(logOutDate);
	
			em.persist(entity);
			
			// A transient session built from the event serves as the lookup key below, and it
			// becomes the stored row when no matching session exists yet.
			ODSessionEntity session = new ODSessionEntity();
			session.setCashNum(entity.getCashNum());
			session.setDateBegin(entity.getLogInDate());
			session.setDateEnd(entity.getLogOutDate());
	
			if (entity.getUser()!=null) {
				// The user is keyed by tab number and shop; findDbCounterpart swaps in the stored
				// user when one exists, so the session refers to that row rather than to a new
				// one.
				ODUserEntity user = new ODUserEntity();
				user.setTabNum(entity.getUser());
				user.setShop(entity.getShopNum());
				user = findDbCounterpart(user);
				session.setUser(user);
				log.debug(String.format("the user is: user [tabnum: %s, last name: %s]",user.getTabNum(),user.getLastName()));
			}
			// The stored session of this user, cash and log-in, if any, gets the log-out date.
			session = findDbCounterpart(session);
			// Needed again because a stored session found by findDbCounterpart keeps its old end
			// date; the end date set earlier only applied to the transient object.
			session.setDateEnd(entity.getLogOutDate());
			// The managed instance returned by merge is the one passed on, so the clean-up below
			// queries with the stored user and begin date.
			session = em.merge(session);

			// A new log-out is taken as proof that older sessions of the same user on this cash
			// have ended.
			closeAbandonedSessions(session);
		} else {
			// The event is logged and dropped: nothing is persisted for it.
			log.error("An illegal logOutDate event [shop-num: {}, cash-num: {}, log-in-date: {}, log-out-date: {}, user-id: {}] was received! either NULL, or its mandatory field [logInDate/cashNum/shopNum/user] is NULL! The event will be just ignored!",
							(logOutDate==null ? "(NULL)" : logOutDate.getShopNum()), (logOutDate==null ? "(NULL)" : logOutDate.getCashNum()), (logOutDate==null ? "(NULL)" : (logOutDate.getLogInDate()==null ? "(null)" : String.format("%tD %<tT", logOutDate.getLogInDate()))), (logOutDate==null ? "(NULL)" : (logOutDate.getLogOutDate()==null ? "(null)" : String.format("%tD %<tT", logOutDate.getLogOutDate()))), (logOutDate==null ? "(NULL)" : logOutDate.getUser()));
		}
		log.debug("leaving visit(LogOutDate)");
	}

	/** Looping through all open sessions of the given Cash considered to be closed (as a hint that a new session has been started on the same cash) for marking them as closed 
	 */
	private void closeAbandonedSessions(ODSessionEntity session) {
		// Without cash, begin date or user nothing is closed. The query takes open sessions that
		// began strictly earlier: for a session beginning at 10:00, an open one from 08:00 is
		// closed, one that began at 10:00 is not.
		if (session!=null && session.getCashNum()!=null && session.getDateBegin()!=null && session.getUser() != null) {
			
			Query q = em.createQuery("SELECT s FROM ODSessionEntity s WHERE s.dateEnd is null and s.cashNum = :cashnum and s.dateBegin < :date and s.user = :user");
			q.setParameter("cashnum", session.getCashNum());
			q.setParameter("user", session.getUser());
			q.setParameter("date", session.getDateBegin());

			@SuppressWarnings("unchecked")
			List<ODSessionEntity> res = q.getResultList();

			for (ODSessionEntity element : res) {
				log.warn(String.format("NOT EXPECTED: merging session [cash-num: %s, begin-date: %s] 'cause it is considered to be closed already, but its end_date is NULL still!!!",element.getCashNum(),(element.getDateBegin()==null ? "(NULL)" : String.format("%tD %<tT", element.getDateBegin()))));
				
				// The end date is the new session's begin, the moment the cash was taken over, not
				// the old session's own log-out.
				element.setDateEnd(session.getDateBegin());
				em.merge(element);
			}
		}
	}


	/** Looking in the DB for the persistent representation of the given User object (if exists)
	 * @param user the User object to be searched in the DB
	 * @return the persistent representation of the given User, if exists in the DB, or the given user as it is, otherwise  
	 */
	private ODUserEntity findDbCounterpart(ODUserEntity user) {
		// Falls back to the argument unchanged when the tab number is null or no stored user
		// matches.
		ODUserEntity result = user;
		if (user!=null && user.getTabNum()!=null) {
			Query query = em.createNamedQuery("get-user-by-tabnum");
			query.setParameter("tabNum", user.getTabNum());
			query.setParameter("shop", Long.valueOf(user.getShop()));
			
			@SuppressWarnings("unchecked")
			List<ODUserEntity> users = query.getResultList();
			// With several rows the first in query order is used and only an error is logged, so
			// processing continues.
			if (users!=null && users.size()!=0) {
				if (users.size()>1) {
					log.error("The DB is inconsistent! Several [{}] users having the same UNIQUE field  [tab-num: {}] were detected in the DB! The first (arbitrary!) one will be returned now as the result, though...",users.size(),user.getTabNum());
				}
				result = users.get(0);
			}
		}
		return result;
	}

	/** Looking in the DB for the persistent representation of the given Session object (if exists)
	 * @param session the Session object to be searched in the DB
	 * @return the persistent representation of the given Session, if exists in the DB, or the given Session as it is, otherwise  
	 */
	private ODSessionEntity findDbCounterpart(ODSessionEntity session) {
		ODSessionEntity result = session;
		// All four key fields must be present; otherwise the given session is returned unchanged
		// and later merged as is.
		if (session!=null && session.getUser()!=null && session.getCashNum()!=null && session.getDateBegin()!=null) {
			Query query = em.createNamedQuery("get-session-by-user-and-cash-and-login-date");
			query.setParameter("user", session.getUser());
			query.setParameter("cashNum", session.getCashNum());
			query.setParameter("loginDate", session.getDateBegin());
			
			@SuppressWarnings("unchecked")
			List<ODSessionEntity> sessions = query.getResultList();
			if (sessions!=null && sessions.size()!=0) {
				if (sessions.size()>1) {
					log.error("The DB is inconsistent! Several [{}] sessions having the same UNIQUE field-set  [user: {}, cash-num: {}, login-date: {}] were detected in the DB! The first (arbitrary!) one will be returned now as the result, though...",sessions.size(),session.getUser(),session.getCashNum(),String.format("%tD %<tT", session.getDateBegin()));
				}
				result = sessions.get(0);
			}
		}
		return result;
	}

	@Override
	public void visit(ToRepair toRepair) {
		log.info("Torepair received");

		ToRepairEntity entity = new ToRepairEntity(toRepair);
	
		em.persist(entity);
		
		// Null both when no shift matches and when several do, so an ambiguous shift is not
		// flagged.
		ODShiftEntity shift = findShiftByNumber(entity);
		if (shift != null) {
			log.info("Shift in repair: " + shift);
			shift.setRepair(true);
			em.merge(shift);
		} else {
			log.info("Shift for repair not found!");
		}
	}

	/**
	 * Exact match on cash number, shift number and shop index; only a single hit is returned, zero
	 * or several give null.
	 */
	private ODShiftEntity findShiftByNumber(ToRepairEntity toRepair) {
		Query q = em.createQuery("select s from ODShiftEntity s where s.cashNum = :cash and s.numShift = :shift and s.shopIndex = :shop");
		q.setParameter("cash", toRepair.getCashNum());
		q.setParameter("shift", toRepair.getShiftNum());
		q.setParameter("shop", toRepair.getShopNum());
		@SuppressWarnings("unchecked")
		List<ODShiftEntity> shiftList= q.getResultList();
		if (shiftList != null && shiftList.size() == 1) {
			return shiftList.get(0);
		}
		return null;
	}
}
