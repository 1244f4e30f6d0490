/*
 * Checks that FlexibleDateFormat.parse accepts HTTP, ISO 8601 and local date forms, rejects text
 * that is not a date, and reads back what its own format writes.
 */
package com.nortetix.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FlexibleDateFormatTest {

    /** S3 sends Last-Modified in RFC 1123 form; ftpeek.S3Interface parses it with this class. */
    @Test
    void parsesHttpAndIsoDates() throws Exception {
        FlexibleDateFormat format = new FlexibleDateFormat();
        // The HTTP form, the ISO form with Z, and the ISO form at +01:00 all name one instant:
        // 09:12:31 at +01:00 is 08:12:31 UTC, and the .250 adds 250 ms.
        assertEquals(784887151000L, format.parse("Tue, 15 Nov 1994 08:12:31 GMT").getTime());
        assertEquals(784887151000L, format.parse("1994-11-15T08:12:31Z").getTime());
        assertEquals(784887151250L, format.parse("1994-11-15T09:12:31.250+01:00").getTime());
    }

    @Test
    void parsesLocalFormsWholeAndRoundTripsItsOwnOutput() throws Exception {
        FlexibleDateFormat format = new FlexibleDateFormat();
        // Built in the default time zone, so the local forms below are expected to parse as local
        // time.
        Date expected = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 14:30");
        assertEquals(expected, format.parse("3/5/2024 2:30 PM"));
        assertEquals(expected, format.parse("3/5/2024 14:30"));
        assertEquals(expected, format.parse("2024-03-05 14:30:00"));
        assertEquals(expected, format.parse(format.format(expected)));
        assertThrows(ParseException.class, () -> format.parse("yesterday"));
        // Month 13 and day 45 must fail rather than roll over into a later date.
        assertThrows(ParseException.class, () -> format.parse("13/45/2024"));
    }
}
