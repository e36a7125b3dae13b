/*
 * Turns stored integer amounts into display text: sums are divided by 100 and shown with at least
 * two decimals, quantities and weights are divided by 1000, and dates are shown as day and month.
 * The overloads without a locale use one shared static default locale, which setDefaultLocale
 * replaces for all later calls; a null amount or quantity counts as zero.
 */
package ru.vallera.operday.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Класс для упрощения отображения в нужном формате
 */
public class FormatHelper {
    private final static double PRECISION = 100.0;
    private static Locale defaultLocale = Locale.getDefault();
    
    public static String formatCurrency(Long sum) {
    	if(sum == null) {
    		sum = 0L;
    	}
    	return formatCurrency(sum, defaultLocale);
    }
    
    public static String formatCurrency(Long sum, Locale locale) {
    	if(sum == null) {
    		sum = 0L;
    	}
        // Example: 12345 becomes 123.45, printed as 123,45 in a locale that uses a decimal comma.
        Double dSum = sum / PRECISION;
        NumberFormat f = NumberFormat.getNumberInstance(locale);
        f.setMinimumFractionDigits(2);
        return f.format(dSum);
    }
    
    public static Long formatQuantity(Long quantity) {
    	if(quantity == null) {
    		quantity = 0L;
    	}
        // Integer division truncates, so 2500 gives 2; the Double overload keeps the fraction,
        // giving 2.5.
        return quantity / 1000;
    }
    
    public static Double formatQuantity(Double quantity) {
    	if(quantity == null) {
    		quantity = 0.00;
    	}
        return quantity / 1000;
    }
    
    public static Locale getDefaultLocale() {
		return defaultLocale;
	}
	public static void setDefaultLocale(Locale defaultLocale) {
		FormatHelper.defaultLocale = defaultLocale;
	}
	
	public static String formatQuantityOrWeight(Long sum, Locale locale) {
    	if(sum == null) {
    		sum = 0L;
    	}
        // No minimum fraction digits are set here, so 2000 prints as 2 while 2500 prints as 2.5.
        Double dSum = sum / 1000.0;
        NumberFormat f = NumberFormat.getNumberInstance(locale);
        return f.format(dSum);
    }
    
    public static String formatQuantityOrWeight(Long sum) {
    	return formatQuantityOrWeight(sum, getDefaultLocale());	
    }

	public static String formatDateDDMM(Date date) {
		// A new formatter on each call keeps calls independent, since SimpleDateFormat holds
		// mutable state.
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM");
		return formatter.format(date);
	}


}
