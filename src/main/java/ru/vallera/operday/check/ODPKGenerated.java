/*
 * Gives subclasses a generated Long id, identity rules built on it, and self-lookup hooks. equals
 * needs a non-null id and the same concrete class, so an instance with a null id equals nothing.
 * hashCode derives from the same id.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * <p>
 * Родительский класс для всех моделей с генерируемым id
 * </p>
 * 
 */
@MappedSuperclass
@XmlAccessorType(XmlAccessType.NONE)
public class ODPKGenerated implements Serializable, ODSelfSearch {
	
    private static final long serialVersionUID = 2863242383528981406L;

    /**
     * id элемента
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ODPKGenerated && this.id != null && this.id.equals(((ODPKGenerated) obj).id)
                && this.getClass().equals(obj.getClass());
    }

    @Override
    public int hashCode() {
        // Narrowing the Long to int means ids that differ by a multiple of 2^32 hash alike. A null
        // id hashes to 0.
        return (int) (this.id == null ? 0 : this.id);
    }

    @Override
    public String toString() {
        return String.format("ODPKGenerated [id=%d]", id);
    }

    /**
     * After this the object has a null id, so equals treats it as having no identity.
     */
    public void clearGeneratedPK() {
        this.id = null;
    }

    /**
     * The base version finds nothing and returns null.
     */
    @Override
    public Object findMySelf(EntityManager em) {
        return null;
    }

    /**
     * Picks one row from a query result. A null or empty list yields this object, so the caller
     * keeps its own instance. More than one row prints a stack trace and still returns the first
     * row.
     */
    protected Object getSingleResult(List list) {
        if (list == null)
            return this;
        else {
            if (list.isEmpty())
                return this;
            else {
                if (list.size() > 1)
					try {
						throw new RuntimeException("ODPKGenerated getSingleResult list.size() > 1");
					} catch (Exception e) {
						e.printStackTrace();
						}
                return list.get(0);
            }
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
