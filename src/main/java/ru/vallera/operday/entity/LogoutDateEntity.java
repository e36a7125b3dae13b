/*
 * Entity in od_messanger_logout_date recording a user's login and logout times at a cash register
 * of a shop. An instance is filled either from a LogOutDate message through the copying
 * constructor, or field by field through the setters. The id comes from ODPKGenerated.
 */
package ru.vallera.operday.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.operday.check.ODPKGenerated;
import ru.vallera.pos.operdaymessanger.message.cash.LogOutDate;

@Entity
@Table(name = "od_messanger_logout_date")
public class LogoutDateEntity extends ODPKGenerated {

    private static final long serialVersionUID = 1L;

    @Column(name = "logOutDate")
    private Date logOutDate;
    
    @Column(name = "logInDate")
    private Date logInDate;

    @Column(name = "cashNum")
    private Long cashNum;
    
    @Column(name = "shopNum")
    private Long shopNum;
    
    /**
     * The Java field is named user but maps to the column user_tab_number.
     */
    @Column(name = "user_tab_number")
    private String user;
    
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getLogInDate() {
        return logInDate;
    }

    public void setLogInDate(Date logInDate) {
        this.logInDate = logInDate;
    }

    public Long getCashNum() {
        return cashNum;
    }

    public void setCashNum(Long cashNum) {
        this.cashNum = cashNum;
    }

    public Long getShopNum() {
        return shopNum;
    }

    public void setShopNum(Long shopNum) {
        this.shopNum = shopNum;
    }

    /**
     * Needed by JPA to build instances on load; every field stays null.
     */
    public LogoutDateEntity() {}

    /**
     * Copies the five values from the message; a null message throws a NullPointerException.
     */
    public LogoutDateEntity(LogOutDate logout) {
        this.logOutDate = logout.getLogOutDate();
        this.logInDate = logout.getLogInDate();
        this.cashNum = logout.getCashNum();
        this.shopNum = logout.getShopNum();
        this.user = logout.getUser();
    }

    public Date getLogOutDate() {
        return logOutDate;
    }

    public void setLogOutDate(Date logOutDate) {
        this.logOutDate = logOutDate;
    }

    @Override
    public String toString() {
        // "null" while logOutDate is not set, for example after the no-argument constructor.
        return String.valueOf(logOutDate);
    }
}
