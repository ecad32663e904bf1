package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 汇率: exchange rates between currencies. An org (bos_org) names the rate table it uses in its
 * "exratetable" (a bd_exratetable). The rates of a table are the records of bd_exrate: "exratetable",
 * "orgcur" (the currency converted from), "cur" (the currency converted to), "excval" (the rate, an
 * amount in orgcur times excval is the amount in cur) and "effectdate" (the day from which it holds).
 */
public class CurrencyHelper {

    private CurrencyHelper() {
    }

    /**
     * The rate table (bd_exratetable) of the org, or null when the org is not found or names none.
     */
    public static DynamicObject getExRateTable(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "exratetable",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : org.getDynamicObject("exratetable");
    }

    /**
     * The rate from the source to the target currency in the table at the date: 1 for one currency,
     * else the rate of the table's record for the two currencies with the latest effectdate not after
     * the date; 1 when the table holds none, as a rate that is not kept leaves an amount as it is.
     */
    public static BigDecimal getExChangeRate(long srcCurrencyId, long targetCurrencyId, long exRateTableId, Date date) {
        if (srcCurrencyId == targetCurrencyId) {
            return BigDecimal.ONE;
        }
        QFilter qFilter = new QFilter("exratetable", "=", exRateTableId);
        qFilter.and("orgcur", "=", srcCurrencyId);
        qFilter.and("cur", "=", targetCurrencyId);
        qFilter.and("effectdate", "<=", date);
        DynamicObject[] exRates = BusinessDataServiceHelper.load("bd_exrate", "excval,effectdate",
                new QFilter[]{qFilter}, "effectdate desc");
        return exRates.length == 0 ? BigDecimal.ONE : exRates[0].getBigDecimal("excval");
    }
}
