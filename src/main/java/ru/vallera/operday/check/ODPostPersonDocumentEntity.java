/*
 * Maps one identity document of a person to a row of CH_PositionDocument, with the key coming from
 * ODPKGenerated. process copies each field out of a Flex ASObject map through AmfUtils, so a
 * client-side object becomes an entity that can be attached to ODPostPersonEntity.personDocument
 * and saved by that entity's cascade. The document type column is non-nullable, but the getters
 * report a missing type as -1 rather than null.
 */
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.commons.amf.io.AmfUtils;

@Entity
@Table(name = "CH_PositionDocument")
public class ODPostPersonDocumentEntity extends ODPKGenerated {

	/**
	 * The field keeps the name documetType, and the getters, setters and the key read in process
	 * all use that spelling, while the database column is documentType.
	 */
	@Column(name = "documentType", nullable = false)
	private Long documetType;

	@Column(name = "documentSeries", nullable = true)
	private String documentSeries;

	@Column(name = "documentNumber", nullable = true)
	private String documentNumber;

	@Column(name = "documentGiven", nullable = true)
	private String documentGiven;

	@Column(name = "documentGivenCode", nullable = true)
	private String documentGivenCode;

	/**
	 * The DATE mapping stores only the calendar date, so any time-of-day part of the value is not
	 * kept.
	 */
	@Column(name = "documentGivenDate")
	@Temporal(TemporalType.DATE)
	private Date documentGivenDate;

	/**
	 * Returns -1 when no type has been set, so callers never see null, although the field itself
	 * stays null until a setter runs.
	 */
	public Long getDocumetType() {
		return (documetType == null) ? -1L : documetType;
	}

	public void setDocumetType(Long documetType) {
		this.documetType = documetType;
	}

	public String getDocumentSeries() {
		return documentSeries;
	}

	public void setDocumentSeries(String documentSeries) {
		this.documentSeries = documentSeries;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}

	public String getDocumentGiven() {
		return documentGiven;
	}

	public void setDocumentGiven(String documentGiven) {
		this.documentGiven = documentGiven;
	}

	public String getDocumentGivenCode() {
		return documentGivenCode;
	}

	public void setDocumentGivenCode(String documentGivenCode) {
		this.documentGivenCode = documentGivenCode;
	}

	public Date getDocumentGivenDate() {
		return documentGivenDate;
	}

	public void setDocumentGivenDate(Date documentGivenDate) {
		this.documentGivenDate = documentGivenDate;
	}

        /**
         * Integer overload that widens the value to long before storing it, e.g. 3 becomes 3L.
         */
        public void setDocumetType(Integer documentType) {
            documetType = documentType.longValue();
        }
        
	/**
	 * Uses the same -1 fallback as getDocumetType, narrowed to int with intValue.
	 */
	public Integer getDocumetTypeInt() {
		return (documetType == null) ? -1 : documetType.intValue();
	}
        
    /**
     * Each key name must match the client's property name exactly, including "documetType" with
     * its spelling as it stands here.
     */
    public static ODPostPersonDocumentEntity process(ASObject object) {
        ODPostPersonDocumentEntity value = new ODPostPersonDocumentEntity();
        value.setDocumetType( AmfUtils.getLong(object, "documetType") );
        value.setDocumentSeries( AmfUtils.getString(object, "documentSeries") );
        value.setDocumentNumber( AmfUtils.getString(object, "documentNumber") );
        value.setDocumentGiven( AmfUtils.getString(object, "documentGiven") );
        value.setDocumentGivenCode( AmfUtils.getString(object, "documentGivenCode") );
        value.setDocumentGivenDate( AmfUtils.getDate(object, "documentGivenDate") );
        return value;
    }    
}
