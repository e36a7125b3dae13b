/*
 * Stand-in of the cash module: a cash register.
 */
package ru.vallera.setretailx.cash;

import java.io.Serializable;

import ru.vallera.setretailx.cash.templates.CashTemplateVO;

public class CashVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Topology id of the cash register. */
    private Long id;
    private int number;
    private int shopNumber;
    private CashTemplateVO template;

    public CashVO(Long id, int number, int shopNumber, CashTemplateVO template) {
        this.id = id;
        this.number = number;
        this.shopNumber = shopNumber;
        this.template = template;
    }

    public Long getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public int getShopNumber() {
        return shopNumber;
    }

    public CashTemplateVO getTemplate() {
        return template;
    }
}
