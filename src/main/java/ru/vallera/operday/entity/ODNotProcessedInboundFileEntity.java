/*
 * JPA entity for the od_not_processed_inbound_files table, where each row records one inbound file
 * by its path, together with its shop number, cash number, document count and a timestamp. The
 * named query get-not-processed-inbound-files returns every row with no filter or ordering, and
 * the accessors below are plain getter and setter pairs that do no checks.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "od_not_processed_inbound_files")
@NamedQuery(name = "get-not-processed-inbound-files", query = "SELECT n FROM ODNotProcessedInboundFileEntity n")
public class ODNotProcessedInboundFileEntity implements Serializable {
    private static final long serialVersionUID = 875789656797890780L;

    /**
     * There is no generation strategy on the key, so the caller must assign the id before the
     * entity is persisted.
     */
    @Id
    private Long id;

    @Column(name = "cash_number")
    private int cashNumber;

    @Column(name = "shop_number")
    private int shopNumber;

    /**
     * Kept as docsCount in Java but mapped to the documents_count column, so JPQL queries must use
     * the field name docsCount.
     */
    @Column(name = "documents_count")
    private int docsCount;

    @Column(name = "file_path")
    private String filePath;

    /**
     * Defaults to the moment the object is constructed, so a row stores its creation time unless
     * setProcessDate replaces it; TIMESTAMP keeps the time of day as well as the date.
     */
    @Column(name = "process_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date processDate = new Date();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getShopNumber() {
        return shopNumber;
    }

    public void setShopNumber(int shopNumber) {
        this.shopNumber = shopNumber;
    }

    public int getCashNumber() {
        return cashNumber;
    }

    public void setCashNumber(int cashNumber) {
        this.cashNumber = cashNumber;
    }

    public int getDocsCount() {
        return docsCount;
    }

    public void setDocsCount(int docsCount) {
        this.docsCount = docsCount;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Date getProcessDate() {
        return processDate;
    }

    public void setProcessDate(Date processDate) {
        this.processDate = processDate;
    }
}
