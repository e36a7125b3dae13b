/*
 * Remote view that declares no methods, only Serializable.
 */
package ru.vallera.operday.gui.flexendpoints.reports;

import java.io.Serializable;

import javax.ejb.Remote;

@Remote
public interface ReportsManagerRemote extends Serializable {
}
