package drarania.geoip;

/**
 * What the main window asks of the location service: the country of an address.
 */
public interface GeoIPService {
    /**
     * @return the country's name for the address, or null when it is not known
     */
    String getCountryName(String address);
}
