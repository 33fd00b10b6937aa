package com.pb.geocoding.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One country of the configuration: its datasets and its properties.
 */
public class ConfigCountry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String country;
    // A country read without a dataSets entry, such as CORE_SETTINGS, has none rather than null.
    private List<DataSet> dataSets = new ArrayList<>();
    /**
     * Has no default, so a country read without a properties entry leaves this null.
     */
    private Map<String, String> properties;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public void setDataSets(List<DataSet> dataSets) {
        // Passing null here drops the empty-list default that readers of a country without
        // datasets can rely on.
        this.dataSets = dataSets;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
