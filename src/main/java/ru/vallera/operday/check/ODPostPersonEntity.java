/*
 * Maps a person or firm, with banking details, to od_position_person. It owns two addresses and
 * one identity document through one-to-one links that are loaded eagerly and cascade every
 * operation. process rebuilds the whole graph from a Flex ASObject: scalar fields go through
 * AmfUtils, and each nested map goes to the matching entity's own process method only when it is
 * present as an ASObject. cloneLight replaces the linked objects with fresh empty ones, and getFIO
 * builds a display name from the three name parts.
 */
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.commons.amf.io.AmfUtils;

@Entity
@Table(name = "od_position_person")
public class ODPostPersonEntity extends ODPKGenerated {

	/**
	 * This is a required column, and getPersonTypeInt unboxes it without a null check, so it must
	 * be set before that getter is used.
	 */
	@Column(name = "personType", nullable = false)
	private Long personType;

	@Column(name = "personLastName", nullable = true)
	private String personLastName;

	@Column(name = "personName", nullable = true)
	private String personName;

	@Column(name = "personMiddlName", nullable = true)
	private String personMiddlName;

	@Column(name = "birthDay")
	@Temporal(TemporalType.DATE)
	private Date birthDay;

	@Column(name = "firmName", nullable = true)
	private String firmName;


	@Column(name = "inn", nullable = true)
	private String inn;

	@Column(name = "egrn", nullable = true)
	private String egrn;

	@Column(name = "account", nullable = true)
	private String account;

	@Column(name = "bik", nullable = true)
	private String bik;

	@Column(name = "corrAccount", nullable = true)
	private String corrAccount;

	@Column(name = "bankName", nullable = true)
	private String bankName;

	/**
	 * The address join column holds the id of the linked ODPostAddressEntity. With
	 * CascadeType.ALL, persisting, merging or removing this person does the same to the address.
	 */
	@OneToOne(targetEntity = ODPostAddressEntity.class, 
		fetch = FetchType.EAGER, cascade = CascadeType.ALL)
	@JoinColumn(name = "address", referencedColumnName = "id")
	private ODPostAddressEntity address;

	/**
	 * A second, independent address link through the postAddress column, mapped the same way as
	 * address.
	 */
	@OneToOne(targetEntity = ODPostAddressEntity.class, 
		fetch = FetchType.EAGER, cascade = CascadeType.ALL)
	@JoinColumn(name = "postAddress", referencedColumnName = "id")
	private ODPostAddressEntity postAddress;

	/**
	 * The identity document uses the same cascading, eagerly loaded one-to-one pattern, joined by
	 * the personDocument column.
	 */
	@OneToOne(targetEntity = ODPostPersonDocumentEntity.class, 
		fetch = FetchType.EAGER, cascade = CascadeType.ALL)
	@JoinColumn(name = "personDocument", referencedColumnName = "id")
	private ODPostPersonDocumentEntity personDocument;

	public ODPostAddressEntity getAddress() {
		return address;
	}

	public void setAddress(ODPostAddressEntity address) {
		this.address = address;
	}

	public ODPostAddressEntity getPostAddress() {
		return postAddress;
	}

	public void setPostAddress(ODPostAddressEntity postAddress) {
		this.postAddress = postAddress;
	}



	/**
	 * Swaps all three linked objects for new empty instances and drops the references to the old
	 * ones. Because of the cascades, saving this person afterwards also persists the new empty
	 * rows.
	 */
	public void cloneLight() {
		address = new ODPostAddressEntity();
		postAddress = new ODPostAddressEntity();
		setPersonDocument(new ODPostPersonDocumentEntity());
	}

	public ODPostPersonDocumentEntity getPersonDocument() {
		return personDocument;
	}

	public void setPersonDocument(ODPostPersonDocumentEntity personDocument) {
		this.personDocument = personDocument;
	}

	/**
	 * The accessor names use "Birdth" while the field is birthDay, and process reads the ASObject
	 * key "birdthDay" to match the accessors.
	 */
	public Date getBirdthDay() {
		return birthDay;
	}

	public void setBirdthDay(Date birdthDay) {
		this.birthDay = birdthDay;
	}



	public String getFirmName() {
		return firmName;
	}

	public void setFirmName(String firmName) {
		this.firmName = firmName;
	}

	public String getInn() {
		return inn;
	}
	
	public void setInn(String inn) {
		this.inn = inn;
	}

	public String getEgrn() {
		return egrn;
	}
	
	public void setEgrn(String egrn) {
		this.egrn = egrn;
	}
	
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getBik() {
		return bik;
	}

	public void setBik(String bik) {
		this.bik = bik;
	}

	public String getCorrAccount() {
		return corrAccount;
	}

	public void setCorrAccount(String corrAccount) {
		this.corrAccount = corrAccount;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	
	public Long getPersonType() {
		return this.personType;
	}

	/**
	 * Unboxes personType directly, so a null type throws NullPointerException here.
	 */
	public Integer getPersonTypeInt() {
		return this.personType.intValue();
	}

	public void setPersonType(Long personType) {
		this.personType = personType;
	}

	/**
	 * Integer overload that widens the value to long before storing it.
	 */
	public void setPersonType(Integer personType) {
		this.personType = personType.longValue();
	}
	
	public String getPersonLastName() {
		return personLastName;
	}

	public void setPersonLastName(String personLastName) {
		this.personLastName = personLastName;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}
	public String getPersonMiddlName() {
		return personMiddlName;
	}
	public void setPersonMiddlName(String personMiddlName) {
		this.personMiddlName = personMiddlName;
	}
    /**
     * Copies the scalar properties by key name through AmfUtils, then the three nested objects. A
     * nested value that is absent or is not an ASObject leaves that link null instead of creating
     * an empty entity.
     */
    public static ODPostPersonEntity process(ASObject object) {
        ODPostPersonEntity value = new ODPostPersonEntity();
        value.setPersonType( AmfUtils.getLong(object, "personType") );
        value.setPersonLastName( AmfUtils.getString(object, "personLastName") );
        value.setPersonName( AmfUtils.getString(object, "personName") );
        value.setPersonMiddlName( AmfUtils.getString(object, "personMiddlName") );
        // The key is spelled "birdthDay", like the accessors and not like the birthDay field.
        value.setBirdthDay( AmfUtils.getDate(object, "birdthDay") );
        value.setFirmName( AmfUtils.getString(object, "firmName") );
        value.setInn( AmfUtils.getString(object, "inn") );
        value.setEgrn( AmfUtils.getString(object, "egrn") );
        value.setAccount( AmfUtils.getString(object, "account") );
        value.setBik( AmfUtils.getString(object, "bik") );
        value.setCorrAccount( AmfUtils.getString(object, "corrAccount") );
        value.setBankName( AmfUtils.getString(object, "bankName") );
    
        // instanceof is also false for null, so a missing key is skipped without a separate null
        // check.
        Object address = object.get("address");
        if (address instanceof ASObject) {
            value.setAddress( ODPostAddressEntity.process((ASObject)address) );
        }
        
        Object postAddress = object.get("postAddress");
        if (postAddress instanceof ASObject) {
            value.setPostAddress( ODPostAddressEntity.process((ASObject)postAddress) );
        }        
        
        Object personDocument = object.get("personDocument");
        if (personDocument instanceof ASObject) {
            value.setPersonDocument( ODPostPersonDocumentEntity.process((ASObject)personDocument) );
        }                
        return value;
    }
    
    
    /**
     * Joins the non-empty name parts in the order last name, first name, middle name, with single
     * spaces between them, and skips null or empty parts. E.g. last name null, name "A" and middle
     * name "B" give "A B", and three empty parts give "".
     */
    public String getFIO() {
        // empty records whether anything has been appended yet, so a space goes only between parts
        // and never at the start.
        boolean empty = true;
        StringBuffer sb = new StringBuffer();
        if (null != personLastName && ! personLastName.isEmpty()) {
            sb.append(personLastName);
            empty = false;
        }
        if (null != personName && ! personName.isEmpty()) {
            if (! empty) {sb.append(" ");}
            sb.append(personName);
            empty = false;
        }
        if (null != personMiddlName && ! personMiddlName.isEmpty()) {
            if (! empty) {sb.append(" ");}
            // empty is not updated here because nothing is appended after the middle name.
            sb.append(personMiddlName);
        }
        return sb.toString();
    }
}
