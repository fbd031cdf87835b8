package com.evdarix.kioskcore.api.googleplay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

/** Store prices as the store writes them, read back to a value. */
public class PriceTest {

    @Test
    public void groupedPriceWithADecimalComma() {
        assertEquals(1234.56, Price.parsePrice(Locale.GERMANY, "1.234,56 €").getValue(), 0.001);
    }
}
