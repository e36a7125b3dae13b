package ru.vallera.operday.gui.datastructs.check;

import java.io.Serializable;

/**
 * Search criteria; the comment on each constant gives the Java type expected for its value, so a
 * query value must match it.
 */
public enum CheckQueryType implements Serializable {
	DiscountCardNumber, //номер ДК (String)
	CheckBarCode, //Штрих-код чека (String)
	CheckNumber, //Номер чека (Long)
	StoreNumber, //Номер магазина (Long)
	CashDeckNumber, //Номер кассы (Long)
	ShiftNumber, //Номер смены (Long )
	CheckCommitBeginDate, //Дата и время начала периода фискализации (date)
	CheckCommitEndDate, //Дата и время окончания периода фискализации (Date)
	PaymentType, //Тип оплаты (String)
	Product, //Наименование товара (String)
	ProductItemOrBarcode, //Код товара, присвоенный при создании товара, или штрих-код товара (String)
	CheckType, //Тип чека (String)
	TabNumber, //Табельный номер (String)
	BankCardNumber, //Номер банковской карты (String)
	ChildrenCardNumber, //Номер подарочной карты (String)
	/**
	 * Children and gift cards are separate criteria despite similar descriptions.
	 */
	GiftCardNumber, //Номер подарочной карты РФ (String)
	BonusCardNumber, //Номер бонусной карты (String)
	TerminalNumber, //Номер терминальной карты (String)
	AuthCode, //Код авторизации (String)
	BankId, //Идентификатор банка (String)
	ResultServerCode, //Код результата (String)
	ResponseCode, //Код ответа (String)
	CheckSum, //Сумма чека (BigDecimal)
	ProductType, //Типа товарной позиции - операция (String)
	PositionSum, //Сумма позиции (BigDecimal)
	PositionDiscountSum, //Сумму скидки (BigDecimal)
	DiscountSum, //Сумма скидки по чеку (BigDecimal)
	PaymentSum //Сумма платежа (BigDecimal)

}
