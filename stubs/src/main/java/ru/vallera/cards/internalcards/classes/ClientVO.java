/*
 * Stand-in of the cards module: the holder of a client card.
 */
package ru.vallera.cards.internalcards.classes;

import java.io.Serializable;

public class ClientVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lastName;
    private String firstName;

    public ClientVO(String lastName, String firstName) {
        this.lastName = lastName;
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }
}
