/*
 * Maps a product's unit of measure to the OD_Measure table, keyed by the cash's code string and
 * holding a display name.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Unit of measure of a product, keyed by the code the cash sends.
 */
@Entity
@Table(name = "OD_Measure")
public class ODMeasureEntity implements Serializable {

	private static final long serialVersionUID = -7620861466129587745L;

	/**
	 * The key is assigned from the cash data and is not generated by the database.
	 */
	@Id
	@Column(name = "code")
	private String code;

	@Column(name = "name")
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
