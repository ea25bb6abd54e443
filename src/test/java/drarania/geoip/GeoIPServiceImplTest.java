package drarania.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The country of an address from Debian's GeoIP database.
 */
public class GeoIPServiceImplTest {
    @Test
    public void countriesOfKnownAndUnknownAddresses() throws Exception {
        GeoIPService geoip = new GeoIPServiceImpl();
        // The expected names come from the installed database; loopback has no entry, hence null.
        assertEquals("United States", geoip.getCountryName("8.8.8.8"));
        assertEquals("Germany", geoip.getCountryName("81.169.145.1"));
        assertNull(geoip.getCountryName("127.0.0.1"));
    }
}
