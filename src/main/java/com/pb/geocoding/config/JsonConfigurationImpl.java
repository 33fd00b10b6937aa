/*
 * Holds a geocoding configuration model and answers lookups against it; the model is read with
 * Jackson from a JSON file or string, or handed in directly. Each country's dataset list becomes a
 * Properties map: root-relative paths are prefixed with their root directory on copies of the
 * datasets, and ${rootId} tokens in property values and settings are replaced by root paths.
 * Settings live in a string-keyed config map, and the library paths of the classloader entry get
 * the same token resolution. The model can be edited in place by adding, trimming or removing
 * datasets and countries, then written as pretty-printed JSON, either merged into or replacing an
 * existing file.
 */
package com.pb.geocoding.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.geocoding.config.api.GeocodingConfiguration;
import com.pb.geocoding.config.util.FileListUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JsonConfigurationImpl implements GeocodingConfiguration{


    private static final long serialVersionUID = 7632440401092766410L;

    private File jsonConfigFile;
    private final String JSON_DEFAULT_FILENAME = "JsonDataConfig.json";
    /**
     * Holds the countries, the roots (root id to directory) and the general config map; it has
     * package access so the merge methods can read another instance's model directly.
     */
    ConfigurationModel configurations;
    ObjectMapper mapper;


    public JsonConfigurationImpl() {
        this.configurations = new ConfigurationModel();
        mapper = new ObjectMapper();
    }

    /**
     * parse() replaces the whole model, including the config map set just before it; if parsing
     * fails, that fresh model with an empty config map stays in place.
     */
    public JsonConfigurationImpl(File jsonConfigFile) {
        this.jsonConfigFile = jsonConfigFile;
        this.configurations = new ConfigurationModel();
        configurations.setConfig(new HashMap<>());
        mapper = new ObjectMapper();
        parse();
    }

    public JsonConfigurationImpl( String json ) throws IOException
    {
        mapper = new ObjectMapper();
        // No file is kept here, so getJsonConfigFile throws for instances built from a JSON
        // string.
        configurations = mapper.readValue(json, ConfigurationModel.class);
    }

    public JsonConfigurationImpl(ConfigurationModel model) {
        this.configurations = model;
        mapper = new ObjectMapper();
    }

    /**
     * Any read or mapping error is only printed, and the previous model is kept.
     */
    public void parse(){
        try {
            configurations = mapper.readValue(jsonConfigFile, ConfigurationModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public File getJsonConfigFile() throws FileNotFoundException {
        if(jsonConfigFile == null ){
            throw new FileNotFoundException("File does not exist");
        }
        return jsonConfigFile;
    }

    public void setJsonConfigFile(File jsonConfigFile) {
        this.jsonConfigFile = jsonConfigFile;
    }

    @Override
    public ConfigCountry getConfigByCountry( String iso3 ) throws Exception {
        if( configurations !=null && iso3!=null && configurations.getCountries() !=null ){
            List<ConfigCountry> configCountries = configurations.getCountries();
            for( ConfigCountry country : configCountries){
                if( iso3.equalsIgnoreCase(country.getCountry())){
                    return country;
                }
            }
        }
        return null;
    }


    /**
     * Paths are prefixed on copies so the stored datasets keep their relative paths and repeated
     * calls never stack prefixes. Example: roots {"R1":"/data/"} and a dataset with useRoot,
     * rootId R1 and path "usa/dict" gives "/data/usa/dict".
     */
    private List<DataSet> fixDataSetPaths(ConfigCountry configCountry){

        List<DataSet> dataSets = getClone(configCountry.getDataSets());

        for( DataSet dataSet: dataSets) {
            if (dataSet.isUseRoot()) {
                dataSet.setPath(configurations.getRoots().get(dataSet.getRootId()) + dataSet.getPath());
            }
        }
        return dataSets;
    }

    /**
     * Copies useRoot, path, name, rootId and interactive into new DataSet objects, so setting a
     * path on a copy leaves the source untouched.
     */
    private List<DataSet> getClone(List<DataSet> dataSetList){

        List<DataSet> dataSets = new ArrayList<>(dataSetList.size());

        for( DataSet dataSet: dataSetList) {
            DataSet copy = new DataSet();
            copy.setUseRoot(dataSet.isUseRoot());
            copy.setPath(dataSet.getPath());
            copy.setName(dataSet.getName());
            copy.setRootId(dataSet.getRootId());
            copy.setInteractive(dataSet.isInteractive());
            dataSets.add(copy);
        }
        return dataSets;
    }


    @Override
    public List<ConfigCountry> getConfigForAllCountries() throws Exception {
        if( configurations !=null ){
            return configurations.getCountries();
        }
        return null;
    }

    /**
     * Builds dictionary properties per country.
     * @return Map<String,Properties> -> String is COUNTRY name and Properties are based on format DICTIONARY_PATH<1..N>
     *         which are populated iteratively by incrementing 1 for each iteration and also DICTIONARY_COUNT to the key
     * @throws Exception
     */
    @Override
    public  Map<String,Properties> getCountryProperties() throws Exception
    {
        Map<String,Properties> map = new HashMap<>();
        if( configurations !=null ){
            List<ConfigCountry> countries = configurations.getCountries();

            if( countries !=null ) {

                // A detached country is built for each entry so fixDataSetPaths can work on it
                // without replacing the stored dataset list.
                for (ConfigCountry country : countries) {
                    ConfigCountry configCountry = new ConfigCountry();
                    configCountry.setDataSets(country.getDataSets());
                    configCountry.setCountry(country.getCountry());
                    configCountry.setProperties(country.getProperties());
                    configCountry.setDataSets(fixDataSetPaths(configCountry));

                    Properties properties = new Properties();
                    int count = 1;
                    boolean hasData = false;
                    if ( configCountry.getDataSets() != null ) {
                        // Only non-interactive datasets are numbered. Example: A (not
                        // interactive), B (interactive), C (not interactive) gives
                        // DICTIONARY_PATH1=A, DICTIONARY_PATH2=C, and DICTIONARY_COUNT=2.
                        for (DataSet dataSet : configCountry.getDataSets()) {
                            if (dataSet.isInteractive()) {
                                continue;
                            }
                            hasData = true;
                            properties.setProperty("DICTIONARY_PATH" + count, dataSet.getPath());
                            count++;
                        }
                    }
                    properties.setProperty("DICTIONARY_COUNT", String.valueOf(count-1));

                    Map<String, String> internal = configCountry.getProperties();
                    // Country properties are copied after the dictionary keys, so one named
                    // DICTIONARY_COUNT or DICTIONARY_PATHn overwrites the generated value.
                    copyProperties(properties, internal);
                    // Countries without a non-interactive dataset are left out, except the entry
                    // named CORE_SETTINGS, which is kept for its properties alone.
                    if (hasData || "CORE_SETTINGS".equals(configCountry.getCountry())) {
                        map.put(configCountry.getCountry(), properties);
                    }

                }

            }
        }
        return map;
    }

    private void copyProperties(Properties properties, Map<String, String> internal) {
        if( internal !=null ) {
            for( String key : internal.keySet()) {
                // Entries with null values are skipped, since Properties cannot hold null.
                if (internal.get(key) != null) {
                    String value = internal.get(key);
                    value = resolveToken(value);
                    properties.setProperty(key, value);
                }
            }
        }
    }

    /**
     * Each root id is tried in turn. Example: roots {"HOME":"/opt/geo"} turns "${HOME}/lib" into
     * "/opt/geo/lib"; tokens with no matching root stay as written.
     */
    private String resolveToken(String value) {
        if( configurations.getRoots()!=null) {
            for( String key : configurations.getRoots().keySet() ) {
                value = value.replace("${" + key + "}", configurations.getRoots().get(key));
            }
        }
        return value;
    }

    @Override
    public Map<String, Properties> getCountryPropertiesInteractive() throws Exception {
        Map<String,Properties> map = new HashMap<>();
        if( configurations !=null ){
            List<ConfigCountry> countries = configurations.getCountries();

            if( countries !=null ) {

                for (ConfigCountry country : countries) {
                    ConfigCountry configCountry = new ConfigCountry();
                    configCountry.setDataSets(country.getDataSets());
                    configCountry.setCountry(country.getCountry());
                    configCountry.setProperties(country.getProperties());
                    configCountry.setDataSets(fixDataSetPaths(configCountry));

                    Properties properties = new Properties();
                    int count = 1;
                    boolean hasData = false;

                    if ( configCountry.getDataSets() != null ) {
                        for (DataSet dataSet : configCountry.getDataSets()) {
                            if (!dataSet.isInteractive()) {
                                continue;
                            }
                            hasData = true;
                            properties.setProperty("dictionary_index_file_" + count, dataSet.getPath());
                            count++;
                        }
                    }
                    Map<String, String> internal = configCountry.getProperties();
                    copyProperties(properties, internal);

                    if( hasData ) {
                        map.put(configCountry.getCountry(), properties);
                    }
                }
            }
        }
        return map;
    }

    @Override
    public Map<String,Object> getConfigurations() throws Exception {
        return configurations.getConfig();
    }

    @Override
    public Object getConfig(String key) throws Exception {
        return getConfig(key, true);
    }

    @Override
    public Object getConfig( String key,  boolean resolveToken ) throws Exception{
        if( configurations !=null && configurations.getConfig()!=null) {

            Object obj = configurations.getConfig().get(key);
            // The classloader map is copied shallowly before its library list is swapped, so the
            // stored entry keeps its unresolved paths. Null paths are dropped from the returned
            // list.
            if( "classloader".equals( key ) && obj instanceof Map ) {

                Map<String, Object> classLoaderConfig = new HashMap<>((Map<String, Object>) obj);
                if (classLoaderConfig != null) {

                    List<String> libPaths = (List) classLoaderConfig.get("libraries");
                    List<String> newLibPaths = new ArrayList<>();

                    // if resolveToken is true then return modified path for the ${} token
                    for( String libPath : libPaths ){
                        if( libPath!=null ){
                            if( resolveToken ) {
                                newLibPaths.add( resolveToken(libPath));
                            }else{
                                newLibPaths.add(libPath);
                            }
                        }
                    }
                    classLoaderConfig.put("libraries", newLibPaths );
                }
                return classLoaderConfig;
            }
            // Only String values are resolved; other values come back as stored.
            if( obj !=null && obj instanceof String && resolveToken){
                return resolveToken(( String )obj);
            }
            return obj;
        }
        return null;
    }

    @Override
    public void addConfig(String key, Object value){
        // When the model has no config map, the value is silently dropped.
        if( configurations !=null && configurations.getConfig()!=null) {
            configurations.getConfig().put(key, value);
        }
    }

    @Override
    public void createConfigurationFile( File file ) throws IOException {
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, configurations);
    }

    public void createConfigurationFile( File file, ConfigurationModel configurations ) throws IOException {
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, configurations);
    }

    @Override
    public void createConfigurationFileMerge( File file ) throws Exception{

        // The existing file's content is merged into this model, which is then written over the
        // file; when the file is missing, this model is written as is.
        if( file.exists() ) {
            JsonConfigurationImpl first_config = new JsonConfigurationImpl( file );

            if( !first_config.configurations.getRoots().equals( this.configurations.getRoots())){
                FileListUtils.resolveRoot( configurations, first_config.configurations );
            }else{
                configurations.getRoots().putAll(first_config.configurations.getRoots());
            }

            // Countries match by name ignoring case: a match gets the file's datasets appended to
            // its own, and an unmatched country from the file is added whole. Duplicates are then
            // handed to FileListUtils.removeDuplicate per country.
            for( ConfigCountry configCountry : first_config.configurations.countries ){
                boolean add = false;
                for( ConfigCountry ownCountry : configurations.countries ){
                    if( configCountry.getCountry().equalsIgnoreCase( ownCountry.getCountry() )){
                        add = true;
                        ownCountry.getDataSets().addAll(configCountry.getDataSets());
                    }
                }
                if( !add ){
                    configurations.countries.add(configCountry);
                }
            }

            for( ConfigCountry country: configurations.getCountries() ){
                FileListUtils.removeDuplicate(country.getDataSets());
            }
        }
        createConfigurationFile( file );
    }

    @Override
    public void createConfigurationFileReplace(File to  ) throws Exception {
        if( to.exists() ) {
            JsonConfigurationImpl to_config = new JsonConfigurationImpl( to );

            if( !to_config.configurations.getRoots().equals( this.configurations.getRoots())){
                FileListUtils.resolveRoot( configurations, to_config.configurations );
            }else{
                to_config.configurations.getRoots().putAll(configurations.getRoots());
            }

            // Countries only in the file stay unchanged, and countries only in this model are
            // appended; unused roots are then pruned before the target model is written.
            for( ConfigCountry from_configCountry : this.configurations.countries){
                boolean add = false;
                for( ConfigCountry to_configCountry : to_config.configurations.countries ){
                    if( to_configCountry.getCountry().equalsIgnoreCase( from_configCountry.getCountry() )){
                        add = true;
                        to_configCountry.setDataSets(from_configCountry.getDataSets());
                        to_configCountry.setProperties(from_configCountry.getProperties());
                    }
                }
                if( !add ){
                    to_config.configurations.countries.add(from_configCountry);
                }
            }

                cleanUpRoots( to_config );

                createConfigurationFile( to, to_config.configurations );

        } else {
            createConfigurationFile( to );
        }
    }

    // to preserved only rootIds used in datasets, remove remaining
    public void cleanUpRoots( JsonConfigurationImpl to_config ){

        // Every dataset's rootId is collected, so a root stays if any dataset in any country names
        // it.
        Set<String> rootToPreserve = new HashSet<>();

        for( ConfigCountry country: to_config.configurations.getCountries() ) {
            for( DataSet dataSet : country.getDataSets() ){
                rootToPreserve.add( dataSet.getRootId() );
            }
        }

        // Removals are gathered first because removing from the roots map while iterating over its
        // keySet would throw ConcurrentModificationException.
        Set<String> rootToRemove = new HashSet<>();

        for( String rootId: to_config.configurations.getRoots().keySet() ){
            if (!rootToPreserve.contains(rootId)) {
                rootToRemove.add(rootId);
            }
        }

        for( String key : rootToRemove ){
            to_config.configurations.getRoots().remove( key );
        }
    }

    @Override
    public boolean addDataSetByCountry( String country, DataSet dataSet ) {
       boolean res = false;
       boolean countryExists = false;
       for( ConfigCountry configCountry: configurations.countries ){
           if( configCountry.getCountry().equals(country)){
               countryExists = true;
               // The duplicate check relies on DataSet equality, so an equal dataset is not added
               // twice.
               if(!configCountry.getDataSets().contains(dataSet)) {
                   configCountry.getDataSets().add(dataSet);
                   res = true;
               }
           }
       }
        // add country to json if not exists with new data
        if( !countryExists ){
            // The new country gets only the one dataset and no properties.
            ConfigCountry configCountry = new ConfigCountry();
            configCountry.setCountry( country );
            List<DataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            configCountry.setDataSets( dataSets );
            configurations.countries.add( configCountry );
            res = true;
        }
        return res;
    }

    @Override
    public void removeAllOtherDataSetsByCountry( String country, List<String> dataSetsToPreserve ) throws Exception {
        // Datasets are kept by name; the ones to drop are gathered first so the list is not
        // changed while it is iterated. A null list of names leaves the country unchanged.
        ConfigCountry configCountry = getConfigByCountry( country );
        if( configCountry!=null && dataSetsToPreserve !=null ){
            List<DataSet> dataSetsForRemoval = new ArrayList<>();
            for( DataSet dataSet : configCountry.getDataSets() ){
                if( !dataSetsToPreserve.contains(dataSet.getName())){
                    dataSetsForRemoval.add( dataSet );
                }
            }
            configCountry.getDataSets().removeAll( dataSetsForRemoval );
        }
    }

    @Override
    public void preserverOnly( Map<String,List<String>> map ) throws Exception {

        for( String country: map.keySet() ) {
            removeAllOtherDataSetsByCountry( country, map.get(country) );
        }

        List<ConfigCountry> configCountries = new ArrayList<>();

        for( ConfigCountry country: getConfigForAllCountries() ) {
            // This containsKey test is case-sensitive, while the trimming above finds countries
            // ignoring case.
            if (!map.containsKey(country.getCountry())) {
                configCountries.add( country );
            }
        }
        getConfigForAllCountries().removeAll( configCountries );

    }

    @Override
    public void setConfig( Map<String,Object> config ){
        configurations.setConfig( config );
    }

    @Override
    public Map<String, String> getRoots(){
        return configurations.getRoots();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JsonConfigurationImpl)) return false;

        JsonConfigurationImpl that = (JsonConfigurationImpl) o;

        if (JSON_DEFAULT_FILENAME != null ? !JSON_DEFAULT_FILENAME.equals(that.JSON_DEFAULT_FILENAME) : that.JSON_DEFAULT_FILENAME != null)
            return false;
        return !(configurations != null ? !configurations.equals(that.configurations) : that.configurations != null);

    }

    @Override
    public int hashCode() {
        // Hashes only what equals compares, so equal instances have equal hash codes.
        int result = 0;
        result = 31 * result + ( (JSON_DEFAULT_FILENAME != null ) ? JSON_DEFAULT_FILENAME.hashCode():0);
        result = 31 * result + (( configurations != null ) ? configurations.hashCode() :0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JsonConfigurationImpl{");
        sb.append("jsonConfigFile=").append(jsonConfigFile);
        sb.append(", JSON_DEFAULT_FILENAME='").append(JSON_DEFAULT_FILENAME).append('\'');
        sb.append(", configurations=").append(configurations);
        sb.append(", mapper=").append(mapper);
        sb.append('}');
        return sb.toString();
    }
}
