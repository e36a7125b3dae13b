/*
 * Maps a product to OD_Product, keyed by the hash string. JOINED inheritance puts each subclass's
 * own columns in a separate table joined to this one by that key. Every product must reference a
 * measure by its code, and equality and hashing go by the item code rather than the key.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "OD_Product")
public class ODProductEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "hash", length=100)
	private String hash;

	@Column(name = "item", length=30)
	private String item;

	@Column(name = "name", length=255)
	private String name;

	@Column(name = "discriminator")
	private String discriminator;

	/**
	 * optional = false requires a measure, and measure_code references the code column of
	 * ODMeasureEntity. PERSIST and MERGE cascade, so a new or detached measure is saved or merged
	 * along with the product, but removing the product does not remove the measure.
	 */
	@ManyToOne(optional = false, cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "measure_code", referencedColumnName = "code")
	private ODMeasureEntity measure;

	@Column(name = "departNumber")
	private Long departNumber;

	@Column(name = "barCode", length=30)
	private String barCode;

	@Column(name = "ndsClass")
	private String ndsClass;

	@Column(name = "nds")
	private Double nds;

	@Column(name = "typePriceNumber")
	private Integer typePriceNumber;

	@Column(name = "priceStart")
	private Long priceStart;
	
	/**
	 * These primitive short and double fields default to 0 when never set and cannot hold null.
	 */
	@Column(name = "category_mask")
	private short categoryMask;
	
	@Column(name = "precision")
	private double precision;

	public Long getPriceStart() {
		return priceStart;
	}

	public void setPriceStart(Long priceStart) {
		this.priceStart = priceStart;
	}

	/**
	 * Shows a count stored in thousandths as a decimal string, e.g. 1500 gives "1.5" and 1000
	 * gives "1.0".
	 */
	public String getCountStringView(Long count, ODProductEntity goods) {
		return "" + (count / 1000.0);
	}

	/**
	 * Compares only item, not the hash key, so two rows with different hashes but the same item
	 * are equal. It returns false whenever the other product's item is null.
	 */
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object != null && object instanceof ODProductEntity) {
			if (((ODProductEntity) object).getItem() != null && ((ODProductEntity) object).getItem().equals(getItem())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Agrees with equals by hashing item, and returns 0 for a null item.
	 */
	@Override
	public int hashCode() {
		if (item != null){
			return item.hashCode();
		}
		else{
			return 0;
		}
	}

	public ODMeasureEntity getMeasure() {
		return measure;
	}

	public void setMeasure(ODMeasureEntity measure) {
		this.measure = measure;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDiscriminator() {
		return discriminator;
	}

	public void setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
	}
	public void setDepartNumber(Long departNumber) {
		this.departNumber = departNumber;
	}
	public Long getDepartNumber () {
		return departNumber;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public String getNdsClass() {
		return ndsClass;
	}
	public void setNdsClass(String ndsClass) {
		this.ndsClass = ndsClass;
	}
	public Double getNds() {
		return nds;
	}
	public void setNds(Double nds) {
		this.nds = nds;
	}
	public Integer getTypePriceNumber() {
		return typePriceNumber;
	}
	public void setTypePriceNumber(Integer typePriceNumber) {
		this.typePriceNumber = typePriceNumber;
	}
	public short getCategoryMask() {
		return categoryMask;
	}
	public void setCategoryMask(short categoryMask) {
		this.categoryMask = categoryMask;
	}
	public double getPrecision() {
		return precision;
	}
	public void setPrecision(double precision) {
		this.precision = precision;
	}
	

}
