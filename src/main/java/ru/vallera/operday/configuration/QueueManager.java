package ru.vallera.operday.configuration;

import javax.ejb.Stateless;

@Stateless(name="SET/OperDayQueueManager")
public class QueueManager implements QueueManagerLocal {

    /**
     * Возвращает JNDI имя очереди, предназначенной для передачи документов в ERP
     */
    @Override
    public String getERPIntegrationQueueName() {
        // Fixed names; renaming a queue here without renaming it on the server breaks the senders.
        return "queue/OPERDAY_PURCHASE_TO_ERP";
    }
    
    /**
     * Возвращает JNDI имя очереди, предназначенной для передачи данных в модуль карт
     */
    @Override
    public String getCardsQueueName(){
        return "queue/OPERDAY_TO_CARDS";
    }
}
