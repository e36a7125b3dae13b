/*
 * Accepts a cashier message only when it is non-null and at most 80 characters long.
 */
package ru.vallera.operday.util;

public class Checker {
    public static final int MAX_MESSAGE_LEN = 80;

    public static Boolean isCorrectMessageToCashier(String message){
        return message != null && message.length() <= MAX_MESSAGE_LEN;
    }
}
