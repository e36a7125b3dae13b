package ru.vallera.transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An envelope for objects sent to another module or to a cash: the payload objects, the ids of the
 * messages it carries, the queue it goes to and where the answer is expected.
 */
public class JMSMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and created here, so never null. The getters return these live lists, which callers
	 * may change directly.
	 */
	private final List<Serializable> serializableObjects = new ArrayList<Serializable>();

	private final List<Long> messageIds = new ArrayList<Long>();

	private String destinationQueue;

	private String sourceQueue;

	/**
	 * These have setters only, but as non-transient fields they are serialized with the message.
	 */
	private String replyJNPAddress;

	public JMSMessage() {
	}

	/**
	 * Appends the object to the payload.
	 */
	public void addSerializableObject(Serializable object) {
		// -1 always takes the append branch.
		addSerializableObject(object, -1);
	}

	/**
	 * Puts the object into the payload at the given index; a negative index (or one past the end)
	 * appends it.
	 */
	public void addSerializableObject(Serializable object, int index) {
		// An index equal to size() also appends. An index inside the list shifts the later objects
		// one place right.
		if (index < 0 || index > serializableObjects.size()) {
			serializableObjects.add(object);
		} else {
			serializableObjects.add(index, object);
		}
	}

	public List<Serializable> getSerializableObjects() {
		return serializableObjects;
	}

	public void addMessageId(Long id) {
		messageIds.add(id);
	}

	public List<Long> getMessageIds() {
		return messageIds;
	}

	public String getDestinationQueue() {
		return destinationQueue;
	}

	public void setDestinationQueue(String destinationQueue) {
		this.destinationQueue = destinationQueue;
	}

	public void setSourceQueue(String sourceQueue) {
		this.sourceQueue = sourceQueue;
	}

	public void setReplyJNPAddress(String replyJNPAddress) {
		this.replyJNPAddress = replyJNPAddress;
	}

}
