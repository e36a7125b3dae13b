/*
 * Local view adding the module-directory getter to the inherited contract; JNDI_NAME equals the
 * singleton bean's declared name.
 */
package ru.vallera.operday.configuration;

import javax.ejb.Local;

import ru.vallera.configuration.ConfigurationManagerLocal;

@Local
public interface OperDayConfigurationManagerLocal extends ConfigurationManagerLocal {

    public static final String JNDI_NAME = "SET/OperDayConfigurationManager";

    public String getModuleConfigPath();
    
}
