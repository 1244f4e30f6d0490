package com.nortetix.license.client;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Base32Test {

    /** RFC 4648 test vectors, with and without padding; encoding leaves the padding off. */
    @Test
    void decodesAndEncodesTheRfc4648Alphabet() {
        byte[] foobar = "foobar".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(foobar, Base32.decode("MZXW6YTBOI======"));
        assertArrayEquals(foobar, Base32.decode("MZXW6YTBOI"));
        assertArrayEquals("fo".getBytes(StandardCharsets.US_ASCII), Base32.decode("MZXQ===="));
        assertEquals("MZXW6YTBOI", Base32.encode(foobar));
        // algorithm D writes I as 8 and O as 9
        assertArrayEquals(foobar, Base32LicenseChars.decode("MZXW6YTB98"));
    }

    /** DefaultLicenseDecryptor relies on this to call a key with stray characters invalid. */
    @Test
    void rejectsCharactersOutsideTheAlphabet() {
        for (String bad : new String[] {"MZXW1YTB", "MZXW0YTB", "MZXW8YTB", "MZXW6YTb", "MZ=W6YTB"}) {
            assertThrows(IllegalArgumentException.class, () -> Base32.decode(bad), bad);
        }
    }
}
