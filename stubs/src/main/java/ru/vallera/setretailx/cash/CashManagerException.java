/*
 * Stand-in of the cash module: its checked failure.
 */
package ru.vallera.setretailx.cash;

public class CashManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public CashManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
