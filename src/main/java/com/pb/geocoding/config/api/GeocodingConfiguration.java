package com.pb.geocoding.config.api;

import com.pb.geocoding.config.ConfigCountry;
import com.pb.geocoding.config.DataSet;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration object for Geocoding SDK. It is built into and maintained as a dynamic map that represent
 * a hierarchical configuration object.
 * <h1>Configuration Types</h1>
 * The configuration is based on the access intents:
 * <ul>
 * <li>Read mode allows to receive appropriate data based on input.
 * <li>Administrator would be interested in the "write mode", which would include the configuration file name / location,
 * mode(Replace or Merge) etc.
 * </ul>
 */
public interface GeocodingConfiguration extends Serializable {

	/**
	 * Country properties keyed by country; the interactive variant below returns the same map
	 * shape.
	 */
	Map<String, Properties> getCountryProperties() throws Exception;

	public Map<String,Properties>  getCountryPropertiesInteractive() throws Exception;



	/**
	 * This is Leaf Node Data. Object representation of the Leaf Level of TreeMap.
	 * Json Format.
	 * <br/>
	 */
	Object getConfig(String name) throws Exception;

	/**
	 * When resolveToken is set, each ${rootId} in the value is replaced with that root's path.
	 */
	Object getConfig(String name, boolean resolveToken) throws Exception;

	/**
	 * This is Leaf Node Data by Country. Object specific to one Country
	 * {@link ConfigCountry} It is build of the complete data object by country code.
	 * It will check for named Data set as applicable.
	 * <br/>
	 * Always prefer this option
	 * <br/>
	 *
	 */
	ConfigCountry getConfigByCountry(String countryCode) throws Exception;


	/**
	 * Retrives all configuration by country
	 *
	 */
	List<ConfigCountry> getConfigForAllCountries() throws Exception;

	/**
	 * Retrieves full configuration as key value pairs
	 *
	 */
	Map<String,Object> getConfigurations() throws Exception;

	/**
	 * Creates a simple configuration file
	 *
	 */
	void createConfigurationFile(File fileName) throws IOException;

	/**
	 * Updates an existing configuration file.  If the entry exists already
	 * it will merge the configuration. Otherwise, it will add as new entry
	 * in existing configuration.
	 * <br/>
	 *
	 */
	void createConfigurationFileMerge(File fileName) throws Exception;

	/**
	 * Creates a new configuration without any reference to existing configuration
	 * <br/>
	 *
	 */
	void createConfigurationFileReplace(File fileName) throws Exception;

	/**
	 * Root entries as plain string pairs, for locating configuration sources.
	 */
	Map<String,String> getRoots();

	/**
	 * Returns a boolean so callers can tell whether the data set was added for that country.
	 */
	boolean addDataSetByCountry(String countryCode, DataSet data);

	/**
	 * Keeps only the data sets of the country whose names are listed in dataSetNames.
	 */
	public void removeAllOtherDataSetsByCountry(String countryCode, List<String> dataSetNames) throws Exception ;

	/**
	 * Same filtering as the per-country removal, applied to every country key in the map.
	 */
	void preserverOnly(final Map<String, List<String>> dataSetNamesByCountry) throws Exception;

	/**
	 * Replaces the whole key-value configuration; addConfig changes one entry.
	 */
	void setConfig(Map<String, Object> configurations);

	void addConfig(String key, Object configuration);
}
