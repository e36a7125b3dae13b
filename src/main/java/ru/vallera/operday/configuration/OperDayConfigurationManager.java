/*
 * Singleton bean that feeds module-specific locations to the inherited configuration manager: the
 * module directory under the server configuration home, and the relative path
 * operday/operday.properties.
 */
package ru.vallera.operday.configuration;

import java.io.File;

import javax.ejb.Singleton;

import ru.vallera.configuration.ConfigurationManager;
import ru.vallera.setretailx.register.GlobalServerVariables;

/**
 * Ищет данные в файле operday.properties.
 */
@Singleton(name = "SET/OperDayConfigurationManager")
public class OperDayConfigurationManager extends ConfigurationManager implements OperDayConfigurationManagerLocal {

    private static final String MODULE_CONFIG_FILE_PATH =
            "operday" + File.separator + "operday.properties";
    
    @Override
    public String getModuleConfigPath() {
        // Путь до каталога конфигурации модуля
        return GlobalServerVariables.JBOSS_CONF_HOME + File.separator
                + "modules" + File.separator + "operday";
    }

    public String getFilePath() {
        return MODULE_CONFIG_FILE_PATH;
    }

}
