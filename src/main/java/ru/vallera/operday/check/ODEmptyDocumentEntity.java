/*
 * Persists a document with only the shared fields in OD_Empty_doc and sends it to its own visit
 * overload.
 */
package ru.vallera.operday.check;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "OD_Empty_doc")
public class ODEmptyDocumentEntity extends ODDocumentEntity {

	private static final long serialVersionUID = -332949355140354033L;

	@Override
    public void acceptVisitor(ODDocumentEntityVisitor visitor) {
		visitor.visit(this);
	}
	
}
