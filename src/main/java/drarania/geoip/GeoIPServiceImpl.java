package drarania.geoip;

import java.io.IOException;

import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

/**
 * Country lookups over MaxMind's GeoIP country database, as installed by Debian's geoip-database
 * package.
 */
public class GeoIPServiceImpl implements GeoIPService {
    /**
     * A fixed path, so on a system without this file the constructor throws.
     */
    private static final String DATABASE = "/usr/share/GeoIP/GeoIP.dat";

    private final LookupService lookup;

    /**
     * Opens the database once and keeps it in memory.
     *
     * @throws IOException when the database file can't be read
     */
    public GeoIPServiceImpl() throws IOException {
        // GEOIP_MEMORY_CACHE reads the whole file once, so later lookups don't touch the disk.
        lookup = new LookupService(DATABASE, LookupService.GEOIP_MEMORY_CACHE);
    }

    public String getCountryName(String address) {
        Country country = lookup.getCountry(address);
        // The library answers an address it doesn't know with the country code "--"
        if ("--".equals(country.getCode())) {
            return null;
        }
        return country.getName();
    }
}
