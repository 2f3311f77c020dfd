/*
 * Makes three extra charsets available to Charset lookup as a service provider. The charset
 * objects are created once with the provider; charsetForName matches a requested name
 * case-insensitively against each charset's canonical name and aliases.
 */
package de.zalronix.mediatrix.modules.tools.charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Makes ISO-8859-10, ISO-8859-14 and VISCII known to Charset.forName (registered in
 * META-INF/services/java.nio.charset.spi.CharsetProvider).
 */
public class ExtendedCharsetProvider extends CharsetProvider {
    /**
     * Built once per provider instance; every lookup returns these same objects.
     */
    private final List<Charset> charsets = Arrays.<Charset>asList(new ISO8859_10Charset(), new ISO8859_14Charset(),
            new VISCIICharset());

    @Override
    public Iterator<Charset> charsets() {
        return charsets.iterator();
    }

    @Override
    public Charset charsetForName(String charsetName) {
        for (Charset cs : charsets) {
            if (cs.name().equalsIgnoreCase(charsetName)) {
                return cs;
            }
            for (String alias : cs.aliases()) {
                if (alias.equalsIgnoreCase(charsetName)) {
                    return cs;
                }
            }
        }
        // Returning null tells the Charset lookup this provider does not know the name.
        return null;
    }
}
