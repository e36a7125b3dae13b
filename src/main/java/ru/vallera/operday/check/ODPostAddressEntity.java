/*
 * Maps a postal address to a row of od_position_person_address; process builds one from a cash AMF
 * object by copying six text fields by key.
 */
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.commons.amf.io.AmfUtils;

/**
 * Address of a person named on a position.
 */
@Entity
@Table(name = "od_position_person_address")
public class ODPostAddressEntity extends ODPKGenerated {

	private static final long serialVersionUID = -3650905925339004817L;

	@Column(name = "postIndex")
	private String postIndex;

	@Column(name = "region")
	private String region;

	@Column(name = "city")
	private String city;

	@Column(name = "street")
	private String street;

	@Column(name = "house")
	private String house;

	@Column(name = "flat")
	private String flat;

	public ODPostAddressEntity() {
	}

	/**
	 * Builds a detached entity from an AMF object; absent keys leave the fields null.
	 */
	public static ODPostAddressEntity process(ASObject object) {
		// A null object gives an entity with all six fields null, because AmfUtils treats a null
		// object as missing.
		ODPostAddressEntity value = new ODPostAddressEntity();
		// Each value is read as text through toString, so a postIndex sent as the Double 101000.0
		// is stored as "101000.0".
		value.postIndex = AmfUtils.getString(object, "postIndex");
		value.region = AmfUtils.getString(object, "region");
		value.city = AmfUtils.getString(object, "city");
		value.street = AmfUtils.getString(object, "street");
		value.house = AmfUtils.getString(object, "house");
		value.flat = AmfUtils.getString(object, "flat");
		return value;
	}
}
