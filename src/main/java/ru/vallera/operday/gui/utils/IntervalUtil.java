/*
 * Declares a class with no members or behaviour.
 */
package ru.vallera.operday.gui.utils;

public class IntervalUtil {
}
