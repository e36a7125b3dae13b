/*
 * Stand-in of the payment types module (registry of the payment type plugins).
 */
package ru.vallera.setretailx.paymenttype.register;

import java.util.List;

import javax.ejb.Local;

import ru.vallera.setretailx.paymenttype.register.xml.datatypes.PaymentTypePlugin;

@Local
public interface PaymentTypesManagerLocal {

    List<PaymentTypePlugin> getPlugins();
}
