/*
 * Holds the four lists that getDocumentsForExport fills. Each starts empty, and its getter returns
 * the live list, which callers add to directly.
 */
package ru.vallera.operday.exporter.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.operday.exporter.vo.cashinout.IntroductionVO;
import ru.vallera.operday.exporter.vo.cashinout.WithdrawalVO;
import ru.vallera.operday.exporter.vo.purchase.PurchaseVO;
import ru.vallera.operday.exporter.vo.zreport.ZReportVO;

/**
 * One batch of the ERP export: the documents by kind.
 */
public class OperdayDocumentsCatalogVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Initialised here so a new instance is ready to receive VOs; there are no setters, so the
     * lists change only through the returned references.
     */
    private List<PurchaseVO> purchases = new ArrayList<PurchaseVO>();

    private List<ZReportVO> zReports = new ArrayList<ZReportVO>();

    private List<WithdrawalVO> withdrawals = new ArrayList<WithdrawalVO>();

    private List<IntroductionVO> introductions = new ArrayList<IntroductionVO>();

    public List<PurchaseVO> getPurchases() {
        return purchases;
    }

    public List<ZReportVO> getzReports() {
        return zReports;
    }

    public List<WithdrawalVO> getWithdrawals() {
        return withdrawals;
    }

    public List<IntroductionVO> getIntroductions() {
        return introductions;
    }
}
