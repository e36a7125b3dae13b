/*
 * Entity in od_inbound_files recording a received file: cash and shop numbers, document count,
 * file path, receive timestamp and an int status code. The int column is what is persisted.
 * InboundFileStatus maps it to named states through getStatusByCode, and the two status setters
 * keep the code and the enum in step. The named queries select files by status, either oldest
 * first or received before a given date.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "od_inbound_files")
@NamedQueries({
	// Files with the given status, oldest receive date first.
	@NamedQuery(name = "get-received-messages", query = "SELECT f FROM ODInboundFileEntity f WHERE f.status = :status ORDER BY f.receiveDate"),
	@NamedQuery(name = "get-old-document-inbound-files", query = "SELECT f FROM ODInboundFileEntity f WHERE f.status = :status AND f.receiveDate < :startDate")
})
public class ODInboundFileEntity implements Serializable {
	
	private static final long serialVersionUID = -432556797890780890L;

	// Named states for the persisted status column: 0 for new, 1 for transaction ok, 2 for
	// transaction error.
	public enum InboundFileStatus {
		
		NEW_FILE(0), FILE_TRANSACTION_OK(1), FILE_TRANSACTION_ERROR(2);
		
		private int code;
		
		private InboundFileStatus(int inCode) {
			code = inCode;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * The code is mutable and shared by every use of the constant, so changing it alters what
		 * getStatusByCode matches and what setInboundFileStatus stores.
		 */
		public void setCode(int inCode) {
			code = inCode;
		}
	}
	
	// Linear scan over the constants; an unknown code such as 7 falls back to NEW_FILE.
	private InboundFileStatus getStatusByCode(int code) {
		for (InboundFileStatus fileStatus : InboundFileStatus.values()) {
			if (code == fileStatus.getCode()) {
				return fileStatus;
			}
		}
		return InboundFileStatus.NEW_FILE;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "cash_number")
	private int cashNumber;

	@Column(name = "documents_count")
	private int docsCount;

	@Column(name = "file_path")
	private String filePath;

	@Column(name = "receive_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date receiveDate;

	@Column(name="shop_number")
	private int shopNumber;
	
	// Primitive, so a new instance starts at 0, which is NEW_FILE.
	@Column(name = "status")
	private int status;
	
	/**
	 * Not persisted; getInboundFileStatus reads the status from the status column's code.
	 */
	@Transient
	private InboundFileStatus inboundFileStatus;
	
	public ODInboundFileEntity() {
		
	}
	
	// Receive date is set to the current time; shopNumber and status stay 0.
	public ODInboundFileEntity(int inCashNumber, int inDocsCount, String inFilePath) {
		cashNumber = inCashNumber;
		docsCount = inDocsCount;
		filePath = inFilePath;
		receiveDate = new Date(System.currentTimeMillis());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getCashNumber() {
		return cashNumber;
	}

	public void setCashNumber(int cashNumber) {
		this.cashNumber = cashNumber;
	}

	public int getDocsCount() {
		return docsCount;
	}

	public void setDocsCount(int docsCount) {
		this.docsCount = docsCount;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(Date receiveDate) {
		this.receiveDate = receiveDate;
	}
	
	public void setShopNumber(int inShopNumber) {
		shopNumber = inShopNumber;
	}
	
	public int getShopNumber() {
		return shopNumber;
	}

	public int getStatus() {
		return status;
	}
	
	// An unknown code is stored unchanged: setStatus(5) keeps 5 in the column but maps the enum
	// field to NEW_FILE.
	public void setStatus(int inStatus) {
		status = inStatus;
		inboundFileStatus = getStatusByCode(inStatus);
	}
	
	// Derived from the int column on each call, so it is also correct for loaded rows, where the
	// transient field is never set.
	public InboundFileStatus getInboundFileStatus() {
		return getStatusByCode(status);
	}
	
	// Stores the enum's code into the persisted column.
	public void setInboundFileStatus(InboundFileStatus inInboundFileStatus) {
		inboundFileStatus = inInboundFileStatus;
		status = inboundFileStatus.getCode();
	}
}
