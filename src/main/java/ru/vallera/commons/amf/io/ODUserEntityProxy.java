/*
 * Sends beans over AMF through the Flex BeanProxy and changes how user entities show their
 * personnel number. getPropertyNames adds the extra name "tabNumber", and getValue answers it with
 * the raw string while "tabNum" goes out as a number.
 */
package ru.vallera.commons.amf.io;

import flex.messaging.io.BeanProxy;

import java.util.List;

import ru.vallera.operday.check.ODUserEntity;

public class ODUserEntityProxy extends BeanProxy {
	
	private static final String TABNUM_ADDED = "tabNumber";
	
	private static final long serialVersionUID = 4229777855053738362L;


	@SuppressWarnings("rawtypes")
	@Override
	public List getPropertyNames(Object instance) {
		List propertyNames = super.getPropertyNames(instance);
		propertyNames.add(TABNUM_ADDED);
		return propertyNames;
	}

	@Override
	public Object getValue(Object instance, String propertyName) {
		
		if(instance instanceof ODUserEntity) {
			ODUserEntity user = (ODUserEntity) instance;
			if("tabNum".equals(propertyName)) {
				try {
					return Long.parseLong(user.getTabNum());
				} catch(NumberFormatException e) {
					// A null or non-numeric tabNum such as "A12" gives 1, while "00123" gives 123
					// here and stays "00123" under tabNumber.
					return 1L;
				}	
			} else if(TABNUM_ADDED.equals(propertyName)) {
				return user.getTabNum();
			} else {
				return super.getValue(instance, propertyName);
			}
			
		} else {
			return super.getValue(instance, propertyName);
		}
	}
	
	

}
