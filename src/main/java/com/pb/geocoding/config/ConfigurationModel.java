package com.pb.geocoding.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole configuration held by {@link JsonConfigurationImpl}, as read from and written to
 * JsonDataConfig.json: the roots by id, the countries with their datasets and the key-value config.
 */
public class ConfigurationModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap, so roots keep the order they were added in.
     */
    private Map<String, String> roots = new LinkedHashMap<>();
    /**
     * Package-private, so code in this package can replace the list without the setter.
     */
    List<ConfigCountry> countries = new ArrayList<>();
    /**
     * Has no default, so this stays null when the file has no config entry.
     */
    private Map<String, Object> config;

    public Map<String, String> getRoots() {
        return roots;
    }

    public void setRoots(Map<String, String> roots) {
        this.roots = roots;
    }

    public List<ConfigCountry> getCountries() {
        return countries;
    }

    public void setCountries(List<ConfigCountry> countries) {
        this.countries = countries;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }
}
