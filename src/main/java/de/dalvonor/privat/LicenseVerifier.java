/*
 * Checks license keys offline by decoding a Crockford-style Base32 string into bytes, checking
 * length and version, and verifying an ECDSA signature over a fixed context prefix plus the
 * payload. After that it reads the serial, edition, issue day and name out of the payload. verify
 * runs the whole flow: it calls decode first, rawToDer while checking the signature, and format
 * last to build the canonical key text. decode and format are inverses over the same alphabet.
 * Byte layout: version, edition, four-byte serial, two-byte day offset, one-byte name length, name
 * bytes, then a 64-byte raw signature.
 */
package de.dalvonor.privat;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Prüft Lizenzschlüssel rein lokal. Die App enthält nur den öffentlichen ECDSA-P-256-Schlüssel.
 *
 * Schlüsselformat:
 * - Kontextzeichenfolge "HKLIC1" wird mitsigniert und verhindert Verwechslungen mit anderem Anwendungskontext.
 * - Version, Ausgabe, Seriennummer, Ausstellungsdatum, Namenslänge und Name sind signiert.
 * - Base32-Crockford-Kodierung mit Bindestrichen ist robust gegen Groß-/Kleinschreibung, Leerzeichen und typische Verlesezeichen.
 */
final class LicenseVerifier {
    static final int FREE_RECIPE_LIMIT = 10;

    /**
     * These bytes go into the verifier before the payload, so a signature only matches if the
     * signer also prefixed these exact bytes.
     */
    private static final byte[] DOMAIN = "HKLIC1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Base epoch day for the two-byte issue field; the stored offset is added to it.
     */
    private static final long EPOCH_DAY_2026 = 20454L;
    /**
     * 32 symbols, one for each 5-bit value. I, L, O and U are not in it; decode maps them to 1, 1,
     * 0 and V.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    // Öffentlicher Prüfschlüssel für Lizenzen.
    // Signaturprüfung ist asymmetrisch: Diese App kann gültige Schlüssel prüfen, aber keine erzeugen.
    private static final String PUBLIC_KEY_B64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEnt1aJwSZALEWD5cgfpyrCW21ycHIQxZOMqbSDeiXnWVNuRAvvCHMWvFWguxhEtssFhXTnm8"
                    + "meQnxdqrD+LEo8Q==";

    // Lokale Sperrliste für Seriennummern.
    private static final Set<Long> REVOKED = Collections.unmodifiableSet(new HashSet<>(Arrays.<Long>asList()));

    /**
     * Outcome of verify. An invalid result carries only the user-facing error text, with zero and
     * empty fields. A valid one carries the decoded fields and an empty error.
     */
    static final class Result {
        final boolean valid;
        final String error;
        final int edition;
        final long serial;
        final String issued;
        final String name;
        /**
         * Canonical re-encoding of the decoded bytes built by format: upper case, HK1 prefix,
         * hyphenated groups of five, no matter how the user typed the key.
         */
        final String normalizedKey;

        private Result(boolean valid, String error, int edition, long serial, String issued, String name, String normalizedKey) {
            this.valid = valid;
            this.error = error;
            this.edition = edition;
            this.serial = serial;
            this.issued = issued;
            this.name = name;
            this.normalizedKey = normalizedKey;
        }

        static Result invalid(String error) {
            return new Result(false, error, 0, 0L, "", "", "");
        }
    }

    private LicenseVerifier() {}

    static Result verify(String licenseKey) {
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            return Result.invalid("Bitte einen Lizenzschlüssel eingeben.");
        }

        final byte[] payloadAndSignature;
        try {
            payloadAndSignature = decode(licenseKey);
        } catch (IllegalArgumentException e) {
            return Result.invalid("Der Schlüssel enthält ungültige Zeichen.");
        }

        // Nine header bytes plus the 64-byte signature are the minimum. This check must come
        // before reading the name-length byte at index 8.
        if (payloadAndSignature.length < 9 + 64) {
            return Result.invalid("Der Schlüssel ist unvollständig. Bitte komplett einfügen.");
        }
        final int nameLength = payloadAndSignature[8] & 0xff;
        // Example: a five-byte name gives 9 + 5 + 64 = 78 bytes, which is 624 bits or 125 Base32
        // characters, the last one padded.
        final int expected = 9 + nameLength + 64;
        if (payloadAndSignature.length != expected) {
            return Result.invalid("Der Schlüssel ist unvollständig oder zu lang.");
        }
        final int version = payloadAndSignature[0] & 0xff;
        if (version != 1) {
            return Result.invalid("Dieser Schlüssel gehört zu einer anderen Version.");
        }

        // The payload is everything before the signature, including the name; the signature is
        // exactly the last 64 bytes.
        final byte[] payload = Arrays.copyOfRange(payloadAndSignature, 0, 9 + nameLength);
        final byte[] rawSignature = Arrays.copyOfRange(payloadAndSignature, payload.length, payloadAndSignature.length);
        final boolean signatureOk;
        try {
            final PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_B64)));
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            // The signer must have hashed the context bytes first and the payload second; swapping
            // these two calls makes every key fail.
            signature.update(DOMAIN);
            signature.update(payload);
            signatureOk = signature.verify(rawToDer(rawSignature));
        } catch (Exception e) {
            return Result.invalid("Der Lizenzschlüssel ist nicht gültig.");
        }
        if (!signatureOk) {
            return Result.invalid("Der Lizenzschlüssel ist nicht gültig.");
        }

        // Bytes 2 to 5 read as an unsigned big-endian 32-bit value. Casting to long before
        // shifting keeps a byte 2 of 0x80 or more from making the serial negative.
        final long serial = ((long) (payload[2] & 0xff) << 24)
                | ((long) (payload[3] & 0xff) << 16)
                | ((long) (payload[4] & 0xff) << 8)
                | ((long) (payload[5] & 0xff));
        if (REVOKED.contains(serial)) {
            return Result.invalid("Dieser Lizenzschlüssel wurde gesperrt.");
        }
        // Unsigned 16-bit day count, so issue dates can span 65536 days from the base epoch day.
        // LocalDate.toString gives ISO yyyy-MM-dd.
        final int issuedDays = ((payload[6] & 0xff) << 8) | (payload[7] & 0xff);
        final String issued = LocalDate.ofEpochDay(EPOCH_DAY_2026 + issuedDays).toString();
        // The name is decoded as UTF-8, so the length byte limits it to 255 bytes, not 255
        // characters.
        final String name = new String(payload, 9, nameLength, StandardCharsets.UTF_8);
        return new Result(true, "", payload[1] & 0xff, serial, issued, name, format(payloadAndSignature));
    }

    static byte[] decode(String input) {
        // Upper-casing and trimming happen before the prefix test, so " hk1-..." also loses its
        // prefix. Keys without the prefix are accepted as well.
        final String clean = input.toUpperCase(Locale.ROOT).trim();
        final String withoutPrefix = clean.startsWith("HK1") ? clean.substring(3) : clean;
        // Hyphens, spaces and other non-alphanumerics are dropped first, then look-alike letters
        // are mapped onto alphabet symbols.
        final String normalized = withoutPrefix.replaceAll("[^0-9A-Z]", "")
                .replace('O', '0')
                .replace('I', '1')
                .replace('L', '1')
                .replace('U', 'V');
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < normalized.length(); i++) {
            final int value = ALPHABET.indexOf(normalized.charAt(i));
            if (value < 0) throw new IllegalArgumentException("bad char");
            // Each character adds 5 bits. Masking to 16 bits is enough because at most 12
            // unconsumed bits are ever held: up to 7 left over plus 5 new.
            buffer = ((buffer << 5) | value) & 0xffff;
            bits += 5;
            while (bits >= 8) {
                bits -= 8;
                out.write((buffer >>> bits) & 0xff);
            }
        }
        // Fewer than 8 trailing bits are dropped, which removes the zero padding that format adds.
        // For example, 125 characters give 625 bits and so 78 bytes.
        return out.toByteArray();
    }

    /**
     * Inverse of decode. It packs the bytes into 5-bit symbols, zero-pads the last partial symbol,
     * then writes the symbols in groups of five after the HK1 prefix.
     */
    static String format(byte[] data) {
        final StringBuilder encoded = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte datum : data) {
            buffer = (buffer << 8) | (datum & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                encoded.append(ALPHABET.charAt((buffer >>> bits) & 0x1f));
            }
        }
        // Moves the remaining 1 to 4 bits to the top of a 5-bit symbol and fills the low bits with
        // zeros.
        if (bits > 0) encoded.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1f));

        final StringBuilder formatted = new StringBuilder("HK1");
        for (int i = 0; i < encoded.length(); i += 5) {
            formatted.append('-').append(encoded, i, Math.min(i + 5, encoded.length()));
        }
        return formatted.toString();
    }

    /** Android benötigt für SHA256withECDSA den DER-Aufbau; der Lizenzschlüssel speichert raw r||s kompakt. */
    static byte[] rawToDer(byte[] raw) {
        if (raw.length != 64) throw new IllegalArgumentException("signature length");
        // BigInteger with signum 1 reads each half as unsigned. toByteArray drops leading zero
        // bytes and adds a 0x00 byte when the top bit is set, as a DER INTEGER needs, so each part
        // is 1 to 33 bytes long.
        final byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        final byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        // The sequence content is two INTEGER headers of two bytes each plus both values, at most
        // 70 bytes, so the single-byte short length form is enough. Example: 33 + 4 + 32 = 69.
        out.write(r.length + 4 + s.length);
        out.write(0x02);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(0x02);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

}
