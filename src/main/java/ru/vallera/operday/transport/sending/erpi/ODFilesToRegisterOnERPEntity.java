/*
 * JPA entity with one row of od_files_to_register_on_erp per file: its name, how many documents it
 * holds and when the row was made. Fields are set through setters, and the generated id is read
 * only by toString.
 */
package ru.vallera.operday.transport.sending.erpi;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A file of fiscal documents sent to the central server and still to be registered on the ERP.
 */
@Entity
@Table(name = "od_files_to_register_on_erp")
public class ODFilesToRegisterOnERPEntity implements Serializable {

	private static final long serialVersionUID = -1052806434215390766L;

	/**
	 * Assigned by the persistence provider on persist, so toString shows null before then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "fileName")
	private String fileName;

	/**
	 * A primitive int, so a row built without setDocumentsAmount stores 0 rather than null.
	 */
	@Column(name = "documentsAmount")
	private int documentsAmount;

	/**
	 * Stored as a full timestamp, keeping the time of day as well as the date.
	 */
	@Column(name = "createDate")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getDocumentsAmount() {
		return documentsAmount;
	}

	public void setDocumentsAmount(int documentsAmount) {
		this.documentsAmount = documentsAmount;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	@Override
	public String toString() {
		return String.format("ODFilesToRegisterOnERPEntity [id=%s, fileName=%s, documentsAmount=%s, createDate=%s]", id, fileName,
				documentsAmount, createDate);
	}
}
