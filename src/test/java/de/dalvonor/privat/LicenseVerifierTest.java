package de.dalvonor.privat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Die Ablehnungen von LicenseVerifier; ein gültiger Schlüssel wird hier nicht erzeugt. */
public class LicenseVerifierTest {
    private static void refused(String key, String error) {
        LicenseVerifier.Result result = LicenseVerifier.verify(key);
        assertFalse(result.valid);
        assertEquals(error, result.error);
        assertEquals("", result.normalizedKey);
    }

    @Test
    public void malformedKeysAreRefused() {
        // decode drops characters outside 0-9 and A-Z, so a key of them alone is empty.
        refused("HK1-!!!-???", "Der Schlüssel ist unvollständig. Bitte komplett einfügen.");
        refused("HK1-ABCDE-FGHJK", "Der Schlüssel ist unvollständig. Bitte komplett einfügen.");
        // 73 zero bytes: name length 0 fits, but version 0 is not this version.
        refused(LicenseVerifier.format(new byte[73]), "Dieser Schlüssel gehört zu einer anderen Version.");
    }

    @Test
    public void wellFormedKeyWithForeignSignatureIsRefused() {
        byte[] data = new byte[9 + 4 + 64];
        data[0] = 1;
        data[8] = 4;
        System.arraycopy("Test".getBytes(java.nio.charset.StandardCharsets.UTF_8), 0, data, 9, 4);
        for (int i = 13; i < data.length; i++) data[i] = (byte) i;
        refused(LicenseVerifier.format(data), "Der Lizenzschlüssel ist nicht gültig.");
    }
}
