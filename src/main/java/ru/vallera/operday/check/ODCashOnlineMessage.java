/*
 * Carries a user with a fiscal number, a fiscal sum and a turnover as one Serializable value. It
 * has only plain getters and setters, so each field stays null until it is set.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

public class ODCashOnlineMessage implements Serializable{

	private static final long serialVersionUID = -791134225442883910L;
	
	private ODUserEntity user;
	private String fiscalNum;
	private Long fiscalSum;
	private Long turnover;
	
	public ODUserEntity getUser() {
		return user;
	}
	public void setUser(ODUserEntity user) {
		this.user = user;
	}
	public String getFiscalNum() {
		return fiscalNum;
	}
	public void setFiscalNum(String fiscalNum) {
		this.fiscalNum = fiscalNum;
	}
	public Long getFiscalSum() {
		return fiscalSum;
	}
	public void setFiscalSum(Long fiscalSum) {
		this.fiscalSum = fiscalSum;
	}
	public Long getTurnover() {
		return turnover;
	}
	public void setTurnover(Long turnover) {
		this.turnover = turnover;
	}

}
