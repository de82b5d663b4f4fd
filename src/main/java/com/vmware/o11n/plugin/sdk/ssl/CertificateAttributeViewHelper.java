/*
 * Turns an X509Certificate into display text. getInformationKeys supplies eight labels and
 * getInformationValues supplies eight values in the same order, so callers such as HostValidator
 * pair them by index. toHexSerial and byte2hex format the serial number as spaced hex bytes.
 */
package com.vmware.o11n.plugin.sdk.ssl;

import ch.dunes.crypto.KeyStoreManager;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class CertificateAttributeViewHelper
{
    /**
     * MessageFormat fills {0} with the not-before date and {1} with the not-after date. The square
     * brackets are literal text.
     */
    private static final String VALIDITY_PATTERN = "[From : {0} To : {1}]";

    /**
     * Gets array of certificate's properties names.
     *
     * @return properties names
     */
    public static String[] getInformationKeys()
    {
        // This order must match the values array built in getInformationValues, because callers
        // match labels to values by position.
        String[] keys =
        {
            "Common Name (6 characters min)",
            "Organization",
            "Organizational Unit",
            "Country",
            "Public key",
            "Serial Number",
            "Validity",
            "Fingerprint (MD5)"
        };

        return keys;
    }

    /**
     * Gets array of certificate's properties values.
     *
     * @param cert X509 Certificate
     * @return properties values
     */
    public static String[] getInformationValues(final X509Certificate cert)
    {
        try
        {
            StringBuffer serial = new StringBuffer();

            // A failure while formatting the serial is kept as its message text in that slot
            // instead of aborting the whole row.
            try
            {
                serial.append(toHexSerial(cert.getSerialNumber()));
            }
            catch (Exception e)
            {
                serial.append(e.getMessage());
            }

            String key = cert.getPublicKey().getAlgorithm();
            // Uses the default locale's date-only format, so the time of day is not shown.
            String start = DateFormat.getDateInstance().format(cert.getNotBefore());
            String end = DateFormat.getDateInstance().format(cert.getNotAfter());
            String validity = MessageFormat.format(VALIDITY_PATTERN, start, end);
            String fingerprint = KeyStoreManager.getCertFingerPrint("MD5", cert);

            X500PrincipalHelper helper = new X500PrincipalHelper(cert.getSubjectX500Principal());

            String[] values =
            {
                helper.getCN(),
                helper.getO(),
                helper.getOU(),
                helper.getC(),
                key,
                serial.toString(),
                validity,
                fingerprint
            };

            return values;
        }
        catch (Exception e)
        {
            // Any other failure is logged and falls through to the blank array below.
            Logger.getLogger(CertificateAttributeViewHelper.class).error(e);
        }

        // Eight blanks keep the result the same length as the keys array, so index pairing still
        // works.
        return new String[]
        {
            "", "", "", "", "", "", "", ""
        };
    }

    /**
     * Transforms serial number in hexadecimal format.
     *
     * @param serial certificate's serial number
     * @return hexadecimal format of certificate serial number
     */
    public static String toHexSerial(BigInteger serial)
    {
        StringBuffer buffer = new StringBuffer();
        BigInteger bi = serial;
        // Only the low four bytes are rendered, most significant first, with a space between
        // bytes. For example, serial 0x1A2B3C4D5E gives "2B 3C 4D 5E", dropping the 1A, and serial
        // 5 gives "00 00 00 05".
        for (int i = 0; i < 4; i++)
        {
            buffer.insert(0, byte2hex(bi.byteValue()));
            bi = bi.shiftRight(8);
            if (i < 3)
            {
                buffer.insert(0, " ");
            }
        }

        return buffer.toString();
    }

    /**
     * Transforms a byte in hexadecimal format.
     *
     * @param value byte value
     * @return hexadecimal value
     */
    private static String byte2hex(byte value)
    {
        StringBuffer buff = new StringBuffer();
        char hexDigits[] =
        {
            '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        // The byte is sign-extended to int, but the mask keeps only bits 4 to 7. For example,
        // (byte)0xAB becomes 0xA0 after masking and 10 after the shift, giving 'A', while j is
        // 0xB, giving 'B'.
        int i = (value & 0xf0) >> 4;
        int j = value & 0xf;
        buff.append(hexDigits[i]);
        buff.append(hexDigits[j]);

        return buff.toString();
    }
}
