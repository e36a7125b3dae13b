/*
 * Messenger event describing one ended cashier session: the login and logout times, cash, shop and
 * cashier passed to the constructor, plus the moment the event object was made. acceptVisitor
 * hands it to visit(LogOutDate).
 */
package ru.vallera.pos.operdaymessanger.message.cash;

import java.util.Date;

import ru.vallera.pos.operdaymessanger.message.Request;
import ru.vallera.pos.operdaymessanger.message.RequestVisitor;
import ru.vallera.pos.operdaymessanger.message.RequestVisitorInterface;

/**
 * A cashier logged out of a cash: the session's log-in and log-out dates and the cashier's tab number.
 */
public class LogOutDate extends Request implements RequestVisitorInterface {

    private static final long serialVersionUID = 1L;

    private Date date;

    private Date logInDate;

    private Date logOutDate;

    private Long cashNum;

    private Long shopNum;

    private String user;

    public LogOutDate(Date logInDate, Date logOutDate, Long cashNum, Long shopNum, String user) {
        // Set to the construction time, not taken from the caller, so it differs from logOutDate
        // whenever the event is built later than the logout.
        this.date = new Date();
        this.logInDate = logInDate;
        this.logOutDate = logOutDate;
        this.cashNum = cashNum;
        this.shopNum = shopNum;
        this.user = user;
    }

    public Date getDate() {
        return date;
    }

    public Date getLogInDate() {
        return logInDate;
    }

    public Date getLogOutDate() {
        return logOutDate;
    }

    public Long getCashNum() {
        return cashNum;
    }

    public Long getShopNum() {
        return shopNum;
    }

    /** The cashier's tab number. */
    public String getUser() {
        return user;
    }

    @Override
    public void acceptVisitor(RequestVisitor visitor) {
        // Overload resolution on this, typed LogOutDate, routes the event to visit(LogOutDate).
        visitor.visit(this);
    }
}
