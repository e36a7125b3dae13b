package ru.vallera.pos.operdaymessanger.message;

import java.io.Serializable;

/**
 * A messenger message between the server and a cash register; a plain one carries a text.
 */
public class Request implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The event subclasses shown never set it, so for them it stays null.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
