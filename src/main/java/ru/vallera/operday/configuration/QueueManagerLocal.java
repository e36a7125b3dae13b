package ru.vallera.operday.configuration;

import javax.ejb.Local;

/**
 * Queue names are supplied by the bean rather than kept as constants, so they can be replaced
 * through it.
 */
@Local
public interface QueueManagerLocal {
    
    /**
     * Возвращает JNDI имя очереди, предназначенной для передачи документов в ERP
     */
    public String getERPIntegrationQueueName();
    
    /**
     * Возвращает JNDI имя очереди, предназначенной для передачи данных в модуль карт
     */
    public String getCardsQueueName();
}
