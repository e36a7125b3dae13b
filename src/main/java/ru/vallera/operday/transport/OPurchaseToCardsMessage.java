/*
 * Persists one outbound purchase payload for the Cards module as a row of
 * od_out_purchase_to_cards, together with its queue, kind, send status and send date. The named
 * query getNewPurchaseToCardsMessage picks only rows still in CREATED, in id order. A row moved to
 * another status, such as SENDER_ERROR, is no longer picked by it.
 */
package ru.vallera.operday.transport;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.operday.transport.generic.OutboundMessage;

/**
 * A purchase usage for the Cards module, kept until it is sent to the destination queue.
 */
@Entity
@Table(name = "od_out_purchase_to_cards")
@NamedQuery(name = "getNewPurchaseToCardsMessage", query = "SELECT m FROM OPurchaseToCardsMessage m WHERE "
		+ "m.status = ru.vallera.operday.transport.generic.OutboundMessage$Status.CREATED ORDER BY m.id")
public class OPurchaseToCardsMessage extends OutboundMessage {

	private static final long serialVersionUID = 1956482231707371047L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "dataType")
	private String dataType;

	/**
	 * Kept as the constant's name in a column of at most 20 characters, so renaming a Status
	 * constant leaves existing rows that no longer map to any constant.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "status", length = 20)
	private Status status;

	@Column(name = "destinationQueue")
	private String destinationQueue;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "sendDate")
	private Date sendDate;

	/**
	 * Stored as a large object of Java-serialized bytes, so the payload's class must stay
	 * serialization-compatible for earlier rows to load.
	 */
	@Lob
	@Column(name = "serializable")
	private Serializable serializable;

	public Long getId() {
		return id;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getDestinationQueue() {
		return destinationQueue;
	}

	public void setDestinationQueue(String destinationQueue) {
		this.destinationQueue = destinationQueue;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public Serializable getSerializable() {
		return serializable;
	}

	public void setSerializable(Serializable serializable) {
		this.serializable = serializable;
	}

	@Override
	public String toString() {
		// The payload is left out of the text.
		return String.format("OPurchaseToCardsMessage [id=%s, dataType=%s, status=%s, destinationQueue=%s, sendDate=%s]", id, dataType,
				status, destinationQueue, sendDate);
	}
}
