/*
 * JPA entity for one message received by OperDay, mapped to od_messenger_inbound_message. It holds
 * the sender's cash and shop numbers, a serializable payload stored as a LOB, and the receive
 * timestamp. The persistence provider generates the id on insert, so a new instance has a null id
 * until it is persisted.
 */
package ru.vallera.operday.transport;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Сообщение, принятое OperDay
 */
@Entity
@Table(name = "od_messenger_inbound_message")
public class ODMessengerInboundMessage implements Serializable {
    private static final long serialVersionUID = -1172801559774766090L;

    /** хранилище уникального ключа записи **/
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "Id")
    private Long id;

    /** Номер кассы отправителя/получателя **/
    @Column(name = "cash_number", nullable = false)
    private int cashNumber;

    /** Номер магазина отправителя/получателя **/
    @Column(name = "shop_number", nullable = false)
    private int shopNumber;

    /** Передаваемые данные **/
    @Lob
    @Column(name = "data", nullable = false)
    private Serializable data;

    /** Время получения **/
    @Column(name = "receive_date", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date receiveDate;

    /**
     * No-argument constructor that JPA needs to load rows; it leaves every field unset.
     */
    public ODMessengerInboundMessage() {
    }

    /**
     * Stamps the receive time with the current moment. shopNumber is not set here and stays 0
     * unless setShopNumber is called before persisting.
     */
    public ODMessengerInboundMessage(int cashNumber, Serializable data) {
        this.cashNumber = cashNumber;
        this.data = data;
        this.receiveDate = new Date();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getCashNumber() {
        return cashNumber;
    }

    public void setCashNumber(int cashNumber) {
        this.cashNumber = cashNumber;
    }

    /**
     * The payload can be any Serializable object, and the LOB column holds its serialized form.
     */
    public Serializable getData() {
        return data;
    }

    public void setData(Serializable data) {
        this.data = data;
    }

    public Date getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(Date receiveDate) {
        this.receiveDate = receiveDate;
    }

    public int getShopNumber() {
        return shopNumber;
    }

    public void setShopNumber(int shopNumber) {
        this.shopNumber = shopNumber;
    }
}
