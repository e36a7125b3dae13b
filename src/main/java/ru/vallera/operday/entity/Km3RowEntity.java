/*
 * Entity in od_km3_row: one row of a Km3Entity document, holding a check sum end value and a
 * purchase number.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "od_km3_row")
public class Km3RowEntity implements Serializable {

	@Id
	@GeneratedValue
	@Column(name = "id")
	private Long id;
	
	/**
	 * Owning side of the link: the "document" column stores the parent's id, taken from this
	 * field, not from the parent's positions list.
	 */
	@ManyToOne
	@JoinColumn(name = "document")
	private Km3Entity document;
	
	@Column(name = "check_sum_end")
	private Long checkSumEnd;

	/**
	 * The Java name differs from the column name purchase_number used in queries against the
	 * table.
	 */
	@Column(name = "purchase_number")
	private Long number;
	
	
	
	/**
	 * There is no setter; the id is generated when the row is persisted.
	 */
	public Long getId() {
		return id;
	}

	public Km3Entity getDocument() {
		return document;
	}

	public void setDocument(Km3Entity document) {
		this.document = document;
	}

	public Long getCheckSumEnd() {
		return checkSumEnd;
	}

	public void setCheckSumEnd(Long checkSumEnd) {
		this.checkSumEnd = checkSumEnd;
	}

	public Long getNumber() {
		return number;
	}

	public void setNumber(Long number) {
		this.number = number;
	}

	
}
