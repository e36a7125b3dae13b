package ru.vallera.operday.transport.generic;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Base of the messages the module stores before sending them to another module.
 */
@MappedSuperclass
public abstract class OutboundMessage implements Serializable {

	private static final long serialVersionUID = -6125026617702404226L;

	/**
	 * Stored by name, and CREATED is named in a query string, so renaming a constant breaks both.
	 */
	public enum Status {
		CREATED, SENDER_ERROR
	}
}
