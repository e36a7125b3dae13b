package ru.vallera.pos;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of the models with a generated id that are also known by a guid and a version.
 */
@MappedSuperclass
public class PKGeneratedGuidVersion implements Serializable {

    private static final long serialVersionUID = -4439470331811585092L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    private Long guid;

    private Long version;

    public Long getId() {
        return id;
    }

    public Long getGuid() {
        return guid;
    }

    public Long getVersion() {
        return version;
    }
}
