/*
 * Persists a currency in OD_Currency, keyed by an assigned guid from ODPKGuid, with a name, a
 * symbol character and two inverse collections. The courses cascade every persistence operation,
 * so persisting or removing a currency also persists or removes its rates. Banknotes are not
 * cascaded.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "OD_Currency")
public class ODCurrencyEntity extends ODPKGuid implements Serializable{
	
	private static final long serialVersionUID = 5512468701354370434L;
		@Column(name="name", length=100)
	    private String name;
	    @Column(name="symbol")
	    private Character symbol;
	    @OneToMany(mappedBy = "currency", cascade = CascadeType.ALL)
	    private Set<ODCurrencyCourseEntity> courses;
	    @OneToMany(mappedBy = "currency")
	    private Set<ODBankNoteEntity> bankNotes;
	    
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Set<ODBankNoteEntity> getBankNotes() {
			return bankNotes;
		}
		public void setBankNotes(Set<ODBankNoteEntity> bankNotes) {
			this.bankNotes = bankNotes;
		}
		public void setSymbol(Character symbol) {
			this.symbol = symbol;
		}
		public Character getSymbol() {
			return symbol;
		}
		public void setCourses(Set<ODCurrencyCourseEntity> courses) {
			this.courses = courses;
		}
		public Set<ODCurrencyCourseEntity> getCourses() {
			return courses;
		}

			/**
			 * Equality is the inherited guid comparison. Two currencies are equal only when both
			 * guids are non-null and equal, whatever their names, symbols or collections.
			 */
			@Override
		public boolean equals(Object val) {
			return super.equals(val);
		}
	    
}
