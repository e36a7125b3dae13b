/*
 * Entity in od_km3: a document header keyed by a generated id. It carries document, shop, cash and
 * shift numbers, a date, a tab number, printing details, and fiscal and eklz numbers. It owns a
 * list of Km3RowEntity rows, which load together with it and follow it through every cascaded
 * persistence operation. The class itself does no computation.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "od_km3")
public class Km3Entity implements Serializable {

	private static final long serialVersionUID = -3107187678980197478L;

	/**
	 * Default generation strategy; the id stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue
	@Column(name = "id")
	private Long id;

	@Column(name = "doc_number")
	private Long docNumber;

	@Column(name = "shop_index")
	private Long shopIndex;

	@Column(name = "cash_num")
	private Long cashNum;

	@Column(name = "num_shift")
	private Long numShift;

	@Column(name = "date")
	private Date date;

	@Column(name = "tab_num")
	private String tabNum;

	/**
	 * Boxed, so it can be null as well as true or false.
	 */
	@Column(name = "is_printed")
	private Boolean isPrinted;

	@Column(name = "printed_user_id")
	private Long printedUserId;

	@Column(name = "fiscal_num")
	private String fiscalNum;

	@Column(name = "eklz_num")
	private String eklzNum;

	/**
	 * The owning side is Km3RowEntity.document, so adding a row here does not set its join column;
	 * the row's setDocument must also be called. CascadeType.ALL applies persist, merge and remove
	 * on the header to every listed row as well.
	 */
	@OneToMany(mappedBy = "document", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
	private List<Km3RowEntity> positions = new ArrayList<Km3RowEntity>();

	/**
	 * Returns the live list, and there is no setter; callers add and remove rows on it directly.
	 */
	public List<Km3RowEntity> getPositions() {
		return positions;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getDocNumber() {
		return docNumber;
	}

	public void setDocNumber(Long docNumber) {
		this.docNumber = docNumber;
	}

	public Long getShopIndex() {
		return shopIndex;
	}

	public void setShopIndex(Long shopIndex) {
		this.shopIndex = shopIndex;
	}

	public Long getCashNum() {
		return cashNum;
	}

	public void setCashNum(Long cashNum) {
		this.cashNum = cashNum;
	}

	public Long getNumShift() {
		return numShift;
	}

	public void setNumShift(Long numShift) {
		this.numShift = numShift;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getTabNum() {
		return tabNum;
	}

	public void setTabNum(String tabNum) {
		this.tabNum = tabNum;
	}

	public Boolean getIsPrinted() {
		return isPrinted;
	}

	public void setIsPrinted(Boolean isPrinted) {
		this.isPrinted = isPrinted;
	}

	public Long getPrintedUserId() {
		return printedUserId;
	}

	public void setPrintedUserId(Long printedUserId) {
		this.printedUserId = printedUserId;
	}

	public String getFiscalNum() {
		return fiscalNum;
	}

	public void setFiscalNum(String fiscalNum) {
		this.fiscalNum = fiscalNum;
	}

	public void setEklzNum(String eklzNum) {
		this.eklzNum = eklzNum;
	}

	public String getEklzNum() {
		return eklzNum;
	}
}
