/*
 * Messenger event naming the cash, shop, shift and fiscal number of a register sent to repair. All
 * four are fixed at construction and have no setters here.
 */
package ru.vallera.pos.operdaymessanger.message.cash;

import ru.vallera.pos.operdaymessanger.message.Request;
import ru.vallera.pos.operdaymessanger.message.RequestVisitor;
import ru.vallera.pos.operdaymessanger.message.RequestVisitorInterface;

/**
 * A cash was sent to repair during the given shift.
 */
public class ToRepair extends Request implements RequestVisitorInterface {

    private static final long serialVersionUID = 1L;

    private Long cashNum;

    private Long shopNum;

    private Long shiftNum;

    /**
     * The fiscal number is a String, unlike the numeric cash, shop and shift.
     */
    private String fiscalNum;

    public ToRepair(Long cashNum, Long shopNum, Long shiftNum, String fiscalNum) {
        this.cashNum = cashNum;
        this.shopNum = shopNum;
        this.shiftNum = shiftNum;
        this.fiscalNum = fiscalNum;
    }

    public Long getCashNum() {
        return cashNum;
    }

    public Long getShopNum() {
        return shopNum;
    }

    public Long getShiftNum() {
        return shiftNum;
    }

    public String getFiscalNum() {
        return fiscalNum;
    }

    @Override
    public void acceptVisitor(RequestVisitor visitor) {
        // Overload resolution on this, typed ToRepair, routes the event to visit(ToRepair).
        visitor.visit(this);
    }
}
