/*
 * Maps one row of the ERP export queue table. ODDocumentsSender persists rows with objectId and
 * dataType set, and OperdayDocumentsExporterBean reads them in id order and removes each one it
 * has handled.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A document queued for the ERP export: its id and the simple name of its entity class.
 */
@Entity
@Table(name = "od_out_erp_documents")
public class OOutErpDocumentEntity implements Serializable {

	private static final long serialVersionUID = 3172203940722455651L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Id of the queued object in its own entity table; dataType names the entity class it is
	 * loaded from.
	 */
	@Column(name = "objectId")
	private Long objectId;

	@Column(name = "dataType")
	private String dataType;

	public Long getId() {
		return id;
	}

	public Long getObjectId() {
		return objectId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
