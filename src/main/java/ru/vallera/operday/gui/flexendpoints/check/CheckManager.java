/*
 * Serves receipt search and display to the client as a stateless EJB that is also published as a
 * web service. Search requests arrive as arrays of SearchArgumentVO conditions. buildWhereClause
 * turns them into JPQL joins, a WHERE clause and a map of named parameters, and findChecks and
 * findTransactions bind these to a page query and a separate count query run through the
 * EntityManager. Each found ODPurchaseEntity becomes a Check through getCheck; detailed views go
 * through translatePurchase, which adds sorted positions, payments with change entries, bank
 * transactions and a card list merged from several sources. findCheck and findCardsByPurchase look
 * up one receipt by its identifying numbers. The instance also holds two lazily filled maps: the
 * card type table and the per-locale catalog of report plugins.
 */
package ru.vallera.operday.gui.flexendpoints.check;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.cards.common.PurchaseUid;
import ru.vallera.cards.internalcards.IInternalCardAccountProsessingLocal;
import ru.vallera.cards.internalcards.classes.BonusAccountVO;
import ru.vallera.cards.internalcards.classes.InternalCardLowInformationVO;
import ru.vallera.cards.transport.PresentCardOfflineUsage;
import ru.vallera.loyalty.exporter.LoyTransactionProvider;
import ru.vallera.loyalty.exporter.vo.LoyBonusPlastekTransactionVO;
import ru.vallera.loyalty.exporter.vo.LoyBonusSberbankTransactionVO;
import ru.vallera.loyalty.exporter.vo.LoyBonusVO;
import ru.vallera.loyalty.exporter.vo.LoyTransactionVO;
import ru.vallera.operday.check.ODCardType;
import ru.vallera.operday.check.ODCheckStatus;
import ru.vallera.operday.check.ODMeasureEntity;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODPurchaseCardsEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODUserEntity;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.exporter.vo.SearchArgumentVO;
import ru.vallera.operday.gui.cache.WebServiceCacheLocal;
import ru.vallera.operday.gui.datastructs.CheckDiscount;
import ru.vallera.operday.gui.datastructs.KeyValue;
import ru.vallera.operday.gui.datastructs.check.Card;
import ru.vallera.operday.gui.datastructs.check.Check;
import ru.vallera.operday.gui.datastructs.check.CheckPayment;
import ru.vallera.operday.gui.datastructs.check.CheckPaymentTransaction;
import ru.vallera.operday.gui.datastructs.check.CheckPosition;
import ru.vallera.operday.gui.datastructs.check.CheckQueryType;
import ru.vallera.operday.gui.datastructs.check.SearchResultVO;
import ru.vallera.operday.gui.flexendpoints.reports.PluginInfo;
import ru.vallera.operday.gui.flexendpoints.reports.PluginInfoGroup;
import ru.vallera.operday.resources.ResourceBundleWorker;
import ru.vallera.operday.transport.request.cash.FullDocumentDescription;
import ru.vallera.operday.util.FormatHelper;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.setretailx.paymenttype.register.xml.datatypes.LocaleInfo;
import ru.vallera.setretailx.paymenttype.register.xml.datatypes.PaymentTypePlugin;
import ru.vallera.setretailx.producttype.register.ProductTypesManagerRemote;
import ru.vallera.setretailx.producttype.register.xml.datatypes.XmlProductTypePluginVO;
import ru.vallera.setretailx.register.RegisterManagerLocal;
import ru.vallera.util.FormatUtil;
import ru.vallera.util.LocaleFactory;

/**
 * Менеджер чеков. Обеспечивает обмен запросами и информацией
 * между сервером и клиентами (отображаемыми на форме).
 * Таким образом, методы данного класса вызываются непосредственно из клиентских портлетов.
 */
@Stateless (name = "SET/CheckManager")
@WebService
public class CheckManager implements CheckManagerLocal, OperdayCardsFinderLocal{
    /** Логгер */
    private final static Logger log = LoggerFactory.getLogger(CheckManager.class);

    /** Допустимые операторы сравнения в условиях поиска по суммам */
    private static final Pattern COMPARISON_OPERATOR = Pattern.compile("\\s*(=|<>|!=|<=|>=|<|>)\\s*");

    // Stays null until the first getCardTypes call fills it. Access goes through that synchronized
    // method, so the lazy fill runs at most once per bean instance.
    private Map<String, Card.CardType> cardTypes;

    /** Менеджер постоянства. Через него осуществляется доступ к БД */
    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;
    
    // Loyalty transaction source for the three bonus lookups used by getCheckCards. Each lookup
    // checks this reference for null and returns an empty list instead of failing.
    @EJB
    private LoyTransactionProvider loyTransactionProvider;

    // Read only by readPageSize, which asks it for the "pageSize" property.
    @EJB
    private OperDayConfigurationManagerLocal configurationManager;

    // Supplies the payment-type plugin list that getPaymentNameFromPlugin searches for localized
    // payment names.
    @EJB
    private WebServiceCacheLocal webServiceCache;
    
    // Queried once per distinct internal card number of a receipt, inside getClientCardsFromCheck.
    @EJB
    private IInternalCardAccountProsessingLocal internalCardsAccountProsessingManager;
    
    // Gives the server locale string that getServerLocale turns into a Locale.
    @EJB
    private RegisterManagerLocal registry;
 
    // Supplies the product-type plugins that the ProductType search condition uses to map a plugin
    // id to an entity class name.
    @EJB
    private ProductTypesManagerRemote productTypeManager;
    
    /**
     * Get server locale instance (default locale if the registry has none).
     */
    private Locale getServerLocale() {
        // Every call asks the registry again; nothing is cached. addPayment and getChangePayment
        // both call this method per payment, so a receipt with three payments makes several
        // registry calls.
        String locale = registry.getServerLocale();
        // When LocaleFactory returns null for the stored string (for example, when the registry
        // has no value), the JVM default locale is used.
        Locale result = LocaleFactory.getLocale(locale);
        if ( result == null ) {
            result = Locale.getDefault();
        }
        return result;
    }
    
    /**
     * Поиск списка чеков по заданным аргументам поиска.
     * Если пришел пустой массив аргументов - в качестве значения будет возвращена вся БД.
     */
    @Override
    @WebMethod(exclude = true)
    public SearchResultVO<Check> findChecks(String sessionId, SearchArgumentVO[] checkQuery, int queryLimit) {
        // Returns one page of detailed checks together with the total number of matches, so the
        // client can page. The page query and the count query share one where clause and one
        // parameter map.
        SearchResultVO<Check> result = new SearchResultVO<Check>();
        // Сообщаем о входе в данный метод
        if(log.isInfoEnabled())
            log.info("[OperDay] Entering findChecks. Arguments: "+Arrays.toString(checkQuery));
        // A. Создаем основную часть запроса 
        StringBuilder queryBuilder = new StringBuilder("SELECT distinct p FROM ODPurchaseEntity p");
        // Создаем карту параметров, которая сейчас будет формироваться 
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // Получаем строку запроса (формируется на основе полученных в аргументах данных для поиска)
        String whereClause = buildWhereClause(checkQuery, paramsMap); 
        // B. Добавляем ее к составленной ранее строке
        queryBuilder.append(whereClause).
                                 append(" ORDER BY p.dateCommit DESC");
        // C. Создаем запрос и устанавливаем в него все параметры
        Query query = em.createQuery(queryBuilder.toString());
        // Значения условий не вписываются в строку запроса, а передаются
        // как именованные параметры из ранее сформированной карты.
        for (String paramName : paramsMap.keySet()) {
        	// Every name that buildWhereClause put into the map appears in the query text. Two
        	// conditions of the same type write the same name, so every occurrence in the text
        	// binds the later value.
        	Object paramValue = paramsMap.get(paramName);
        	query.setParameter(paramName, paramValue);
        }

        // A limit of zero or less sets no maximum, and the whole matching set is loaded and
        // translated in detail.
        if (queryLimit > 0) {
            query.setMaxResults(queryLimit);
        }
        
        // Выполняем запрос и вытаскиваем результаты его выполнения
        List<ODPurchaseEntity> purchasesObjects = query.getResultList();
        // Логгируем запрос и количество найденных записей
        log.debug("[OperDay] Checks query [{}] results size: {}", queryBuilder.toString(), purchasesObjects.size());
        // Превращаем сущности в объекты, которые может отображать клиент.
        // false - нужна не только базовая, но и подробная информация (позиции, скидки, оплаты и т.п.).
        List<Check> list = translatePurchases(purchasesObjects, false, getServerLocale());
        
        // И наконец, найдем количество записей в БД, решающих данный запрос (без ограничения лимитом)
        queryBuilder = new StringBuilder("SELECT COUNT(p) FROM ODPurchaseEntity p WHERE p.id IN (SELECT distinct p.id FROM ODPurchaseEntity p ");
        // The count wraps the filter in an id subquery. The filter's collection joins (payments,
        // positions, cards, transactions) produce one row per joined element, but each receipt is
        // counted once. For example, a receipt with three matching payments adds 1 to the total,
        // not 3.
        queryBuilder.append(whereClause).append(")");
        // A new Query object has no parameters bound, so the loop below must bind the same map
        // again before getSingleResult.
        query = em.createQuery(queryBuilder.toString());

        // Выставляем в запрос те же именованные параметры
        for (String paramName : paramsMap.keySet()) {
            Object paramValue = paramsMap.get(paramName);
            query.setParameter(paramName, paramValue);
        }
        // Итак, мы вытащили полученные элементы в список...
        result.setValues(list);
        // ...И задали общее количество записей в БД, в рамках которых мы ЭТОТ список и сформировали
        result.setMaxCount(((Long)query.getSingleResult()).intValue());
        // maxCount is the unlimited total, while values holds at most queryLimit receipts, so the
        // client can show "50 of 312".
        return result;
    }
  
    /**
     * Поиск транзакций по заданным аргументам поиска.
     * Если пришел пустой массив аргументов - в качестве значения 
     * будет возвращена вся БД.
     */
    @Override
    @WebMethod(exclude = true)
    public SearchResultVO<Check> findTransactions(String sessionId,
            SearchArgumentVO[] checkQuery, int queryLimit) {
        // Returns payment transactions grouped under their receipts, plus the number of distinct
        // matching transactions.
        SearchResultVO<Check> result = new SearchResultVO<Check>();
    
        // Сообщаем о входе в данный метод
        if (log.isInfoEnabled()) {
            log.info("[OperDay] Entering findTransactions. Arguments: " + Arrays.toString(checkQuery));
        }
        
        // The select names the transaction alias, which exists only once the receipt's
        // transactions collection is joined. The two lines below make sure of that join.
        StringBuilder queryBuilder = new StringBuilder("SELECT DISTINCT transaction\n FROM ODPurchaseEntity p");
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        String whereClause = buildWhereClause(checkQuery, paramsMap); 
    
        // buildWhereClause adds this join itself when a transaction condition such as BankId is
        // present. The check stops the same alias from being declared twice in the FROM part.
        if(! whereClause.contains(", in(p.transactions) transaction")) {
            queryBuilder.append(", in(p.transactions) transaction");
        }
        
        // The database order is by transaction creation time. translateTransactions later regroups
        // the rows by receipt in a HashMap, so the returned collection does not keep this order.
        queryBuilder.append(whereClause).
                                 append(" ORDER BY transaction.createTime DESC");

        Query query = em.createQuery(queryBuilder.toString());
        for (String paramName : paramsMap.keySet()) {
            Object paramValue = paramsMap.get(paramName);
            query.setParameter(paramName, paramValue);
        }

        // The limit counts transactions, not receipts. With a limit of 50, a receipt with three
        // matching transactions uses three of the 50 rows, so fewer than 50 receipts may come
        // back.
        if (queryLimit > 0) {
            query.setMaxResults(queryLimit);
        }
        
        // Выполняем запрос и вытаскиваем результаты его выполнения
        List<ODPaymentTransactionEntity> transactions = query.getResultList();
        // Логгируем запрос и количество найденных записей
        log.debug("[OperDay] Transactions query [{}] results size: {}", queryBuilder.toString(), transactions.size());
        // Группируем найденные транзакции по чекам
        Collection<Check> list = translateTransactions(transactions, getServerLocale());
        
        // И наконец, найдем количество записей в БД, решающих данный запрос (без ограничения лимитом)
        queryBuilder = new StringBuilder("SELECT COUNT(DISTINCT transaction) FROM ODPurchaseEntity p ");
        // The same join guard as above is needed because the count query is built from scratch.
        if(! whereClause.contains(", in(p.transactions) transaction")) {
            queryBuilder.append(", in(p.transactions) transaction");
        }
        // This counts distinct transactions, so maxCount measures transactions while values holds
        // receipts.
        queryBuilder.append(whereClause);
        query = em.createQuery(queryBuilder.toString());
        for (String paramName : paramsMap.keySet()) {
        	Object paramValue = paramsMap.get(paramName);
        	query.setParameter(paramName, paramValue);
        }
        
        // Итак, мы вытащили полученные элементы в список...
        result.setValues(list);
        // ...И задали общее количество записей в БД, в рамках которых мы ЭТОТ список и сформировали
        result.setMaxCount(((Long)query.getSingleResult()).intValue());
        // Each Check in the result carries only basic fields plus the transactions that matched,
        // not positions, payments or cards.
        return result;
    }

    
    /**
     * Поиск списка чеков по заданным аргументам поиска.
     * Если пришел пустой массив аргументов - в качестве значения 
     * будет возвращена вся БД.
     */
    @Override
    @WebMethod(exclude = true)
    public Collection<Check> findChecks(String sessionId, SearchArgumentVO[] checkQuery) {
        // Сообщаем о входе в данный метод
        if(log.isInfoEnabled())
            log.info("[OperDay] Entering findChecks. Arguments: "+Arrays.toString(checkQuery));
        // Создаем карту параметров, которая сейчас будет формироваться
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // Собираем запрос: основная часть, условия поиска и сортировка
        StringBuilder queryBuilder = new StringBuilder("SELECT distinct p FROM ODPurchaseEntity p").
                                 append(buildWhereClause(checkQuery, paramsMap)).
                                 append(" ORDER BY p.dateCommit DESC");
        // Создаем запрос и устанавливаем в него все параметры
        Query query = em.createQuery(queryBuilder.toString());
        // This variant has no caller-supplied limit. The page size comes from configuration
        // (readPageSize, default 50), and checks are translated with basic information only.
        for (String paramName : paramsMap.keySet()) {
            Object paramValue = paramsMap.get(paramName);
            query.setParameter(paramName, paramValue);
        }
        // Чтобы избежать переполнения результатами дисплея, запишем ограничение на 
        // кол-во результатов.
        query.setMaxResults(readPageSize());
        // Выполняем запрос и вытаскиваем результаты его выполнения
        List<ODPurchaseEntity> purchasesObjects = query.getResultList();
        // Логгируем запрос и количество найденных записей
        log.debug("[OperDay] Checks query [{}] results size: {}", queryBuilder.toString(), purchasesObjects.size());
        // true - нужна только базовая информация по чекам
        return translatePurchases(purchasesObjects, true, getServerLocale());

    }

    /**
     * Формирование "хвоста" запроса (начиная с WHERE). Мы обрабатываем типы запросов
     * и формируем необходимую часть (в том числе сами критерии).
     * @param checkQuery Аргументы, на основе которых был сделан поиск (значения нам в любом случае потребуются)
     * @param paramsMap  Пустой хэш, который служит для того, чтобы сформировать хранилище для имен параметров
     *                   и их значений.
     * @return вставляемый в запрос кусок текста.
     */
    private String buildWhereClause(SearchArgumentVO[] checkQuery, Map<String, Object> paramsMap) {
        // Дополнительные коллекции, присоединяемые к основной таблице при необходимости
        String transactionQuery = ", in(p.transactions) transaction";
        // Each optional join has a flag that a condition sets when it uses that alias. The join
        // fragments are put together after the loop, so every alias is declared in the FROM part
        // before the WHERE text refers to it.
        boolean includeTransactionQuery = false;
        
        // Declares the payment alias used by the PaymentType, GiftCardNumber, BonusCardNumber and
        // PaymentSum conditions.
        String paymentQuery = ", in(p.payments) payment";
        boolean includePaymentQuery = false;
        
        // Declares the position alias used by the product and position-sum conditions, and needed
        // by productQuery.
        String positionQuery = ", in(p.positions) position";
        boolean includePositionQuery = false;
        
        
        // Joins the product of the position alias, so it can only appear together with
        // positionQuery.
        String productQuery = ", in(position.product) product";
        boolean includeProductQuery = false;
        
        
        // Declares the card alias used by DiscountCardNumber.
        String cardsQuery =  ", in(p.cards) card";
        boolean includeCardsQuery = false;
        
        // Сама строка запроса, которую мы будем добавлять к основному тексту. 
        StringBuilder queryString = new StringBuilder(" WHERE 1 = 1 ");
// A null or empty array leaves only " WHERE 1 = 1 ", so the caller's query matches every receipt.
if (checkQuery != null && checkQuery.length > 0) {
    // Пробегаемся по массиву полученных условий поиска чеков
    // и формируем для каждого из них строку и параметры
     for (SearchArgumentVO condition : checkQuery) {
        // A condition with a blank value or blank type is skipped entirely, and no " AND " is
        // written for it.
        if (StringUtils.isBlank(condition.getValue()) || StringUtils.isBlank(condition.getType()))
            continue;

        // " AND " is written before the switch, so every branch must append some predicate.
        // Branches that cannot build a real one append " 1 = 1 " to keep the text valid.
        queryString.append(" AND ");
        // Формируем запрос к БД в зависимости от вида условия
        CheckQueryType type = CheckQueryType.valueOf(condition.getType());
	    switch (type) {
            case CashDeckNumber:
                // The value is a comma list of numbers: "3,7" binds [3, 7], giving receipts from
                // cash desks 3 or 7. Non-numeric text makes getConditionLongValues throw
                // NumberFormatException out of this method.
                queryString.append("p.shift.cashNum IN (:cashNum)");
                paramsMap.put("cashNum", getConditionLongValues(condition));
            break;
            case ShiftNumber:
                // Uses the same comma-list parsing as the cash-desk case, applied to the shift
                // number.
                queryString.append("p.shift.numShift IN (:numShift)");
                paramsMap.put("numShift", getConditionLongValues(condition));
            break;
            case StoreNumber:
                // Uses the same comma-list parsing, applied to the shop index of the shift.
                queryString.append("p.shift.shopIndex IN (:shopIndex)");
                paramsMap.put("shopIndex", getConditionLongValues(condition));
            break;
            case TabNumber:
                // Tab numbers are compared as strings, without any parsing, against the user of
                // the receipt's session.
                queryString.append("p.session.user.tabNum IN (:tabNumbers)");
                paramsMap.put("tabNumbers", getConditionStringValues(condition));
            break;
            case PaymentType:
                log.debug("[OperDay] Try to find checks by payment type. paymentType={}", condition.getValue());
                // The payment alias comes from paymentQuery; the flag set below makes the join
                // appear.
                queryString.append(" payment.paymentType IN (:paymentType)");
                // Each listed value is cut to its text after the last dot, so "a.b.X" binds "X".
                // The comparison therefore uses simple class names.
                paramsMap.put("paymentType", getConditionStringValuesForPaymentType(condition));
                // Нужно присоединить к основной таблице таблицу оплат
                includePaymentQuery = true;
            break;

            case DiscountCardNumber:
                // The card alias needs cardsQuery, so the flag is raised before the predicate text
                // is written.
                includeCardsQuery = true;
                queryString.append("card.number IN (:card)");
                paramsMap.put("card", getConditionStringValues(condition));
            break;
            case CheckBarCode:
                String barCodeStr = condition.getValue();
                DocumentNumber barcode = null;
                try {
                    // DocumentNumber.parseDocumentNumber splits the scanned code into cash desk,
                    // shift, document number and document date.
                    barcode = DocumentNumber.parseDocumentNumber(barCodeStr);
                    if (barcode == null || !barcode.isFull()) {
                        log.error("Invalid input barcode: {}", barCodeStr);
                        paramsMap.clear();
                        // An unusable barcode empties the parameter map and returns a clause
                        // without joins or earlier conditions. The whole search then matches
                        // nothing instead of ignoring this one condition.
                        return " WHERE 1 = 0 ";
                    }
                    // Вытаскиваем фрагменты этого полученного штрих-кода в удобном виде с названиями
                    queryString.append("p.shift.cashNum = :barcodeCashNum and p.shift.numShift = :barcodeNumShift and p.number = :number and p.dateCommit >= :startDate and p.dateCommit < :endDate");
                    // Four exact matches plus a date window below identify one receipt; the store
                    // is not part of the match.
                    paramsMap.put("barcodeCashNum", barcode.getCashNumber());
                    paramsMap.put("barcodeNumShift", barcode.getShiftNumber());
                    paramsMap.put("number", barcode.getDocumentNumber());
                    paramsMap.put("startDate", barcode.getDocumentDate());

                    // Чек ищется в пределах суток с даты документа
                    Calendar endDate = Calendar.getInstance();
                    // endDate is the document date plus one calendar day. A document date at
                    // midnight gives a window covering exactly that day, from midnight inclusive
                    // to the next midnight exclusive.
                    endDate.setTime(barcode.getDocumentDate());
                    endDate.add(Calendar.DAY_OF_YEAR, 1);
                    paramsMap.put("endDate", new Date(endDate.getTimeInMillis()));
                    // This break is reached only when parsing succeeded. An exception skips it and
                    // falls through to the check-number case.
                    break;
                } catch (Exception e) {
                    // Only the exception text is logged; the stack trace is dropped.
                    log.error(e.toString());
                }
                // Если штрих-код разобрать не удалось, условие строится по номеру чека
            case CheckNumber:
                // Reached directly for CheckNumber, or by fall-through from a barcode that threw
                // while parsing. In the fall-through case, the raw barcode text is parsed as a
                // comma list of numbers.
                queryString.append("p.number IN (:checkNum)");
                paramsMap.put("checkNum", getConditionLongValues(condition));
            break;
            case Product:
                log.debug("[OperDay] Try to find checks by product in positions. product={}", condition.getValue());
                // A receipt matches when any one of its positions has a listed product item.
                // DISTINCT in the callers removes repeated rows.
                queryString.append(" position.product.item IN (:productItem)");
                paramsMap.put("productItem", getConditionStringValues(condition));
                includePositionQuery = true;
            break;
            case PositionSum:
                log.debug("[OperDay] Try to find checks by sum of position. Sum={}", condition.getValue());
                // The value is split on commas into [operator, amount], for example ">=,12.34".
                List<String> positionSumValues = getConditionStringValues(condition);
                if (CollectionUtils.isEmpty(positionSumValues))
                  break;
                // positionSumValues.get(0) is spliced directly into the query text, so it must
                // match COMPARISON_OPERATOR; the amount is positionSumValues.get(1), and a list
                // with one element throws IndexOutOfBounds.
                if (!isComparisonOperator(positionSumValues.get(0))) {
                    log.error("findChecks: Unknown comparison operator! Ignoring...");
                    queryString.append(" 1 = 1 ");
                    break;
                }
                // The operator is spliced into the text, giving for example "
                // position.sum>=:positionSum". The whitelist check above is what allows this.
                queryString.append(" position.sum");
                // Первое значение - оператор сравнения, второе - сумма в целых единицах,
                // которая переводится в сотые доли
                queryString.append(positionSumValues.get(0));
                queryString.append(":positionSum");
                String sumStr = positionSumValues.get(1);
                // Double.valueOf also accepts forms such as "1e2"; text that is not a number
                // throws NumberFormatException out of this method.
                Double sumDbl = Double.valueOf(sumStr);
                // Sum entered in whole units is converted to hundredths by moving the decimal point
                // of its shortest decimal form: "12.34" gives 1234.
                BigDecimal sum = BigDecimal.valueOf(sumDbl).movePointRight(2);
                // longValue drops digits beyond hundredths: "1.239" becomes 123.9, which is then
                // stored as 123.
                paramsMap.put("positionSum", sum.longValue());
                // Matching compares single positions, so "> 100" finds receipts having at least
                // one position above 100, not receipts whose positions add up to more.
                includePositionQuery = true;
            break;
            case PositionDiscountSum:
                log.debug("[OperDay] Try to find checks by sum of discount of position. Sum={}", condition.getValue());
                List<String> positionDiscountValues = getConditionStringValues(condition);
                if (CollectionUtils.isEmpty(positionDiscountValues))
                    break;
                if (!isComparisonOperator(positionDiscountValues.get(0))) {
                    log.error("findChecks: Unknown comparison operator! Ignoring...");
                    queryString.append(" 1 = 1 ");
                    break;
                }
                // The same operator-and-amount scheme as the position sum, applied to each
                // position's discount sum.
                queryString.append(" position.sumDiscount");
                // Первое значение - оператор сравнения, второе - сумма в целых единицах,
                // которая переводится в сотые доли
                queryString.append(positionDiscountValues.get(0));
                queryString.append(":positionSumDiscount");
                String sumStrDiscount = positionDiscountValues.get(1);
                Double sumDblDiscount = Double.valueOf(sumStrDiscount);
                // The amount is converted to hundredths as in the position-sum case: "5" becomes
                // 500.
                BigDecimal sumDiscount = BigDecimal.valueOf(sumDblDiscount).movePointRight(2);
                paramsMap.put("positionSumDiscount", sumDiscount.longValue());
                includePositionQuery = true;
            break;
        // This compares the receipt's own discount total, so no join flag is raised.
        case DiscountSum:
                log.debug("[OperDay] Try to find checks by sum of discount. Sum={}", condition.getValue());
                List<String> discountSumValues = getConditionStringValues(condition);
                if (CollectionUtils.isEmpty(discountSumValues))
                    break;
                if (!isComparisonOperator(discountSumValues.get(0))) {
                    log.error("findChecks: Unknown comparison operator! Ignoring...");
                    queryString.append(" 1 = 1 ");
                    break;
                }
                // Compares against the receipt's stored discountValueTotal in hundredths, using
                // the whitelisted operator.
                queryString.append(" p.discountValueTotal");
                // Первое значение - оператор сравнения, второе - сумма в целых единицах,
                // которая переводится в сотые доли
                queryString.append(discountSumValues.get(0));
                queryString.append(":discountSum");
                String discountSumStr = discountSumValues.get(1);
                Double discountSumDbl = Double.valueOf(discountSumStr);
                BigDecimal discountSum = BigDecimal.valueOf(discountSumDbl).movePointRight(2);
                paramsMap.put("discountSum", discountSum.longValue());
            break;
            case ProductItemOrBarcode:
                log.debug("[OperDay] Try to find checks by product item or barcode in positions. product item or barcode = {}", condition.getValue());
                // One parameter list serves both IN tests, so each value is tried as an item and
                // also as a barcode.
                queryString.append(" (position.product.item IN (:productItemOrBarcode) OR position.product.barCode IN (:productItemOrBarcode))");
                paramsMap.put("productItemOrBarcode", getConditionStringValues(condition));
                includePositionQuery = true;
            break;
            case BankId:
                log.debug("[OperDay] Try to find checks by Bank id. BankId={}", condition.getValue());
                // A receipt matches when any of its payment transactions carries one of the listed
                // bank ids.
                queryString.append(" transaction.bankid IN (:bankids)");
                paramsMap.put("bankids", getConditionStringValues(condition));
                // Нужно присоединить к основной таблице таблицу транзакций
                includeTransactionQuery = true;
            break;
            case ResultServerCode:
                log.debug("[OperDay] Try to find checks by result server code. ResultServerCode={}", condition.getValue());
                queryString.append(" transaction.resultCode IN (:resultCodes)");
                // Result codes are parsed as numbers, unlike the other transaction fields, which
                // are compared as strings.
                paramsMap.put("resultCodes", getConditionLongValues(condition));
                // Нужно присоединить к основной таблице таблицу транзакций
                includeTransactionQuery = true;
            break;
			case TerminalNumber:
			    log.debug("[OperDay] Try to find checks by terminal number. terminalNumbers={}", condition.getValue());
			    // Terminal ids are compared as strings against the joined transaction.
			    queryString.append(" transaction.terminalId IN (:terminalNumbers)");
			    paramsMap.put("terminalNumbers", getConditionStringValues(condition));
			    // Нужно присоединить к основной таблице таблицу транзакций
			    includeTransactionQuery = true;
			break;
            case AuthCode:
                log.debug("[OperDay] Try to find checks by authorization code. AuthCodes={}", condition.getValue());
                // Authorization codes are compared as strings against the joined transaction.
                queryString.append(" transaction.authCode IN (:authcodes)");
                paramsMap.put("authcodes", getConditionStringValues(condition));
                includeTransactionQuery = true;
            break;
            case ResponseCode:
                log.debug("[OperDay] Try to find checks by response code. ResponseCode={}", condition.getValue());
                // Response codes are compared as strings, separately from the numeric result code
                // above.
                queryString.append(" transaction.responseCode IN (:responseCodes)");
                paramsMap.put("responseCodes", getConditionStringValues(condition));
                // Нужно присоединить к основной таблице таблицу транзакций
                includeTransactionQuery = true;
            break;
            case BankCardNumber:
                log.debug("[OperDay] Try to find checks by card number. CardNumber={}", condition.getValue());
                // LIKE with no wildcard in the literal acts as an equality test on the
                // discriminator. Card numbers are matched only on bank-card transactions.
                queryString.append(" (transaction.cardNumber IN (:bankCardNumbers) AND transaction.discriminator LIKE 'BankCardPaymentEntity')");
                paramsMap.put("bankCardNumbers", getConditionStringValues(condition));
                // Нужно присоединить к основной таблице таблицу транзакций
                includeTransactionQuery = true;
            break;
            case ChildrenCardNumber:
                log.debug("[OperDay] Try to find checks by card number. CardNumber={}", condition.getValue());
                // The same pattern as bank cards, restricted to the ChildrenCardPaymentEntity
                // discriminator.
                queryString.append(" (transaction.cardNumber IN (:childrenCardNumbers) AND transaction.discriminator LIKE 'ChildrenCardPaymentEntity')");
                paramsMap.put("childrenCardNumbers", getConditionStringValues(condition));
                // Нужно присоединить к основной таблице таблицу транзакций
                includeTransactionQuery = true;
            break;            
            case ProductType:
                log.debug("[OperDay] Try to find checks by product type. Type={}", condition.getValue());
                // Here the value is a single plugin id, not a comma list.
                String pluginId = condition.getValue();
                // The plugin list is fetched from the product type manager each time this
                // condition is built.
                List<XmlProductTypePluginVO> plugins = productTypeManager.getProductTypesWithProperties();
                // A blank pluginId or no registered plugins adds no condition: " 1 = 1 " keeps
                // the AND chain valid.
                if (CollectionUtils.isEmpty(plugins) || StringUtils.isBlank(pluginId)) {
                    queryString.append(" 1 = 1 ");
                    break;
                }
                // If no plugin has the requested id, className stays empty and the predicate
                // compares the discriminator with "".
                String className = "";
                for (XmlProductTypePluginVO plugin : plugins) {
                    if( pluginId.equals(plugin.getId())){
                        className = plugin.getClassName();
                        break;
                    }
                }
                // The product alias comes from productQuery, which needs the position join; both
                // flags are set below.
                queryString.append(" product.discriminator=:productType ");
                paramsMap.put("productType", className);
                includePositionQuery = true;
                includeProductQuery  = true;
                break;
            case GiftCardNumber:
                log.debug("[OperDay] Try to find checks by card number. CardNumber={}", condition.getValue());
                // The gift-card restriction is applied on the payment's paymentType with a literal
                // LIKE, not on a transaction discriminator.
                queryString.append(" (payment.cardNumber IN (:giftCardNumbers) AND payment.paymentType LIKE 'GiftCardPaymentEntity')");
                paramsMap.put("giftCardNumbers", getConditionStringValues(condition));
                // Нужно присоединить к основной таблице таблицу оплат
                includePaymentQuery = true;
            break;
            case BonusCardNumber:
                log.debug("[OperDay] Try to find checks by card number. CardNumber={}", condition.getValue());   
                // The subquery selects bonus-card payment ids with the listed card numbers, and
                // the joined payment must be one of them.
                queryString.append(" payment.id IN "
                + "(SELECT bonus.id FROM ODBonusCardPaymentEntity bonus "
                + "WHERE bonus.cardNumber IN (:bonuscardnumbers))");
                paramsMap.put("bonuscardnumbers", getConditionStringValues(condition));
                includePaymentQuery = true;
            break;
            // Работаем с коммитнутыми == проведенными чеками!!!
            case CheckCommitBeginDate:
                // The expected format is "yyyy-MM-dd HH:mm:ss". Text that does not parse gives
                // null, and the condition is then ignored through " 1 = 1 ".
                Date beginDate = formatTimeDate(condition.getValue());
                if ( beginDate == null ) {
                    queryString.append(" 1 = 1 ");
                } else {
                    // The lower bound is inclusive and uses the commit date.
                    queryString.append("p.dateCommit >= :CheckCommitBeginDate");
                    paramsMap.put("CheckCommitBeginDate", beginDate);
                }
            break;
            case CheckCommitEndDate:
                // The end date is parsed with the same formatTimeDate rules as the begin date.
                Date endDate = formatTimeDate(condition.getValue());
                if ( endDate == null ) {
                    queryString.append(" 1 = 1 ");
                } else {
                    // The upper bound is inclusive down to the second given. A date without a time
                    // part fails to parse, and the bound is then dropped.
                    queryString.append("p.dateCommit <= :CheckCommitEndDate");
                    paramsMap.put("CheckCommitEndDate", endDate);
                }
            break;
            case CheckType:
                log.debug("[OperDay] Try to find checks by check type. checkType={}", condition.getValue());
                // The value is a comma list of Check.CheckStatus names in any letter case, for
                // example "check,cancel_check".
                List<String> checkTypeValues = getConditionStringValues(condition);
                if (CollectionUtils.isEmpty(checkTypeValues))
                  break;
                // The types are alternatives: registered sales, registered returns, cancelled
                // receipts of either operation.
                StringBuffer checkTypeBuf = new StringBuffer(" (");
                for (String cType : checkTypeValues) {
                    // toUpperCase lets "refund_check" match REFUND_CHECK. A name that is not a
                    // constant throws IllegalArgumentException.
                    Check.CheckStatus cStatus = Check.CheckStatus.valueOf(cType.toUpperCase());
		    switch (cStatus) {
                        case CHECK:
                            // CHECK and REFUND_CHECK share the "checkstatus" parameter, and both
                            // bind it to Registered. They differ only in operationType: TRUE for
                            // sales, FALSE for returns.
                            checkTypeBuf.append("(p.checkStatus = :checkstatus AND p.operationType = TRUE)");
                            paramsMap.put("checkstatus",ODCheckStatus.Registered);
                            checkTypeBuf.append(" OR ");
                        break;
                        case REFUND_CHECK:
                            checkTypeBuf.append("(p.checkStatus = :checkstatus AND p.operationType = FALSE)");
                            paramsMap.put("checkstatus",ODCheckStatus.Registered);
                            checkTypeBuf.append(" OR ");
                        break;
                        case CANCEL_CHECK:
                            // A cancelled receipt matches whether it was a sale or a return.
                            checkTypeBuf.append("p.checkStatus = :cancelstatus");
                            paramsMap.put("cancelstatus",ODCheckStatus.Cancelled);
                            checkTypeBuf.append(" OR ");
                        break;
                    }   
                }
                // Убираем последний " OR "
                checkTypeBuf.replace(checkTypeBuf.length()-4, checkTypeBuf.length(), ")");
                queryString.append(checkTypeBuf);
            break;
            case CheckSum:
                log.debug("[OperDay] Try to find checks by check sum. Sum={}", condition.getValue());
                List<String> checkSumValues = getConditionStringValues(condition);
                if (CollectionUtils.isEmpty(checkSumValues))
                  break;
                if (!isComparisonOperator(checkSumValues.get(0))) {
                    log.error("findChecks: Unknown comparison operator! Ignoring...");
                    queryString.append(" 1 = 1 ");
                    break;
                }
                // Compares the receipt's final sum, stored in hundredths, so no join is needed.
                queryString.append(" p.checkSumEnd");
                // Первое значение - оператор сравнения, второе - сумма в целых единицах,
                // которая переводится в сотые доли
                queryString.append(checkSumValues.get(0));
                queryString.append(":purchaseSum");
                String sumStrCheck = checkSumValues.get(1);
                Double sumDblCheck = Double.valueOf(sumStrCheck);
                BigDecimal sumCheck = BigDecimal.valueOf(sumDblCheck).movePointRight(2);
                // "99.9" becomes 9990 before binding.
                paramsMap.put("purchaseSum", sumCheck.longValue());
            break;
            case PaymentSum:
                log.debug("[OperDay] Try to find checks by payment sum. Sum={}", condition.getValue());
                List<String> paymentSumValues = getConditionStringValues(condition);
                if (CollectionUtils.isEmpty(paymentSumValues))
                    break;
                if (!isComparisonOperator(paymentSumValues.get(0))) {
                    log.error("findChecks: Unknown comparison operator! Ignoring...");
                    queryString.append(" 1 = 1 ");
                    break;
                }
                // A receipt matches when any single payment satisfies the comparison, not the
                // total of its payments.
                queryString.append(" payment.sumPay");
                // Первое значение - оператор сравнения, второе - сумма в целых единицах,
                // которая переводится в сотые доли
                queryString.append(paymentSumValues.get(0));
                queryString.append(":paymentSum");
                String sumStrPay = paymentSumValues.get(1);
                Double sumDblPay = Double.valueOf(sumStrPay);
                BigDecimal sumPay = BigDecimal.valueOf(sumDblPay).movePointRight(2);
                paramsMap.put("paymentSum", sumPay.longValue());
                // Нужно присоединить к основной таблице таблицу оплат
                includePaymentQuery = true;
            break;
            // Reached for CheckQueryType constants that have no case here. The condition is logged
            // and ignored.
            default:
		log.error("findChecks: Unknown filtering type! Ignoring...");
                queryString.append(" 1 = 1 ");
            break;
        }// end switch
    }// for (SearchArgumentVO condition : checkQuery)
}// if (checkQuery != null && checkQuery.length)
        // Теперь мы добавляем "куски" опциональной части.
        String clause = "";
        // Join fragments go in a fixed order, and each one is added at most once however many
        // conditions set its flag.
        clause += includePaymentQuery ? paymentQuery : "";
        clause += includePositionQuery ? positionQuery : "";
        clause +=  includeCardsQuery ? cardsQuery : "";
        clause += includeTransactionQuery ? transactionQuery : "";
        // productQuery joins the product of the "position" declared above.
        clause +=  includeProductQuery ? productQuery : "";
        // The returned text starts with the joins (if any) and then " WHERE 1 = 1 ...", so callers
        // append it directly after "FROM ODPurchaseEntity p".
        clause += queryString.toString();
        log.debug("[OperDay] Checks query string: {}", clause);
        return clause;
    }

    /** Проверка, что в условие поиска пришел допустимый оператор сравнения. */
    private static boolean isComparisonOperator(String operator) {
        // The whole string must be one operator, with optional surrounding whitespace: " >= "
        // passes, while ">= 1" or "; x" fail. Since the operator is spliced into the query,
        // anything else is rejected here.
        return operator != null && COMPARISON_OPERATOR.matcher(operator).matches();
    }
    
    // Long
    public static List<Long> getConditionLongValues(SearchArgumentVO condition) {
        // Values are split on commas without trimming, so "1, 2" fails on " 2" with
        // NumberFormatException. The value must not be null.
        List<Long> values = new ArrayList<Long>();
        for (String curValue : condition.getValue().split(",")) {
            values.add(Long.parseLong(curValue));
        }
        return values;
    }
    
    public static List<String> getConditionStringValuesForPaymentType(SearchArgumentVO condition) {
        List<String> values = new ArrayList<String>();
        for (String curValue : condition.getValue().split(",")) {
            // lastIndexOf returns -1 when there is no dot, so the whole value is kept: "X" stays
            // "X".
            curValue = curValue.substring(curValue.lastIndexOf(".") + 1);
            values.add(curValue);
        }
        return values;
    }
    
    // String
    public static List<String> getConditionStringValues(SearchArgumentVO condition) {
        // Values are kept exactly as typed, including spaces around commas.
        List<String> values = new ArrayList<String>();
        Collections.addAll(values, condition.getValue().split(","));
        return values;
    }
    
    // String
    public static List<String> getConditionStringValuesInLowerCase(SearchArgumentVO condition) {
        List<String> values = new ArrayList<String>();
        for (String curValue : condition.getValue().split(",")) {
            // toLowerCase here uses the JVM default locale.
            curValue = curValue.toLowerCase();
            values.add(curValue);    
        }
        return values;
    }

    /**
     * Превращение записей типа (сущностей) ODPurchase в объекты Check 
     */
    private List<Check> translatePurchases(List<ODPurchaseEntity> purchases, boolean onlyBasicInfo, Locale locale) {
        // The output keeps the order of the query results, which is newest commit date first in
        // the callers.
        List<Check> list = new LinkedList<Check>();
        for (ODPurchaseEntity p : purchases) {
            Check check = translatePurchase(p, onlyBasicInfo, locale);
            list.add(check);
        }
        return list;
    }
    
    /**
     * Превращение записей типа (сущностей) ODPurchaseTransaction в объекты Check: транзакции группируются по чекам
     */
    private Collection<Check> translateTransactions(List<ODPaymentTransactionEntity> transactions, Locale serverLocale) {
        // Keyed by purchase id, so transactions of one receipt end up in a single Check even when
        // the query returns them apart.
        Map<Long, Check> checksByPurchaseId = new HashMap<Long, Check>();
         
        for (ODPaymentTransactionEntity transaction : transactions) {

            Long id = transaction.getPurchase().getId();
            Check check = checksByPurchaseId.get(id);
            if (check != null) {
                check.transactions.add(getCheckPaymentTransaction(transaction, serverLocale));
            } else {
                // The first transaction of a receipt creates a basic Check and a fresh list. Later
                // transactions of the same receipt are appended to it.
                check = getCheck(transaction.getPurchase());
                check.transactions = new ArrayList<CheckPaymentTransaction>();
                check.transactions.add(getCheckPaymentTransaction(transaction, serverLocale));
                checksByPurchaseId.put(id, check);
            }
        }
        
        // Iteration follows HashMap order, so neither the query order nor the count of checks is
        // tied to the limit.
        return checksByPurchaseId.values();
    }
    
    /**
     * Get user FIO information, concatenate lastName firstName middleName.
     */
    private String getUserFIO(ODUserEntity user) {
        // Produces "Last First Middle" with single spaces, skipping null first or middle names:
        // last name "L" with first "F" and no middle gives "L F".
        StringBuilder result = new StringBuilder();
        result.append(user.getLastName());
        // Only null is skipped here; an empty first name still adds a trailing space.
        if (user.getFirstName() != null) {
            result.append(' ').append(user.getFirstName());
        }
        if (user.getMiddleName() != null) {
            result.append(' ').append(user.getMiddleName());
        }
        return result.toString();
    }
    
    /**
     * <p> Данный метод предназначен для того, чтобы превратить сущность типа
     * (в которой хранится информация по одному отдельному чеку) <code>ODPurchase</code>
     * в объект класса <code>Check</code>, который мы уже можем отобразить на форме.
     * </p>
     * <p>
     * <h3>Аргументы</h3>
     *  Принимаются следующие аргументы:
     * <dl>
     * <dt>p (<code>ODPurchaseEntity</code>)</dt>
     * <dd>сама сущность, в которой хранится информация по чеку.</dd>
     * <dt>onlyBasicInfo</dt>
     * <dd>краткий или полный вариант загрузки информации. Если false - вытаскивается
     * и подробная информация по чеку (позиции, скидки, карты, оплаты, транзакции).</dd>
     * </dl>
     * 
     * </p>
     * @see Check, CheckPayment, CheckPosition, ODPurchaseEntity,
     *      ODPaymentEntity, ODShiftEntity, ODSessionEntity,
     *      ODPositionEntity, ODUserEntity.
     */
    private Check translatePurchase(ODPurchaseEntity p, boolean onlyBasicInfo, Locale locale) {
      // Если входной аргумент NULL, результат так и останется null
      Check result = null;
      // The stopwatch is started only when debug logging is on, and the closing log reads it only
      // under the same condition.
      long stopWatch = 0;
      // Определяем, нужно ли формировать сообщение в логе, и если
      // да, то запускаем счетчик.
      if (log.isDebugEnabled()) {
        stopWatch = System.currentTimeMillis();
        log.debug(
                  "entering translatePurchase(ODPurchaseEntity, boolean). The arguments are: purchase [id: {}], onlyBasicInfo [{}]",
                  p == null ? "(NULL)" : p.getId(), onlyBasicInfo
        );
      }
      // A null purchase is logged and yields null; callers add that null to their lists.
      if (p != null) {
        // Создаем начальный результирующий объект Check.
        result = getCheck(p);
        // Нужно проверить, требуется ли для данного объекта
        // более подробная информация.
        if (!onlyBasicInfo) {
          // Позиции упорядочиваются по номеру
          SortedSet<ODPositionEntity> positions = new TreeSet<ODPositionEntity>(new Comparator<ODPositionEntity>() {
            // Positions are ordered ascending by number. The long difference is narrowed to int
            // for the compare result.
            @Override
            public int compare(ODPositionEntity o1, ODPositionEntity o2) {
              try {
                Long result = o1.getNumber() - o2.getNumber();
                return result.intValue();
              } catch (Exception e) {
                return 0;
              }
            }
          });
          // The sorted set feeds both position lists below, so both follow position number order.
          positions.addAll(p.getPositions());
          // Позиции
          result.positions = translatePositions(positions);
          // Скидки
          result.discountCollection = translatePositionsToAdvActionsList(p);
          // A second view of the same positions, formatted for the discount panel.
          result.discountInPositions = translatePositionsForDiscounts(positions);
          // Карты
          result.cardCollection = getCheckCards(p, locale);
          // Оплаты
          result.payments = translatePayments(p.getPayments(),
              locale);
          // Банковские транзакции
          result.transactions = getPaymentTransactions(p.getTransactions(), locale);
        }
      } else {
        // The caller gets null, which translatePurchases places in its list as is.
        log.error("The argument is NULL! So, NULL will be returned!");
      }
      // Пишем в лог и возвращаем результат.
      if (log.isDebugEnabled()) {
        // String.format is used because the elapsed time needs two-decimal seconds, which slf4j
        // placeholders do not format.
        log.debug(String.format(
                                "leaving translatePurchase(ODPurchaseEntity, boolean). The result is : check [number: %s, cash-num: %s, shift-num: %s, date-commit: %s, date-create: %s]; It took %.2f [sec.] to process the request",
                                //
                                result == null ? "(NULL)"
                                    : result.number,
                                //
                                result == null ? "(NULL)"
                                    : result.cashDeskNumber,
                                //
                                result == null ? "(NULL)"
                                    : result.shiftNumber,
                                //
                                result == null ? "(NULL)"
                                    : result.date == null ? "(null)"
                                    : String.format("%tD %<tT", result.date),
                                //
                                result == null ? "(NULL)"
                                    : result.dateCreate == null ? "(null)"
                                    : String.format("%tD %<tT", result.dateCreate),
                                //
                                (System.currentTimeMillis() - stopWatch) / 1000.0)
        );
      }
      return result;
    }
    /**
     * Формируем минимальный объект Check
     */
    private Check getCheck(ODPurchaseEntity p){
        // Fills only header fields, with no positions, payments or cards. This is what
        // translatePurchase returns when onlyBasicInfo is true.
        Check result = new Check();
        // The shift is dereferenced without a check, so a purchase without a shift throws a
        // NullPointerException here.
        ODShiftEntity shift = p.getShift();
        // Установка общих параметров
        result.id = p.getId();
        result.cashDeskNumber = shift.getCashNum();
        result.date = p.getDateCommit();
        result.dateCreate = p.getDateCreate();
        // Amounts are kept twice: as formatted strings for display and as raw values for sorting
        // or sums on the client.
        result.discount   = FormatHelper.formatCurrency(p.getDiscountValueTotal());
        result.discountValueTotal = p.getDiscountValueTotal();
        // The user's full name from getUserFIO is shortened by FormatUtil.shortName.
        result.FIO = FormatUtil.shortName(getUserFIO(p.getSession().getUser()));
        // This reads the same session user as the line above, so a receipt needs a session with a
        // user.
        result.tabNumber = p.getSession().getUser().getTabNum();
        result.number = p.getNumber();
        result.shiftNumber = shift.getNumShift();
        result.store = shift.getShopIndex();
        result.sum = FormatHelper.formatCurrency(p.getCheckSumEnd());
        result.checkSumEnd = p.getCheckSumEnd();
        // Статус чека
        result.status = getCheckStatus(p);        
        
        // The status comes from getCheckStatus, which combines the deleted and operation-type
        // flags.
        return result;
    }
    
    /**
     * получает карты покупателя из системы Карт и приводит их в
     * соответствие с существующими по транзакции.
     * @param purchase - сущность транзакции
     */
    private List<Card> getCheckCards(ODPurchaseEntity purchase, Locale locale){
      // The card list is built in several stages: receipt-based maps merged by card number, then
      // other card lists appended, then bonus entries replace cards with the same number.
      List<Card> result = new LinkedList<Card>();
      // Timing runs always, but is only logged at debug level.
      long stopWatch = System.currentTimeMillis();
      if (purchase != null) {
          // These three maps are built before the try, so an exception in the coupon or external
          // lookups leaves this method instead of being logged below.
          HashMap<String, Card> giftCards = getGiftCardsFromCheck(purchase, locale);
          HashMap<String, Card> coupons = couponsFromCheck(purchase, locale);
          HashMap<String, Card> externalCards = getExternalCardsFromCheck(purchase, locale);
          
          // Failures from the cards module or the loyalty provider are caught below; the cards
          // added up to that point are kept.
          try {
            // Internal cards form the base map. Gift, coupon and external cards are folded into it
            // by card number, so a number present in both keeps one Card.
            HashMap<String, Card> clientCards = getClientCardsFromCheck(purchase, internalCardsAccountProsessingManager, locale);
            // For a shared number, mergeCards keeps the internal card and fills only its empty
            // text fields from the gift card. A new number is inserted as is.
            for (String cardNumber : giftCards.keySet()) {
                if (clientCards.containsKey(cardNumber)) { 
                    // TODO Объединять по другому! Смысл информации потеряется!!!!
                    clientCards.put(cardNumber, mergeCards(clientCards.get(cardNumber), giftCards.get(cardNumber)));
                } else {
                    clientCards.put(cardNumber, giftCards.get(cardNumber));
                }
            }
            // Coupons are merged by number in the same way, after the gift cards.
            for (String cardNumber : coupons.keySet()) {
                if (clientCards.containsKey(cardNumber)) { 
                    // TODO Объединять по другому! Смысл информации потеряется!!!!
                    clientCards.put(cardNumber, mergeCards(clientCards.get(cardNumber), coupons.get(cardNumber)));
                } else {
                    clientCards.put(cardNumber, coupons.get(cardNumber));
                }
            }
            // External cards are merged last; a coupon and an external card with the same number
            // collapse into the one already present.
            for (String cardNumber : externalCards.keySet()) {
                if (clientCards.containsKey(cardNumber)) { 
                    // TODO Объединять по другому! Смысл информации потеряется!!!!
                    clientCards.put(cardNumber, mergeCards(clientCards.get(cardNumber), externalCards.get(cardNumber)));
                } else {
                    clientCards.put(cardNumber, externalCards.get(cardNumber));
                }
            }
            // Теперь все объединилось.
            result.addAll(clientCards.values());
            // Надо добавить бонусы из чека.
            // Метод возвращает пустую коллекцию, если бонусов нет
            result.addAll(getSberbankBonuses(purchase, locale));
            // CFTGiftCards
            result.addAll(getCFTGiftCardsFromCheck(purchase, locale));
            
            // The internal-card map is passed in so the bonus entries can borrow the holder name.
            // Entries without a card number are dropped from the returned collection.
            Collection<Card> plastekCards = getPlastekBonuses(purchase, locale, clientCards);
            // These numbers mark receipt cards that the bonus entries will replace.
            Set<String> plastekCardNumbers = new HashSet<String>();
            Iterator<Card> plastekIt = plastekCards.iterator();
            while (plastekIt.hasNext())
            {
              Card card = plastekIt.next();
              // Only entries with a non-null cardID survive; others are removed through the
              // iterator so the later addAll skips them.
              if (null != card
                  && null != card.cardID)
              {
                plastekCardNumbers.add(card.cardID);
              }
              else
              {
                // Iterator removal needs a modifiable list. When the provider returns the shared
                // empty list, there is nothing to iterate, so no removal happens.
                plastekIt.remove();
              }
            }
            
            
            // The same filtering applies to the second loyalty bonus source, which also borrows
            // names and holders from internal cards.
            Collection<Card> setCards = getSetBonuses(purchase, locale, clientCards);
            Set<String> setCardNumbers = new HashSet<String>();
            Iterator<Card> setIt = setCards.iterator();
            while (setIt.hasNext())
            {
              Card card = setIt.next();
              if (null != card
                  && null != card.cardID)
              {
                setCardNumbers.add(card.cardID);
              }
              else
              {
                setIt.remove();
              }
            }
            
            
            // Убираем пустые карты и карты, которые будут заменены бонусными
            Iterator<Card> resultIt = result.iterator();
            // This drops null cards and cards without numbers, and also any card whose number has
            // a bonus entry. For example, internal card "123" with a bonus entry for "123" leaves
            // only the bonus entry.
            while (resultIt.hasNext())
            {
              Card card = resultIt.next();
              // The appended lists from the first bonus lookup and from gift-card payments can
              // also be removed here when their numbers collide.
              if (null == card
                  || null == card.cardID
                  || plastekCardNumbers.contains(card.cardID)
                  || setCardNumbers.contains(card.cardID))
              {
                resultIt.remove();
              }
              
            }
            // Bonus entries come last in the list, after the merged and appended cards.
            result.addAll(plastekCards);
            result.addAll(setCards);
          } catch (Exception e) {
            // An exception anywhere after the three maps were built stops the merge, and result
            // keeps only what was already added.
            log.error("[OperDay] Couldn't get information from Cards module via WebService.", e);
          }
      } else {
            // No card lookups are made for a null purchase, and the empty list is returned.
            log.error("The argument is NULL -> so an empty list will be returned!");
          }
      // Пишем лог, если требуется
      if (log.isDebugEnabled()) {
        // result.toString() is built only when debug is on, which keeps large card lists off the
        // normal path.
        log.debug(
                "leaving getCheckCards(ODPurchaseEntity). The result size is: {}; cards = {}; It took {} [ms] to process the request",
                result.size(), result.toString(), System.currentTimeMillis() - stopWatch
        );
      }
      // The list is a fresh LinkedList, so callers may modify it.
      return result;
    }
    
    
    
    /**
     * Внутренний класс для удобной вырезки аттрибутов, которые идентифицируют чек.
     */
    private static class ReceiptAttributes
    {
      /**
       * -1 marks a value that could not be read; the loyalty provider receives it unchanged.
       */
      long shop = -1;
      /**
       * Like shop, stays -1 if the shift or its cash number cannot be read.
       */
      long cash = -1;
      /**
       * Like shop, stays -1 if the shift or its shift number cannot be read.
       */
      long shift = -1;
      /**
       * Like shop, stays -1 if the purchase number cannot be read.
       */
      long number = -1;
      /**
       * Null when the purchase has no commit date, as with postponed receipts.
       */
      Date operationTime = null;
      
      /**
       * Adjusts receipt attributes cutted from given ODPurchase instance.
       * Note, that returning data object may contain either valid (as code part) data or auxiliary initial value
       * (for fields of primitive type) and null (for those of reference(object) type.
       * So, no need to handle exceptions here.
       */
      static ReceiptAttributes create(ODPurchaseEntity purchase){
        // Each field is read in its own try, so a missing shift only leaves shop, cash and shift
        // at -1 while number is still read.
        ReceiptAttributes res = new ReceiptAttributes();
        // A NullPointerException from a missing shift is logged as a warning and leaves the
        // default.
        try{
          res.shop = purchase.getShift().getShopIndex();
        }catch(Exception e){
          log.warn("Could not get shop number from ODPurchase\n{}", purchase);
        }try{
          res.cash = purchase.getShift().getCashNum();
        }catch(Exception e){
          log.warn("Could not get cash number from ODPurchase\n{}", purchase);
        }try{
          res.shift = purchase.getShift().getNumShift();
        }catch(Exception e){
          log.warn("Could not get shift number from ODPurchase\n{}", purchase);
        }try{
          res.number = purchase.getNumber();
        }catch(Exception e){
          log.warn("Could not get purchase number from ODPurchase\n{}", purchase);
        }
        // This read has no try, because getDateCommit on the purchase itself is expected to
        // succeed.
        res.operationTime = purchase.getDateCommit();
        
        // The object is returned even when every read failed, and then holds four -1 values and a
        // null time.
        return res;
      }
    }
    
    /**
     * Get list of Cards with information about transaction of "sberbank bonuses".
     * 
     * @param purchase to get information from
     * @return list of Cards with bonus information transaction, empty list else
     */
    private List<Card> getSberbankBonuses(ODPurchaseEntity purchase, Locale locale) {
      // Builds one Card per bonus transaction the loyalty provider returns for the receipt's shop,
      // cash, shift, number and commit time.
      List<Card> result = null;
      // Without a provider the result is the immutable empty list.
      if(loyTransactionProvider != null) {        
        // The receipt identity is extracted once, and its -1 defaults go to the provider
        // unchanged.
        ReceiptAttributes receiptAttributes = ReceiptAttributes.create(purchase);
        // The provider's list is used without a null check.
        List<LoyBonusSberbankTransactionVO> list =
                    loyTransactionProvider.getBonusSberbankTransactions(
                              receiptAttributes.shop,
                              receiptAttributes.cash,
                              receiptAttributes.shift,
                              receiptAttributes.number,
                              receiptAttributes.operationTime );
        // Only a non-empty list creates a modifiable result, sized to the transactions.
        if (!list.isEmpty()) {
            result = new ArrayList<Card>(list.size());
            for (LoyBonusSberbankTransactionVO tx : list) {
              Card card = new Card();
              // The account name shows the localized transaction-id label followed by the
              // transaction id, and the account number shows the terminal the same way.
              card.accountName = ResourceBundleWorker.getLocalValue("receipt.card.sberbank-bonus.transaction-id", locale)
                      + ": " + tx.getTransactionId();
              card.accountNumber = ResourceBundleWorker.getLocalValue("receipt.card.sberbank-bonus.terminal-id", locale)
                      + ": " + tx.getTerminal();
              card.cardHolder = "";
              // The card number comes from getPan4. getCheckCards matches it against receipt card
              // numbers when removing replaced cards.
              card.cardID = tx.getPan4();
              card.cardName = ResourceBundleWorker.getLocalValue("receipt.card.sberbank-bonus.card-name", locale);
              card.type = Card.CardType.BONUS_SBERBANK;
              // The bonus change amount is formatted like other currency values.
              card.num = FormatHelper.formatCurrency(tx.getBnsChange());
              result.add(card);
            }
        }else{
          // The shared empty list is immutable. getCheckCards only reads it through addAll and its
          // iterator.
          result = Collections.<Card>emptyList();
        }
      }else{
        // A missing provider gives the same immutable empty list.
        result = Collections.<Card>emptyList();
      }
      return result;
    }
    
    /**
     * Get list of Cards with information about "set10 bonuses".
     * 
     * @param purchase to get information from
     * @return list of Cards with bonus information transaction, empty list (but not NULL!) else
     */
    private List<Card> getSetBonuses(ODPurchaseEntity purchase, Locale locale, Map<String, Card> internalCards) {
      // Reads a single loyalty transaction for the receipt and turns each bonus tied to a discount
      // card into a Card of type INTERNAL_CARD.
      List<Card> result = null;
      long stopWatch = System.currentTimeMillis();
      if(log.isTraceEnabled()){
        log.trace("entering getSetBonuses(ODPurchaseEntity, Locale, Map). The arguments are: purchase [{}], locale [{}], internalCards [{}]", purchase, locale, internalCards);
      }
      
      
      
      // A null purchase or a missing provider is logged, and the method ends with the empty list
      // at the bottom.
      if(purchase != null){
        if(loyTransactionProvider != null) {
          // The receipt identity comes from ReceiptAttributes, so unreadable fields reach the
          // provider as -1.
          ReceiptAttributes receiptAttributes = ReceiptAttributes.create(purchase);
          // Unlike the other two lookups, this returns one transaction object whose bonuses are
          // read below.
          LoyTransactionVO loyTx = loyTransactionProvider.getLoyTransaction(receiptAttributes.shop, receiptAttributes.cash, receiptAttributes.shift, receiptAttributes.number, receiptAttributes.operationTime);
          // A null transaction or one without bonuses leaves result null, which the final check
          // replaces with the empty list.
          if(loyTx != null && !loyTx.getBonuses().isEmpty()){
            result = new LinkedList<Card>();
            for(LoyBonusVO bonus : loyTx.getBonuses()){
              // Bonuses with no discount card are skipped, so the list may be shorter than
              // getBonuses.
              if(bonus != null && bonus.getDiscountCard() != null){
                Card card = new Card();
                card.cardID = bonus.getDiscountCard();
                // Name and holder are taken from the matching internal card when one exists;
                // otherwise they are empty strings.
                Card internalCard = internalCards == null ? null : internalCards.get(card.cardID);
                if(internalCard != null && internalCard.cardName != null){
                  card.cardName = internalCard.cardName;
                }else{
                  card.cardName = "";
                }
                if(internalCard != null && internalCard.cardHolder != null){
                  card.cardHolder = internalCard.cardHolder;
                }else{
                  card.cardHolder = "";
                }
                card.accountNumber = "";
                // The account name shows the loyalty action name, and the amount goes into num.
                card.accountName = bonus.getActionName();
                card.num = FormatHelper.formatCurrency(bonus.getBonusAmount());
                // Typed INTERNAL_CARD, so it looks like an internal card while replacing the
                // receipt entry with the same number.
                card.type = Card.CardType.INTERNAL_CARD;
                card.location = "";
                // The sale time is written as ISO date, time and milliseconds; a missing sale time
                // gives an empty string.
                card.dateTime = loyTx.getSaleTime() == null ? "" : String.format("%1$tF %1$tT.%1$tL", loyTx.getSaleTime());
                result.add(card);
              }
            }
          }else{
            // Receipts without bonuses are common, so this is logged at trace level.
            log.trace("SET10 bonuses were not used|accumulated while processing the receipt [{}]", purchase);
          }
        }else{
          log.warn("getSetBonuses: failed to gain access to the loy-tx provider! So, an empty collection will be returned!");
        }
      }else{
        log.warn("getSetBonuses: NULL was passed as the argument! So, an empty collection will be returned!");
      }
      
      // Callers never get null. Every path that built nothing ends with the immutable empty list.
      if(result == null){
        result = Collections.<Card>emptyList();
      }
      
      log.trace("leaving getSetBonuses(ODPurchaseEntity, Locale, Map). The result is: {}; it took {} [ms]", result, System.currentTimeMillis() - stopWatch);
      return result;
    }

    
    
    
     /**
     * Get list of Cards with information about plastek bonus transactions.
     * 
     * @param purchase to get information from
     * @return list of Cards with bonus information transaction, empty list (but not NULL!) else
     */
    private List<Card> getPlastekBonuses(ODPurchaseEntity purchase, Locale locale,
                                         Map<String, Card> internalCards) {
      // Builds one BONUS_PLASTEK card per bonus transaction returned by the loyalty provider. The
      // holder name is borrowed from the internal card with the same number.
      List<Card> result = null;
      long stopWatch = System.currentTimeMillis();
      log.trace(
              "entering getPlastekBonuses(ODPurchaseEntity purchase, Locale). The arguments are: purchase [{}], locale [{}]",
              purchase, locale
      );
      // Обрабатываем, если покупка не равна NULL
      if (purchase != null) {
        // A missing provider, a null purchase or an empty answer each give the immutable empty
        // list.
        if (loyTransactionProvider != null) {
          // The four receipt numbers and the commit time identify the receipt to the provider.
          ReceiptAttributes receiptAttributes = ReceiptAttributes.create(purchase);
          // 1. Запрашиваем бонусные транзакции с Пластека
          List<LoyBonusPlastekTransactionVO> plastekTxes =
                      loyTransactionProvider.getBonusPlastekTransactions(
                                receiptAttributes.shop,
                                receiptAttributes.cash,
                                receiptAttributes.shift,
                                receiptAttributes.number,
                                receiptAttributes.operationTime);
          // 1.2
          if (!plastekTxes.isEmpty()) {
            // A LinkedList lets getCheckCards remove numberless entries through the iterator.
            result = new LinkedList<Card>();
            // Проходим по коллекции, создаем объекты Card, заполняем поля
            for (LoyBonusPlastekTransactionVO tx : plastekTxes) {
              Card card = new Card();
              // The account name shows the localized transaction-id label and the provider's
              // transaction id.
              card.accountName = ResourceBundleWorker.getLocalValue("receipt.card.plastek-bonus.transaction-id", locale)
                      + ": " + tx.getTransactionId();
              card.accountNumber = "";
              // The card number may be null. Such entries are later removed in getCheckCards.
              card.cardID = tx.getCardNumber();
              card.cardHolder = "";
              // The holder is copied only when the internal map has this number with a non-null
              // holder; otherwise it stays "".
              if( internalCards != null && card.cardID != null
                      && internalCards.get(card.cardID) != null
                      && internalCards.get(card.cardID).cardHolder != null){
                card.cardHolder = internalCards.get(card.cardID).cardHolder;
              }
              // The card name is the localized label for this bonus kind, not a name from the
              // cards module.
              card.cardName = ResourceBundleWorker.getLocalValue("receipt.card.plastek-bonus.card-name", locale);
              card.type = Card.CardType.BONUS_PLASTEK;
              // The bonus change is shown as a currency amount.
              card.num = FormatHelper.formatCurrency(tx.getBnsChange());
              result.add(card);
            }
          } else {
            // 1.3
            log.trace(
                    "no one plastek-tx was formed while processing purchase [{}]. So, an empty collection will be returned!",
                    purchase
            );
            // This path also leaves an immutable list, which getCheckCards only iterates.
            result = Collections.<Card> emptyList();
          }
        } else {
          // 2. Нет провайдера лояльных транзакций
          log.warn(
                  "getPlastekBonuses: failed to gain access to the loy-tx provider! So, an empty collection will be returned!"
          );
          result = Collections.<Card> emptyList();
        }
      } else {
        // 3. Чек NULL
        log.warn(
                "getPlastekBonuses: NULL was passed as the argument! So, an empty collection will be returned!"
        );
        result = Collections.<Card> emptyList();
      }
      log.trace(
              "leaving getPlastekBonuses(ODPurchaseEntity purchase, Locale). The result is: {}; it took {} [ms]",
              result, System.currentTimeMillis() - stopWatch
      );
      return result;
    }
    
    /**
     * Simple util method to merge cards in cheque.
     */
    private Card mergeCards(Card to, Card from){
        // Fills only the empty or null text fields of `to` from `from`. Name, card number, type,
        // location and date are left as they are, and `to` itself is changed and returned.
        if(null == to.accountName || to.accountName.isEmpty()){
            to.accountName = from.accountName;
        }
        // The holder name is filled only when `to` has none.
        if(null == to.cardHolder || to.cardHolder.isEmpty()){
            to.cardHolder = from.cardHolder;
        }
        if(null == to.accountNumber || to.accountNumber.isEmpty()){
            to.accountNumber = from.accountNumber;
        }
        if(null == to.num || to.num.isEmpty()){
            to.num = from.num;
        }
        // The same instance as `to` is returned, so the caller's map entry is updated in place.
        return to;
    }
    
    /*
     * Getting cards from Cards module.
     */
    private HashMap<String, Card> getClientCardsFromCheck(ODPurchaseEntity purchase,
            IInternalCardAccountProsessingLocal cardAccountProcessing, Locale locale) {
        // Результатом будет Hash с ключом-номером и значением-описателем карты.
        HashMap<String, Card> results = new HashMap<String, Card>();
    	// Коллекция номеров для запроса в Cards
        Set<String> allCardsNumbers = new HashSet<String>();
        // Collects distinct numbers of cards whose type is InternalCard or unset. The set makes
        // repeated records of one card a single lookup.
        for (ODPurchaseCardsEntity card : purchase.getCards())
        {
          // Records with a null number are skipped, since the number is the key of the
          // cards-module lookup.
          if (card != null 
            && card.getNumber() != null
            && (card.getType() == null || ODCardType.InternalCard.equals(card.getType()))) {
                allCardsNumbers.add(card.getNumber());
              }
        }

        
        // One try covers the whole loop, so a failure for one card ends the loop. Cards looked up
        // before it stay in the result.
        try {
        	// Set iteration order is unspecified, so which cards are present after a failure
        	// depends on the hash order.
        	for (String cardNumber : allCardsNumbers) {
        		Card card = new Card();
        		card.type = Card.CardType.INTERNAL_CARD;
        		card.cardID = cardNumber;
                // The uid stays empty when the purchase has no shift, and the module then gets no
                // receipt identity.
                PurchaseUid purchaseUid = new PurchaseUid();
                // Идентификатор чека заполняется, только если известна смена
                if(purchase.getShift() != null) {
                	// Shop, cash, shift, check number and creation date together identify the
                	// receipt to the cards module.
                	purchaseUid.setCashNum(purchase.getShift().getCashNum());
                	purchaseUid.setShiftNum(purchase.getShift().getNumShift());
                	purchaseUid.setShopNum(purchase.getShift().getShopIndex());
                	purchaseUid.setCheckNum(purchase.getNumber());
                	purchaseUid.setCreateDate(purchase.getDateCreate());
                }
                // The returned info is used without a null check.
                InternalCardLowInformationVO cardInfo = cardAccountProcessing.getLowCardInformationByNumber(cardNumber, purchaseUid);
                // Тип получаем
                if (null != cardInfo.getCardTypeName() && !cardInfo.getCardTypeName().isEmpty()) {
                    // The card type name from the module is preferred; an empty or missing one
                    // falls back to the generic client-card label.
                    card.cardName = cardInfo.getCardTypeName();
                    } else {
                    // This fallback label is looked up without the locale argument, unlike the
                    // other labels in this method.
                    card.cardName = ResourceBundleWorker.getLocalValue("cards.client");
                    }
                // Имя владельца карты
                if (cardInfo.getClientVO() != null) {
                    // Last and first name are joined with a space and shortened by
                    // FormatUtil.shortName.
                    card.cardHolder = FormatUtil.shortName(cardInfo.getClientVO().getLastName() + " " + cardInfo.getClientVO().getFirstName());
                }
                // Счета
                if (cardInfo.getBonusAccount() != null) {
                    // Account labels are filled only when both the bonus account and its type are
                    // present; otherwise they stay null, and mergeCards may fill them.
                    BonusAccountVO bonus = cardInfo.getBonusAccount();
                    if (bonus.getBonusAccountsTypeVO() != null) {
                        // The account name shows the localized label followed by the account type
                        // name.
                        card.accountName = ResourceBundleWorker.getLocalValue("receipt.card.bonus.account", locale) + ": " +
                                bonus.getBonusAccountsTypeVO().getBonusAccountsTypeName();
                        // The account number shows the type id, not a real account number.
                        card.accountNumber = ResourceBundleWorker.getLocalValue("receipt.card.bonus.account-number", locale) + ": " +
                                String.valueOf(bonus.getBonusAccountsTypeVO().getBonusAccountTypeId());
                    }
                }
                // The bonus amount is formatted even when no bonus account was found.
                card.num = FormatHelper.formatCurrency(cardInfo.getBonusAmount());
                // Добавляем в результат
                results.put(cardNumber, card);
                // Each card is logged at debug level as it is added.
                log.debug("[OperDay] Card added to purchase: {}",card);
            }
        } catch (Exception e) {
            // Логгируем произошедшее
            log.error("[OperDay] Couldn't get information from Cards module via WebService.", e);
        }
        // An empty map is returned when no card qualified or the first lookup failed.
        return results;
    }
    
    // Turns every coupon record of the four coupon types into a COUPON_CARD keyed by its number. A
    // repeated number keeps the last record.
    private HashMap<String, Card> couponsFromCheck(ODPurchaseEntity purchase, Locale locale) {

        HashMap<String, Card> results = new HashMap<String, Card>();
        
        // Unlike the internal-card lookup, this method has no try, so an exception from getCards
        // reaches getCheckCards unhandled.
        for (ODPurchaseCardsEntity c : purchase.getCards())
        {
          // Records with another type, including null, are left to the other lookups.
          if (c != null 
          && c.getNumber() != null 
          && (ODCardType.CardCoupon.equals(c.getType())
              || ODCardType.ChequeCoupon.equals(c.getType())
              || ODCardType.ProcessingCoupon.equals(c.getType())
              || ODCardType.UniqueCoupon.equals(c.getType()))) {
          // The coupon number serves both as the map key and as cardID.
          String couponNumber = c.getNumber();
          Card card = new Card();
          card.accountName = "";
          card.accountNumber = "";
          card.cardHolder = "";
          card.cardID = couponNumber;
          card.cardName = ResourceBundleWorker.getLocalValue("cards.coupon", locale);
          card.type = Card.CardType.COUPON_CARD;
          
          // Text fields are set to "" so mergeCards can fill them if an internal card with the
          // same number exists.
          results.put(couponNumber, card);                
          log.debug("[OperDay] Card added to purchase: {}", card);
        }
    }
    
    return results;
  }
    
    // Turns ExternalCard records into EXTERNAL_CARD entries keyed by number, with empty text
    // fields.
    private HashMap<String, Card> getExternalCardsFromCheck(ODPurchaseEntity purchase, Locale locale) {

        HashMap<String, Card> results = new HashMap<String, Card>();

        // The receipt's card records are scanned once; null records are skipped by the test below.
        for (ODPurchaseCardsEntity c : purchase.getCards())
        {
          // Only records typed ExternalCard qualify; a null type is treated as internal elsewhere.
          if (c != null 
          && c.getNumber() != null 
          && ODCardType.ExternalCard.equals(c.getType())) {
          String number = c.getNumber();
          Card card = new Card();
          card.accountName = "";
          card.accountNumber = "";
          card.cardHolder = "";
          card.cardID = number;
          card.cardName = ResourceBundleWorker.getLocalValue("cards.external", locale);
          card.type = Card.CardType.EXTERNAL_CARD;
          
          // A second record with the same number replaces the first.
          results.put(number, card);                
          log.debug("[OperDay] Card added to purchase: {}", card);
        }
    }
    
    return results;
  }
    
    /**
     * Получение используемых в чеке наших подарочных карт.
     * Между транзакцией и картой связь - 1:1.
     */
    private HashMap<String, Card> getGiftCardsFromCheck(ODPurchaseEntity p, Locale locale) {
        // Результат
        HashMap<String, Card> results = new HashMap<String, Card>();
        // Используемые карты есть в оплатах, вытаскиваем
        try {
            // в оплатах
            for (ODPaymentEntity payment : p.getPayments()) {
                // Если это наша подарочная карта, обрабатываем
                if (isGiftCardPayment(payment)) {
                    // Создаем запись в результирующей таблице
                    Card card = new Card();
                    // Gift cards used as payment get empty text fields, which mergeCards can later
                    // fill from an internal card.
                    card.accountName = "";
                    card.accountNumber = "";
                    card.cardHolder = "";
                    // The card number is read from a PresentCardOfflineUsage that the payment
                    // fills.
                    PresentCardOfflineUsage usage = payment.fillPresentCardOfflineUsage(new PresentCardOfflineUsage());
                    // номер из оплаты
                    card.cardID = usage.getCardNumber();

                    // Сумма из оплаты с обратным знаком
                    card.num = FormatHelper.formatCurrency(-payment.getSumPay());
                    // The amount is shown negated: a payment of 50000 shows as -50000 formatted,
                    // marking money taken from the card.
                    card.cardName = ResourceBundleWorker.getLocalValue("cards.present", locale);
                    card.type = Card.CardType.PRESENT_CARD;
                    // Добавляем к табличке
                    results.put(card.cardID, card);
                    log.debug("[OperDay] Card added to purchase: {}", card);
                }
            }
            // или в позиции
            for(ODPositionEntity position: p.getPositions())
            {
                // подарочную карту сразу опознаем
                if(isGiftCardPosition(position))
                {
                    // создаем карту
                    Card card = new Card();
                    // A gift-card position keeps its positive sum, so a card sold on this receipt
                    // shows a positive amount and a card spent shows a negative one.
                    card.num = FormatHelper.formatCurrency(position.getSum());
                    card.type = Card.CardType.PRESENT_CARD;
                    //берем номер карты из позиции
                    PresentCardOfflineUsage usage = position.fillPresentCardOfflineUsage(new PresentCardOfflineUsage());
                    // The same card number in a payment and a position keeps the position entry,
                    // because it is put later. Its text fields are left unset.
                    card.cardID = usage.getCardNumber();
                    card.cardName = ResourceBundleWorker.getLocalValue("cards.present", locale);
                    
                    //и вписываем в табличку
                    results.put(card.cardID, card);
                    log.debug("[OperDay] Card added to purchase: {}", card);
                }
            }
            
        }
        catch (Exception e) {
            // Логгируем произошедшее
            log.error("[OperDay] Error while getting gift cards from purchase", e);
        }
        // An exception while reading payments or positions keeps the cards gathered so far.
        return results;
    }
    
    /**
     * Наша подарочная карта опознается по названию оплаты "Gift card".
     * @param payment Оплата
     */
    private boolean isGiftCardPayment(ODPaymentEntity payment)
    {
        // Matching uses the exact payment name "Gift card", case included.
        return payment.getPaymentName().equals("Gift card");
    }
    
    /**
     * Наша подарочная карта опознается по названию ODPosition как "Gift".
     * 
     * @param position - позиция в чеке.
     */
    private boolean isGiftCardPosition(ODPositionEntity position){
        // Matching uses the exact position name "Gift".
        return position.getPositionName().equals("Gift");
    }
    
    /**
     * Получение используемых в чеке карт CFT (технически - "CFTGiftCard")
     * В одной транзакции может быть много карт, в отличие от подарочных наших карт
     * Если встретилась хоть одна транзакция CFT, по ней делается анализ, достаем все карты
     */
    private List<Card> getCFTGiftCardsFromCheck(ODPurchaseEntity p, Locale locale) {
        // Результат
        List<Card> results = new ArrayList<Card>();
        // Unlike the gift-card map, this is a list, so cards are not merged by number and one
        // payment can contribute several cards.
        try {
            // в оплатах
            for (ODPaymentEntity payment : p.getPayments()) {
                // Если это подарочная карта CFT, обрабатываем
                if (isCFTGiftCardPayment(payment)) {
                    // The payment itself supplies the card objects. Their accountName and
                    // accountNumber are then prefixed with the localized transaction-id and
                    // terminal-id labels.
                    List<Card> cards = payment.fillUsedCards();
                    for (Card card : cards) {
                        // The label and ": " are put before whatever text the card already holds
                        // in that field.
                        card.accountName = ResourceBundleWorker.getLocalValue("receipt.card.cftgiftcards.transaction-id", locale)
                                + ": " + card.accountName;
                        card.accountNumber = ResourceBundleWorker.getLocalValue("receipt.card.cftgiftcards.terminal-id", locale)
                                + ": " + card.accountNumber;
                        card.cardName = ResourceBundleWorker.getLocalValue("receipt.card.cftgiftcards", locale);
                        results.add(card);
                        log.debug("[OperDay] Card added to purchase: {}", card);
                    }
                }
            }
            // или в позиции
            for(ODPositionEntity position: p.getPositions()) {
                // подарочную карту сразу опознаем
                if(isCFTGiftCardPosition(position)) {
                    // Positions are handled the same way as payments, with the same labels and
                    // card name.
                    List<Card> cards = position.fillUsedCards();
                    for (Card card : cards) {
                        card.accountName = ResourceBundleWorker.getLocalValue("receipt.card.cftgiftcards.transaction-id", locale)
                                + ": " + card.accountName;
                        card.accountNumber = ResourceBundleWorker.getLocalValue("receipt.card.cftgiftcards.terminal-id", locale)
                                + ": " + card.accountNumber;
                        card.cardName = ResourceBundleWorker.getLocalValue("receipt.card.cftgiftcards", locale);
                        //и вписываем в табличку
                        results.add(card);
                        log.debug("[OperDay] Card added to purchase: {}", card);
                    }
                }
            }
        }
        catch (Exception e) {
            // Логгируем произошедшее
            log.error("[OperDay] Error while getting gift cards from purchase", e);
        }
        // An exception keeps the cards added before it.
        return results;
    }

    // Exact match on the payment name.
    private boolean isCFTGiftCardPayment(ODPaymentEntity payment) {
        return payment.getPaymentName().equals("CFTGiftCard");
    }    
    
    // Exact match on the position name.
    private boolean isCFTGiftCardPosition(ODPositionEntity position){
        return position.getPositionName().equals("CFTGiftCard");
    }
    
    /**
     * Вытаскивание статуса чека - на основе 2-ух флажков
     */
    private Check.CheckStatus getCheckStatus(ODPurchaseEntity p){
        // The result follows four cases: a live sale is CHECK, a live return is REFUND_CHECK, a
        // deleted sale is CANCEL_CHECK and a deleted return is also CANCEL_CHECK.
        Check.CheckStatus result = Check.CheckStatus.CHECK;
        // Проверяем отмену
        if (p.getDeleted()) {
            // getDeleted is unboxed, so a null flag throws a NullPointerException here.
            result = Check.CheckStatus.CANCEL_CHECK;
        }
        // Нас же интересует еще и возврат
        if (isRefundCheck(p)) {
             // A null operation type counts as a return, since isRefundCheck treats anything but
             // TRUE as a refund.
             result = Check.CheckStatus.REFUND_CHECK;
        }
        // Отмененный возврат считается отмененным чеком
        if (p.getDeleted() && isRefundCheck(p)) result = Check.CheckStatus.CANCEL_CHECK;
        // The last test overrides the refund status, so the order of the three tests decides the
        // deleted-return case.
        return result;
    }
    
    /** Предикат, который понимает, является ли переданный ему чек возвратным. */
    private boolean isRefundCheck(ODPurchaseEntity p){
        // Мы проверяем отсутствие флажка для продажи
        return (p.getOperationType() == null || !p.getOperationType());
    }
    
    /** Компаратор для использования в методе <code>translatePayments</code>.
     * Упорядочивает оплаты по дате создания.
     */
    private Comparator<ODPaymentEntity> paymentSorter = new Comparator<ODPaymentEntity>(){
        // Orders payments by creation date, oldest first. This instance field is shared by all
        // calls on the bean.
        @Override
        public int compare(ODPaymentEntity o1, ODPaymentEntity o2)
        {
           // Both payments must have a creation date; a null date throws from compareTo.
           return o1.getDateCreate().compareTo(o2.getDateCreate());
        }
    };
    
    /**
     * Превращение записей по оплатам из сущности ODPaymentEntity в объекты CheckPayment,
     * содержащиеся в объекте Check
     */
    private List<CheckPayment> translatePayments(Set<ODPaymentEntity> payments, Locale locale) {
        // Payments arrive as a Set with no order. They are copied into a list and sorted by
        // creation date before being translated.
        List<CheckPayment> list = new LinkedList<CheckPayment>();
        // Отсортируем найденные оплаты по дате создания
        List<ODPaymentEntity> paymentsSortList = 
            new ArrayList<ODPaymentEntity>(payments.size());
        // раскидываем список на ArrayList, а то с HashSet не прокатит
        paymentsSortList.addAll(payments);
        // сортируем
        Collections.sort(paymentsSortList, paymentSorter);
        
        // The stopwatch is read only under the same debug check.
        long stopWatch = 0;
        if (log.isDebugEnabled()){
          stopWatch = System.currentTimeMillis();
          log.debug("entering translatePayments(List<ODPaymentEntity>). The arguments are: payments [size: {}]",
              payments.size());
        }
        // Each payment is followed directly by its change entry, if any, so change appears right
        // after the payment that produced it.
        for (ODPaymentEntity p : paymentsSortList) {
        	// Две оплаты вместо одной, потому что в БД сдача и оплата - единая сущность.
        	addPayment(list, p, locale);
            // вытаскиваем сдачу
            CheckPayment changePayment = getChangePayment(p);
            // getChangePayment returns null when the payment has no change, and nothing is added.
            if (changePayment != null) {
                list.add(changePayment);
            }
        }

        if (log.isDebugEnabled()){
          log.debug("leaving translatePayments(List<ODPaymentEntity>). The result size is: {}; It took {} [sec.] to process the request",
              list.size(), (System.currentTimeMillis() - stopWatch) / 1000.0);
        }
        return list;
    }

    /*
     * Добавление в коллекцию еще одного экземпляра CheckPayment.
     */
    private void addPayment(List<CheckPayment> list, ODPaymentEntity p, Locale locale) {
        // The description lists the plugin's visual properties as key-value pairs, in HashMap
        // order.
        CheckPayment checkPayment = new CheckPayment();
        checkPayment.currency =p.getCurrency();
        checkPayment.description = new LinkedList<KeyValue>();
        // берем не стандартные значения, а все, что задано в плагинах
        HashMap<String,String> properties = p.getPluginPropertiesForVisualisation(locale);
        // One KeyValue is made per property key returned for the given locale.
        for (String key : properties.keySet()) {
            KeyValue kv = new KeyValue();
            kv.key = key;
            kv.value = properties.get(key);
            checkPayment.description.add(kv);
        }
        // The name uses the server locale's language, not the locale argument, so names and
        // descriptions can differ in language.
        checkPayment.name = getPaymentNameFromPlugin(p, getServerLocale().getLanguage());
        // The paid sum is formatted like other currency amounts.
        checkPayment.sum = FormatHelper.formatCurrency(p.getSumPay());
        list.add(checkPayment);
    }

    /**
     * Вытащить объект оплаты определенного типа : "сдача"
     */
    private CheckPayment getChangePayment(ODPaymentEntity p) {
        // Change exists only when the payment allows it. Its amount is the paid sum minus the
        // final sum.
        if (p.isChangeAvailable()) {
            CheckPayment checkPayment = new CheckPayment();
            checkPayment.name = ResourceBundleWorker.getLocalValue("change", getServerLocale());
            // For example, sumPay 100000 and finalSum 85000 give a change of 15000 in the same
            // stored units.
            long changeValue = p.getSumPay() - p.getFinalSum();
            // A negative value is only logged; the entry is still returned with the negative
            // amount.
            if (changeValue < 0) {
                log.error(
                          "Change value is less than ZERO! Type: {} ID={}",
                          p.getPaymentType(), p.getId()
                );
            }
            // The change amount uses the same currency formatting as payments.
            checkPayment.sum = FormatHelper.formatCurrency(changeValue);
            KeyValue desc = new KeyValue();
            desc.key   = "";
            desc.value = "";
            // A single empty key-value pair is used as the description, so the client gets a
            // non-empty list.
            checkPayment.description = new LinkedList<KeyValue>();
            checkPayment.description.add(desc);
            return checkPayment;
        } else {
            return null;
        }
    }
    
    /**
     * collect bank transactions and fill CheckPaymentTransaction
     * @param transactions
     */
    private ArrayList<CheckPaymentTransaction> getPaymentTransactions(List<ODPaymentTransactionEntity> transactions, 
                                                             Locale locale) {    
        // The list has one entry per transaction, in the order of the entity's list.
        ArrayList<CheckPaymentTransaction> bankTransactions = new ArrayList<CheckPaymentTransaction>();
        
        // The transactions list is used without a null check.
        for (ODPaymentTransactionEntity transaction : transactions) {
            CheckPaymentTransaction bankTransaction = getCheckPaymentTransaction(transaction, locale);
            bankTransactions.add(bankTransaction);
        }
        
        return bankTransactions;
    }
    
    private CheckPaymentTransaction getCheckPaymentTransaction(ODPaymentTransactionEntity transaction, Locale locale) {
        
        // Builds the description from plugin properties and marks the transaction successful when
        // it is linked to a payment.
        CheckPaymentTransaction bankTransaction = new CheckPaymentTransaction();
        
        bankTransaction.description = new LinkedList<KeyValue>();
        // берем не стандартные значения, а все, что задано в плагинах
        HashMap<String,String> properties = transaction.getPluginPropertiesForVisualisation(locale);
        // One KeyValue is made per plugin property, in HashMap order.
        for (String key : properties.keySet()) {
            KeyValue kv = new KeyValue();
            kv.key   = key;
            kv.value = properties.get(key);
            bankTransaction.description.add(kv);
        }
        
        // статус транзакции: успешна, если по ней есть оплата
        bankTransaction.status = (transaction.getPayment() != null );
        
        // The status line above sets status to false for transactions without a payment, for
        // example a declined authorization.
        return bankTransaction;
    }
    
    /*
     * Получение имени оплаты из плагина
     * для сущности, для банковских транзакций
     */
    @Override
    public String getPaymentNameFromPlugin(ODPaymentEntity odPaymentEntity, String locale) {
        // Finds a localized display name by checking the payment-type plugins in cache order. The
        // first plugin whose class name ends with the payment type and that has a matching
        // language wins.
        String result = null;
        // Ищем плагин и определяем имя для данной локали
        List<PaymentTypePlugin> paymentTypes = webServiceCache.getPaymentTypes();
        // Without cached plugins the name is "".
        if (CollectionUtils.isEmpty(paymentTypes)) {
            return "";
        }
        // Iteration stops at the first plugin that yields a name; later plugins are not checked.
        for (PaymentTypePlugin plugin : paymentTypes) {
	    log.debug("Plugin (class = {})", plugin.getClassName());
            String pluginClassName = plugin.getClassName();
            String paymentClassName = odPaymentEntity.getPaymentType();
            // endsWith matches a simple name against a full class name, so "X" matches "a.b.X" and
            // also "a.b.PrefixX".
            if (pluginClassName.endsWith(paymentClassName)) {
                List<LocaleInfo> localeNames = plugin.getLocaleNames();
                for (LocaleInfo localeInfo : localeNames) {
                    String lang = localeInfo.getLanguage(); 
                    String info = localeInfo.getInfo();
                    // Languages are compared ignoring case, so "RU" matches "ru".
                    if (locale.equalsIgnoreCase(lang)) {
                        result = info;
                        break;
                    }
                }
            }
            // A plugin with a matching class but no matching language leaves result null, and the
            // search moves on to the next plugin.
            if (result != null) {
                break;
            }
        }
        // Callers never get null; a missing name becomes "".
        return (result == null)? "" : result;
    }
    
    /*
     * Позиции для отображения скидок
     */
    private List<CheckPosition> translatePositionsForDiscounts(Set<ODPositionEntity> positions) {
        // Builds the same fields as translatePositions except the unit. The cost comes from
        // calcPositionCostWithDiscount.
        List<CheckPosition> discountPositionsList = new LinkedList<CheckPosition>();
        for (ODPositionEntity p : positions) {
            CheckPosition cp = new CheckPosition();
            cp.quantity = FormatHelper.formatQuantityOrWeight(p.getQnty());
            cp.name = p.getProduct().getName();
            // The cost is the position sum taken through calcPositionCostWithDiscount.
            cp.cost = FormatHelper.formatCurrency(calcPositionCostWithDiscount(p));
            cp.price = FormatHelper.formatCurrency(p.getPriceEnd());
            cp.discount = FormatHelper.formatCurrency(p.getSumDiscount());
            cp.positionOrder = p.getNumber()!=null?Long.toString(p.getNumber()):"0";
            cp.barcode = p.getProduct().getBarCode();
            cp.item = p.getProduct().getItem();
            cp.extensionString = p.getExtensionString();
            // Logged at info level for every position of every detailed receipt.
            log.info(String.format("Barcode: %s", p.getProduct().getBarCode()));
            discountPositionsList.add(cp);
            log.info(String.format("Position: %s", cp.toString()));
            // dateCommit is set after the position is added to the list, which still works because
            // the list holds the same object.
            cp.dateCommit = p.getDateCommit();
        }
        return discountPositionsList;
    }

    /**
     * Стоимость позиции с учетом скидок (берется сумма позиции).
     */
    private Long calcPositionCostWithDiscount(ODPositionEntity p) {
        // Returns the stored position sum unchanged, with no further discount applied.
        return p.getSum();
    }

     /**
     * Акции по позициям чека; сейчас всегда пустой список.
     */
    private List<CheckDiscount> translatePositionsToAdvActionsList(ODPurchaseEntity p) {
        // A new list is returned on each call, so callers may modify it.
        return new ArrayList<CheckDiscount>(0);
    }

    /*
     * Снабжение коллекции позициями
     */
    private List<CheckPosition> translatePositions(Set<ODPositionEntity> positions) {
        // Готовим переменную для возврата
        List<CheckPosition> list = new LinkedList<CheckPosition>();
        // Бегаем по позициям
        for (ODPositionEntity p : positions) {
            // Получаем позицию визуального отображения
            CheckPosition cp = new CheckPosition();
            // Количество или вес
            cp.quantity = FormatHelper.formatQuantityOrWeight(p.getQnty());
            // Задаем имя
            cp.name = p.getProduct().getName();
            // Единица измерения, причем если нет ее полного имени, берем код
            ODMeasureEntity measure = p.getProduct().getMeasure();
            // The measure is dereferenced without a check. When the measure name is null, its code
            // is shown instead.
            cp.unit = measure.getName() == null? measure.getCode() : measure.getName();
            // Стоимость, цена и скидка
            cp.cost = FormatHelper.formatCurrency(p.getSum());
            // Price and discount use the same currency formatting as the cost.
            cp.price = FormatHelper.formatCurrency(p.getPriceEnd());
            cp.discount = FormatHelper.formatCurrency(p.getSumDiscount());
            // Порядковый номер позиции в чеке
            cp.positionOrder = p.getNumber()!=null?Long.toString(p.getNumber()):"0";
            // Штрих-код и ITEM для визуального отображения
            cp.barcode = p.getProduct().getBarCode();
            cp.item = p.getProduct().getItem(); 
            //доп. информация по подакцизному товару
            cp.extensionString = p.getExtensionString();
            // Each display position carries its own commit date.
            cp.dateCommit = p.getDateCommit();
            // И добавляем данную позицию в списочек
            list.add(cp);
        }
        return list;
    }

    
   
    /**
     * Форматирование: преобразование строки вида 'yyyy-MM-dd HH:mm:ss'
     * в java.util.Date
     * При ошибке пишем ошибку в лог и возвращаем null.
     */
    public static Date formatTimeDate(String date) {
        // A new SimpleDateFormat is made per call, since a shared one would carry parse state
        // between threads.
        try {
            if (date == null) {
                return null;
            }

            // The format is lenient by default, so out-of-range fields roll over instead of
            // failing.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // DateFormat.parse reads from the start and may ignore trailing text. Text that does
            // not start with a full "yyyy-MM-dd HH:mm:ss" fails and is logged.
            return dateFormat.parse(date);
        } catch (Throwable th) {
            // Значит не удалось
            log.error(String.format("Не форматируется дата в методе formatTimeDate CheckManager %s", th.getMessage()));
        }

        return null;
    }

    /**
     * Получить один чек по дате, номеру чека, номеру кассы и номеру смены
     *
     */
    @Override
    public Check findCheck(String sessionId, Check check) {
        // Loads one receipt in detail by number, cash desk, shift, store and a date. The commit
        // date, if present, takes precedence over the creation date.
        Check result = null;

        // The stopwatch measures the whole lookup for the closing debug log.
        long stopWatch = System.currentTimeMillis();
        log.debug("entering findCheck(String, Check). The arguments are: check [{}]", check);

        // Номер чека, номер кассы и смены обязательны; из дат нужна хотя бы одна:
        // по ней определяется, какой запрос использовать.
        if (check == null
                || (check.number == null || check.cashDeskNumber == null
                        || check.shiftNumber == null || (check.date == null && check.dateCreate == null))) {
            log.error(
                    "wrong argument was passed to the method findCheck(String, Check). The arguments are: check [{}]: "
                            + "Either the doc-num is NULL, or cash-desk-num is NULL, or "
                            + "shift-num is NULL, or BOTH date-commit and date-create are NULL! So, NULL will be returned!",
                    check);
        } else {
            // Создаем запрос - в зависимости от задействованной даты.
            Query q;
            // Stays null if the query is never run, and the method then returns null.
            List<ODPurchaseEntity> purchases = null;
            // A commit date selects the committed-receipts query, while a creation date alone
            // selects the postponed-receipts query. Both bind the chosen date as "date".
            if (check.date != null) {
                q = em.createNamedQuery("get-commited-receipts-by-number-shift-date-and-cash-desk");
                // Дата коммита не равна нулю, используем ее
                q.setParameter("date", check.date);
            } else {
                // Reached only when check.date is null; the guard above ensures that dateCreate is
                // then set.
                q = em.createNamedQuery("get-postponed-receipts-by-number-shift-date-and-cash-desk");
                q.setParameter("date", check.dateCreate);
            }
            // The store is bound even though the guard does not require it, so a null store is
            // passed to the query.
            q.setParameter("cashNum", check.cashDeskNumber);
            q.setParameter("checkNum", check.number);
            q.setParameter("shiftNum", check.shiftNumber);
            q.setParameter("shopNum", check.store);
            // The named query may return several receipts for the same identity.
            purchases = q.getResultList();
            // Если ничего не нашли, то ошибка
            if (purchases == null || purchases.size() == 0) {
                log.error(
                        "the requested receipt [{}] was not found in the DB! So, null will be returned!",
                        check
                );
            } else {
                // Duplicates are logged, and the first row in query order is used.
                if (purchases.size() > 1) {// мы получили более одного!
                    log.error("SEVERAL ({}) receipts having the same properties [number: {}, cash-num: {}, shift-num: {}, date-commit: {}, date-create: {}] were found in the DB! The first one will be taken into account now...",
                            purchases.size(),
                            check.number,
                            check.cashDeskNumber,
                            check.shiftNumber,
                            check.date == null ? "(NULL)" : String.format("%1$tF %1$tT.%1$tL" , check.date),
                            check.dateCreate == null ? "(null)" : String.format("%1$tF %1$tT.%1$tL" , check.dateCreate) );
                }
                // Берем первую найденную запись
                result = translatePurchase(purchases.get(0), false, getServerLocale());
            }
        }
        log.debug("leaving findCheck(String, Check). The result is: {}; It took {} [ms] to process the request", result, System.currentTimeMillis() - stopWatch);
        return result;
    }
    // Falls back to 50 when the property is missing or not a number, because Integer.valueOf(null)
    // also throws NumberFormatException.
    private Integer readPageSize(){
        Integer pageSize = 50;
        try {
            // No lower bound is checked; a configured "0" or negative value is passed to
            // setMaxResults as is.
            pageSize = Integer.valueOf(
                configurationManager.getPropertyByName("pageSize")
            );
        } catch (Exception e) {
            log.debug("Can't read operday page size from config. Default value = {}", pageSize);
        }
        return pageSize;
    }
    
    // Maps card VO type names to Card.CardType. synchronized makes the lazy fill happen once per
    // bean instance, and callers get the shared map, not a copy.
    @WebMethod(exclude = true)
    public synchronized Map<String, Card.CardType> getCardTypes() {
        // The four entries are fixed, so the table never changes after the first call.
        if (cardTypes == null) {
            cardTypes = new HashMap<String, Card.CardType>();
            cardTypes.put("CouponsVO", Card.CardType.COUPON_CARD);
            cardTypes.put("ExternalCardsVO", Card.CardType.EXTERNAL_CARD);
            cardTypes.put("InternalCardsVO", Card.CardType.INTERNAL_CARD);
            cardTypes.put("PresentCardsVO", Card.CardType.PRESENT_CARD);
        }
        return cardTypes;
    }

    // Returns the distinct card numbers recorded on one receipt, sorted. An unknown or ambiguous
    // receipt gives an empty set.
    @WebMethod
    public Set<String> findCardsByPurchase(
                                           @WebParam (name = "documentDescription") 
                                           FullDocumentDescription documentDescription
    )
    {
      // A TreeSet removes repeated numbers and sorts them as strings.
      Set<String> cards = new TreeSet<String>();
      log.info("WS received a request to find a purchase: " + documentDescription);
      // Returns null when zero or several receipts match or the query fails.
      ODPurchaseEntity purchase = findCheckByDescription(documentDescription);
      if (purchase != null)
      {
        log.info("WS purchase: " + purchase);
        // All card records with a number are included, whatever their type.
        for(ODPurchaseCardsEntity c: purchase.getCards())
        {
          if (c != null 
            && c.getNumber() != null)
          {
              cards.add(c.getNumber());
          }
        }
      } else
      {
        log.info("WS purchase " + documentDescription + " has been not found");
      }
      log.info("Cards in purchase: ");
      for (String card: cards)
      {
        log.info("Card: " + card);
      }
      return cards;
    }
    
    // Matches on cash desk, shift, document number and shop index, with no date. Exactly one hit
    // is required and any other outcome yields null.
    private ODPurchaseEntity findCheckByDescription(final FullDocumentDescription documentDescription)
    {
      try
      {
        // This inline JPQL uses the same four identifying fields as the barcode search, plus the
        // shop index.
        Query q = em.createQuery("select p from ODPurchaseEntity as p " +
            "where p.shift.cashNum = :cash_num " +
                  "and p.shift.numShift = :shift_num " +
                  "and p.number = :num " +
                  "and p.shift.shopIndex = :shop_num");
        q.setParameter("cash_num", documentDescription.getCashNum());
        q.setParameter("shift_num", documentDescription.getShiftNum());
        q.setParameter("num", documentDescription.getDocNum());
        q.setParameter("shop_num", documentDescription.getShopIndex());
        List<ODPurchaseEntity> list = q.getResultList();
        // No match is logged at info level and reported as null.
        if (list == null || list.isEmpty())
        {
          log.info(String.format("Requested purchase not found: %s", documentDescription));
          return null;
        }
        // Several matches across dates are treated as ambiguous, and no receipt is returned.
        if (list.size() == 1)
        {
          return list.get(0); 
        } else
        {
          log.error("Found serverral doucments");
          return null;
        }
      } catch(final Exception e)
      {
        log.error("Cant' find requested purchase", e);
        return null;
      }
    }


    /**
     * Группы визуальных компонентов.
     */
    private Map<Locale, List<PluginInfoGroup>> pluginGroups = new HashMap<Locale, List<PluginInfoGroup>>();


    /**
     * Получение информации по всем доступным плагинам.
     */
    @Override
    @WebMethod(exclude = true)
    public Collection<PluginInfoGroup> getReportPlugins(String sessionId) {
        // Ignores the session and uses the JVM default locale for the catalog.
        return getReportPlugins(Locale.getDefault());
    }


    // Two lowercase letters, optionally followed by "_" and two uppercase letters: "ru_RU" gives
    // language "ru" and country "RU", and "ru" gives country "".
    private static final String LOCALE_PATTERN = "([a-z]{2})(_([A-Z]{2}))?";

    // Any string that does not fully match the pattern, such as "ru-RU" or "RU", gives the JVM
    // default locale, as does null.
    private Locale getLocale(String localeAsString)
    {
        String lang = null;
        String country = null;
        if(localeAsString != null)
        {
            Pattern p = Pattern.compile(LOCALE_PATTERN);
            Matcher m = p.matcher(localeAsString);
            // matches() requires the whole string to fit, so extra text is not accepted.
            if(m.matches())
            {
                lang = m.group(1);
                country = m.group(3);
            }
        }
        if(lang != null)
        {
            // Group 3 is null when the country part is absent, and Locale then receives "".
            return new Locale(lang, country == null ? "" : country);
        }
        else
        {
            return Locale.getDefault();
        }
    }


    /**
     * Получение информации по всем доступным плагинам.
     */
    @Override
    @WebMethod(exclude = true)
    public Collection<PluginInfoGroup> getReportPlugins(String sessionId, String locale) {
        // Resolves the locale string through getLocale and returns the cached catalog for it.
        log.debug("entering getReportPlugins(String, String). The arguments are: locale [{}]", locale);
        // A locale string that cannot be used falls back to the default locale, not to an error.
        Locale resolvedLocale = getLocale(locale);
        Collection<PluginInfoGroup> result = getReportPlugins(resolvedLocale);
        log.debug("leaving getReportPlugins(String, String). The resulkt size is: {}", result == null? "(NULL)" : result.size());
        return result;
    }


    // The catalog is built once per Locale and then served from pluginGroups.
    private Collection<PluginInfoGroup> getReportPlugins(Locale locale)
    {
        // The cached list itself is returned, so changes by a caller show up in later calls.
        List<PluginInfoGroup> result = pluginGroups.get(locale);
        // The first request for a locale builds the groups, with labels in that locale.
        if(result == null)
        {
            result = createGroupCollection(locale);
            pluginGroups.put(locale, result);
        }
        return result;
    }


    // Always four groups, in a fixed order: motivation, goods, cash desks, shop.
    private List<PluginInfoGroup> createGroupCollection(Locale locale)
    {
        List<PluginInfoGroup> pluginGroups = new LinkedList<PluginInfoGroup>();
        // Each group builder resolves its labels with the same locale.
        pluginGroups.add(createMotivationGroup(locale));
        pluginGroups.add(createGoodsGroup(locale));
        pluginGroups.add(createCashGroup(locale));
        pluginGroups.add(createShopGroup(locale));
        return pluginGroups;
    }


    // Both entries open the same component and class. selectedReport 0 or 1 tells the client which
    // of its two reports to show.
    private PluginInfoGroup createMotivationGroup(Locale locale)
    {
        PluginInfoGroup group = new PluginInfoGroup();
        group.name = ResourceBundleWorker.getLocalValue("reports.motivation", locale);
        // Index 0 selects the productivity report of the shared component.
        PluginInfo productivity = createPluginInfo(
                ResourceBundleWorker.getLocalValue("reports.productivity", locale),
                "components/reports/hr/OperatorsMotivation.swf",
                "components.reports.hr::OperatorsMotivation", 0,
                "assets/images/reportIcons/productivity_kassir.png");
        // Index 1 selects the active-time report of the same component.
        PluginInfo activeTime = createPluginInfo(
                ResourceBundleWorker.getLocalValue("reports.activetime", locale),
                "components/reports/hr/OperatorsMotivation.swf",
                "components.reports.hr::OperatorsMotivation", 1,
                "assets/images/reportIcons/timework_kassir.png");
        group.plugins.add(productivity);
        group.plugins.add(activeTime);
        return group;
    }


    // Three entries share one component and class, told apart by selectedReport 0, 1 and 2.
    private PluginInfoGroup createGoodsGroup(Locale locale)
    {
        PluginInfoGroup group = new PluginInfoGroup();
        group.name = ResourceBundleWorker.getLocalValue("reports.productplacement", locale);
        // Index 0 is the best-selling goods view, index 1 the least-selling and index 2 unsold
        // goods.
        PluginInfo maximum = createPluginInfo(ResourceBundleWorker.getLocalValue("reports.productmax", locale),
                "components/reports/sales/GoodsSales.swf", "components.reports.sales::GoodsSales", 0,
                "assets/images/reportIcons/max_sale.png");
        PluginInfo minimum = createPluginInfo(ResourceBundleWorker.getLocalValue("reports.productmin", locale),
                "components/reports/sales/GoodsSales.swf", "components.reports.sales::GoodsSales", 1,
                "assets/images/reportIcons/min_sale.png");
        PluginInfo unsold = createPluginInfo(ResourceBundleWorker.getLocalValue("reports.productnone", locale),
                "components/reports/sales/GoodsSales.swf", "components.reports.sales::GoodsSales", 2,
                "assets/images/reportIcons/unsold_product.png");
        group.plugins.add(maximum);
        group.plugins.add(minimum);
        group.plugins.add(unsold);
        return group;
    }


    // Two entries share one component, with selectedReport 0 for sales and 1 for cash-desk load.
    private PluginInfoGroup createCashGroup(Locale locale)
    {
        PluginInfoGroup group = new PluginInfoGroup();
        group.name = ResourceBundleWorker.getLocalValue("reports.optimization", locale);
        // Index 0 opens the sales report of the shared component.
        PluginInfo sales = createPluginInfo(
                ResourceBundleWorker.getLocalValue("reports.repots", locale),
                "components/reports/cashmachines/CashmachinesOptimization.swf",
                "components.reports.cashmachines::CashmachinesOptimization", 0,
                "assets/images/reportIcons/sales_report.png");
        PluginInfo load = createPluginInfo(
                ResourceBundleWorker.getLocalValue("reports.cashloading", locale),
                "components/reports/cashmachines/CashmachinesOptimization.swf",
                "components.reports.cashmachines::CashmachinesOptimization", 1,
                "assets/images/reportIcons/work_cashdesk.png");
        group.plugins.add(sales);
        group.plugins.add(load);
        return group;
    }


    // Each entry here has its own component, so every selectedReport is 0.
    private PluginInfoGroup createShopGroup(Locale locale)
    {
        PluginInfoGroup group = new PluginInfoGroup();
        group.name = ResourceBundleWorker.getLocalValue("reports.shop", locale);
        PluginInfo purchases = createPluginInfo(ResourceBundleWorker.getLocalValue("reports.sumpur", locale),
                "components/reports/shopOperation/SumsByCustomers.swf",
                "components.reports.shopOperation::SumsByCustomers", 0,
                "assets/images/reportIcons/total_buying.png");
        // The problem-goods entry uses a separate component from the other two shop reports.
        PluginInfo problems = createPluginInfo(ResourceBundleWorker.getLocalValue("reports.problemproduct", locale),
                "components/reports/problemGoods/ProblemGoods.swf",
                "components.reports.problemGoods::ProblemGoods", 0,
                "assets/images/reportIcons/problematic_product.png");
        PluginInfo customers = createPluginInfo(ResourceBundleWorker.getLocalValue("reports.purchasersCount", locale),
                "components/reports/shopOperation/CustomersByDaysOfWeek.swf",
                "components.reports.shopOperation::CustomersByDaysOfWeek", 0,
                "assets/images/reportIcons/customers.png");
        group.plugins.add(purchases);
        group.plugins.add(problems);
        group.plugins.add(customers);
        return group;
    }


    // Copies its five arguments into a new PluginInfo. Plain field assignments are all the client
    // needs to open the component.
    private PluginInfo createPluginInfo(String label, String url, String className, int selectedReport, String icon)
    {
        PluginInfo info = new PluginInfo();
        info.className = className;
        info.label = label;
        info.selectedReport = selectedReport;
        info.url = url;
        info.icon = icon;
        return info;
    }
}
