/*
 * Formats and parses currency amounts by passing every call to an embedded NumberFormat chosen at
 * construction. A static table, filled once when the class loads, maps currencies to locales, so
 * the one-argument constructor can find a locale-specific currency format. When no locale is given
 * or found, a plain DecimalFormat is built that prefixes the currency symbol.
 */
package com.nortetix.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class GlobalCurrencyFormat extends Format {

	private static final Logger log = Logger.getLogger(GlobalCurrencyFormat.class.getName());

	private Currency currency;
	private Locale locale;
	/**
	 * When several available locales share one currency, the locale put last replaces the earlier
	 * ones.
	 */
	private static Map<Currency, Locale> map;
	private static List<Locale> locales = Arrays.asList(NumberFormat.getAvailableLocales());

	private NumberFormat embeddedFormat;

	static {
		map = new HashMap<Currency, Locale>(locales.size());
		for (Locale eachLocale : locales) {
			try {
				if (eachLocale.getCountry().length() == 2) { // Skip language-only locales like "en" and "fr"
					// Locales whose country gives no currency make getInstance throw; the catch
					// logs them and the loop goes on to the next locale.
					Currency eachCurrency = Currency.getInstance(eachLocale);
					map.put(eachCurrency, eachLocale);
				}
			} catch (Exception e) {
				log.log(Level.SEVERE, "Got an error trying to get a currency for locale: " + eachLocale, e);
			}
		}
	}

	public GlobalCurrencyFormat(Currency currency, Locale locale) {
		this.currency = currency;
		this.locale = locale;

		// If no Locale is supplied, then we simply use the Currency symbol to indicate which currency was desired, and use the generic number formatter
		if (locale == null) {
			DecimalFormat newFormat = new DecimalFormat();
			// Caps fraction digits at the currency's default count, since no locale pattern
			// supplies it here.
			newFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
			newFormat.setPositivePrefix(currency.getSymbol());
			// A negative value is written as the symbol, a space, then the minus sign and digits.
			newFormat.setNegativePrefix(currency.getSymbol() + " -");
			embeddedFormat = newFormat;
		} else {
			embeddedFormat = NumberFormat.getCurrencyInstance(locale);
		}
	}

	public GlobalCurrencyFormat(Currency currency) {
		// A currency missing from the table gives a null locale, which selects the DecimalFormat
		// branch.
		this(currency, map.get(currency));
	}

	public StringBuffer format(Object obj, @NotNull StringBuffer toAppendTo, @NotNull FieldPosition pos) {
		return embeddedFormat.format(obj, toAppendTo, pos);
	}

	public Object parseObject(String source, @NotNull ParsePosition pos) {
		return embeddedFormat.parseObject(source, pos);
	}
}
