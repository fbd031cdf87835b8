package com.evdarix.kioskcore.api.googleplay;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Price {
    private double value;
    private String currency;
    private DecimalFormat decimalFormat;
    private String pattern;

    private Price() {
    }

    public String getCurrency() {
        return this.currency;
    }

    public double getValue() {
        return this.value;
    }

    // Normalizes the price text to a parseable number and sets up the matching DecimalFormat
    private static String currencyToDecimalFormat(String priceValue, Price price) {
        char decimalSeparator = '.';
        char groupingSeparator = '\u0000';
        if(priceValue.length() >= 3) {
            char[] formattedPattern = priceValue.toCharArray();
            if(formattedPattern[formattedPattern.length - 2] == 44) {
                decimalSeparator = 44;
                formattedPattern[formattedPattern.length - 2] = 46;
            } else if(formattedPattern[formattedPattern.length - 3] == 44) {
                decimalSeparator = 44;
                formattedPattern[formattedPattern.length - 3] = 46;
            }

            priceValue = new String(formattedPattern);
            if(decimalSeparator == 44) {
                int decimalIndex = priceValue.lastIndexOf('.');
                if(priceValue.lastIndexOf('.', decimalIndex - 1) >= 0) {
                    groupingSeparator = 46;
                    priceValue = priceValue.substring(0, decimalIndex).replace(".", "") + priceValue.substring(decimalIndex);
                }
            }
        }

        if(priceValue.contains(",")) {
            groupingSeparator = 44;
            priceValue = priceValue.replaceAll(",", "");
        } else if(priceValue.contains(" ")) {
            groupingSeparator = 32;
            priceValue = priceValue.replaceAll(" ", "");
        }

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if(groupingSeparator != 0) {
            price.decimalFormat = new DecimalFormat("###,###.00");
            symbols.setGroupingSeparator(groupingSeparator);
        } else {
            price.decimalFormat = new DecimalFormat("######.00");
        }

        symbols.setDecimalSeparator(decimalSeparator);
        price.decimalFormat.setDecimalFormatSymbols(symbols);
        return priceValue.replaceAll(",", "");
    }

    public static Price parsePrice(Locale forLocale, String priceFromGoogle) {
        Price price = new Price();
        StringBuilder formattedPrice = new StringBuilder();

        Pattern valuePattern = Pattern.compile("(?:[0-9]{1,3})(?:[0-9,.\\s]+)");
        Matcher valueMatcher = valuePattern.matcher(priceFromGoogle);
        valueMatcher.find();
        String priceValue = valueMatcher.group();
        if(priceFromGoogle.indexOf(priceValue) == 0) {
            if(priceFromGoogle.length() != priceValue.length()) {
                price.currency = priceFromGoogle.substring(priceValue.length());
            } else {
                price.currency = "";
            }
        } else {
            price.currency = priceFromGoogle.substring(0, priceFromGoogle.indexOf(priceValue));
        }

        price.currency = trim(price.currency);

        char space;
        if(priceFromGoogle.startsWith(price.currency)) {
            formattedPrice.append("%1s");
            space = priceFromGoogle.charAt(price.currency.length());
            if(space == 32 || space == 160) {
                formattedPrice.append(' ');
            }

            formattedPrice.append("%2$s");
        } else {
            formattedPrice.append("%2$s");
            space = priceFromGoogle.charAt(priceFromGoogle.indexOf(price.currency) - 1);
            if(space == 32 || space == 160) {
                formattedPrice.append(' ');
            }

            formattedPrice.append("%1s");
        }

        price.pattern = formattedPrice.toString();
        price.value = Double.parseDouble(currencyToDecimalFormat(trim(priceValue), price));

        try {
            price.currency = Currency.getInstance(forLocale).getCurrencyCode();
        } catch (Throwable e) {
            if("€".equals(price.currency)) {
                price.currency = "EUR";
            } else if("$".equals(price.currency)) {
                price.currency = "USD";
            } else if("£".equals(price.currency)) {
                price.currency = "GBP";
            }
        }

        return price;
    }

    @Override
    public String toString() {
        return this.pattern != null?String.format(this.pattern, new Object[]{this.currency, this.decimalFormat.format(this.value)}):"";
    }

    // Like String.trim(), but also strips non-breaking spaces
    public static String trim(String s) {
        int len = s.length();
        int st = 0;

        while(st < len && (s.charAt(st) <= 32 || s.charAt(st) == 160)) {
            ++st;
        }

        while(st < len && (s.charAt(len - 1) <= 32 || s.charAt(len - 1) == 160)) {
            --len;
        }

        return st <= 0 && len >= s.length()?s:s.substring(st, len);
    }
}
