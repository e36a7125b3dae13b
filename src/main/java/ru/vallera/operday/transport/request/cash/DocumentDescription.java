package ru.vallera.operday.transport.request.cash;

import java.io.Serializable;

/**
 * A document of a cash register by its shift and number.
 */
public class DocumentDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long numShift;

    private Long docNum;

    /**
     * Shift first, then document number. Both are Long, so swapping them still compiles.
     */
    public DocumentDescription(Long numShift, Long docNum) {
        this.numShift = numShift;
        this.docNum = docNum;
    }

    public Long getNumShift() {
        return numShift;
    }

    public Long getDocNum() {
        return docNum;
    }
}
