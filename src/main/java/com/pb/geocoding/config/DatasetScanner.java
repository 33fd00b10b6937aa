/*
 * Walks one or more source directory trees and records what it finds into a
 * GeocodingConfiguration: datasets per country, per-country path properties and library folders.
 * Construction does the whole scan. Each source path becomes a root "rootN", and every file under
 * it goes through scanDataDir and handleFile, which tests the file against name predicates in a
 * fixed order; the first match decides how it is recorded. After scanning, the constructor drops
 * USA datasets that repeat a property path and adds a classloader section. Paths are stored
 * absolute (FULL) or as "${rootId}" plus a root-relative path (TOKEN), and generateConfig must be
 * called afterwards to sort datasets and write JsonDataConfig.json.
 */
package com.pb.geocoding.config;

import com.pb.geocoding.config.api.GeocodingConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetScanner {

    private static final Logger logger = LoggerFactory.getLogger(DatasetScanner.class);
    /**
     * Directory that receives the generated JsonDataConfig.json; destFile is built from it in the
     * constructor.
     */
    File destDir;
    private static final String GSD_FILE = "gsd";
    private static final String TomTom_POINTS = "pointse";
    private static final String Navteq_POINTS = "npointse";
    private static final String MLD_POINTS = "mpoints";
    private static final String MLDR = ".mldr";
    /**
     * Used as a regular expression with find(), so it matches anywhere in the file name, and its
     * "." matches any character.
     */
    private static final String MLD_EXTENDED = "extatt(.*).dld";


    /**
     * CENTRUS_POINTS also starts with CPOINT; a "cpointse...gsd" file is caught by
     * isUSAPointsDataset, which handleFile tests before isAPN and isElevation.
     */
    private static final String CENTRUS_POINTS = "cpointse";
    /**
     * The three DPV names are matched by suffix in isDPV but must match exactly in
     * resolveDPVFileMode to yield a file mode.
     */
    private static final String DPV_SPLIT_FILE = "dpvs.db";
    private static final String DPV_FULL_FILE = "dpvh.db";
    private static final String DPV_FLAT_FILE = "dpv.db";
    private static final String LACS_LINK_FILE = "llk.db";

    private static final String SUITE_LINK_FILE = "slk.db";
    private static final String RDI_FILE = "rdi.db";

    private static final String CPOINT = "cpoints";
    private static final String APN = "apn";
    private static final String ELEVATION = "elv";
    private static final String Z9_FILE = "us.z9";
    private static final String DICTIONARY_DESC = "dictionarydesc.properties";
    private static final String METADATA_FILE = "metadata.json";

    /**
     * Prefix shared by isWorldTab and the directory check in handleInternational.
     */
    private static final String WORLD = "WORLD_";


    private static final String BASE_CONFIG_FILE = "JsonDataConfig.json";

    /**
     * Array position is the sort priority used by orderByDataType: index 0 sorts first. A dataset
     * whose type is missing or not listed gets the last index, 8, the same as "AREA_NAME_1";
     * "STREET", for example, gets 2.
     */
    String[] dataTypes = new String[]{"ENHANCED_POINT", "POINT", "STREET", "AREA_NAME_4", "AREA_NAME_3", "POST_CODE_1", "POST_CODE_2", "AREA_NAME_2", "AREA_NAME_1"};
    GeocodingConfiguration configuration;

    /**
     * Chooses whether recorded paths are absolute (FULL) or "${rootId}"-relative (TOKEN); read by
     * setCountryProperty, cleanupUsaConfig and the library step in the constructor.
     */
    RootHandleType rootHandleType;

    /**
     * Target of generateConfig; with no supplied configuration it must already exist, because it
     * is loaded as the configuration.
     */
    File destFile;

    // path to libs
    Map<String, Set<Path>> libPaths;

    /**
     * Delegates with FULL path handling and cleanup off.
     */
    public DatasetScanner(String[] sourcePaths, Path destDir, GeocodingConfiguration configuration) throws IOException {
        this(sourcePaths, destDir.toFile(), RootHandleType.FULL.name(), configuration,false);
    }

    /**
     * A null rootType means FULL; any other value is upper-cased and passed to valueOf, so an
     * unknown name throws IllegalArgumentException before anything is scanned.
     */
    public DatasetScanner(String[] sourcePaths, File destDir, String rootType, GeocodingConfiguration configuration, boolean cleanup) throws IOException {
        this.rootHandleType = RootHandleType.fromString(rootType);
        this.libPaths = new HashMap<String, Set<Path>>();
        this.destDir = destDir;
        this.destFile = new File(destDir.getAbsolutePath(), BASE_CONFIG_FILE);
        // A supplied configuration is used as is and the destination file is not checked.
        // Otherwise the file must exist, is optionally overwritten with the bundled blank
        // template, and is then loaded.
        if(configuration != null) {//default configuration
            this.configuration = configuration;
        } else {//else - a file based configuration
            if(!destFile.exists()) {
                throw new IOException("Invalid destination:" + destDir);
            }
            if(cleanup) {
                createBlankJsonFile(destFile);
            }
            configuration = new JsonConfigurationImpl(destFile);
            this.configuration = configuration;
        }
        // Root ids follow the order of sourcePaths: the first path is "root1", the second "root2".
        // Each root is registered before its scan so later lookups by id, in cleanup, token
        // resolution and ordering, find it.
        int count = 1;
        for(String stringPath : sourcePaths) {
            String root = "root"+count;
            Path path = Paths.get(stringPath);
            configuration.getRoots().put(root, path.toAbsolutePath().toString());
            scanDataDir(path, root);
            count++;
        }
        // Any exception in these post-scan steps is caught and ends them quietly, leaving the
        // configuration as far as it got.
        try {
            cleanupUsaConfig();
            Map<String,Object> map = configuration.getConfigurations();
            if(map == null) {
                map = new LinkedHashMap();
            }
            // The classloader section is written only if at least one lib folder was found.
            if(libPaths.size() > 0) {
                List<String> libraries = new ArrayList<>();
                Iterator<String> rootPaths = libPaths.keySet().iterator();
                while(rootPaths.hasNext()) {
                    String rootId = rootPaths.next();
                    // In TOKEN mode the same relative form can come from different roots, so
                    // duplicates are checked before adding. In FULL mode each root's set already
                    // holds distinct paths.
                    if(RootHandleType.TOKEN == this.rootHandleType) {
                        Path rootDir = Paths.get(configuration.getRoots().get(rootId));
                        for(Path path : libPaths.get(rootId)) {
                            // Example: root "/data" with lib "/data/pkg/lib" under root1 gives
                            // "${root1}/pkg/lib".
                            String res = resolveToTokens(rootDir, path, rootId);
                            if(!libraries.contains(res)) {
                                libraries.add(res);
                            }
                        }
                    } else {
                        for(Path path : libPaths.get(rootId)) {
                            libraries.add(path.toAbsolutePath().toString());
                        }
                    }

                }
                Map<String,List<String>> classloader = new LinkedHashMap<>();
                classloader.put("libraries",libraries);
                map.put("LIBRARY_LOADING_STRATEGY","LIB_FIRST_FOUND");
                map.put("classloader", classloader);
            }
            configuration.setConfig(map);
            logger.debug("scanned configuration {}",configuration);
        } catch (Exception e) {
        }
    }
    /**
     * Removes USA datasets whose path equals one of the USA property values. If the USA lookup
     * fails or yields no entry, the exception is caught and nothing is removed.
     */
    private void cleanupUsaConfig() {
        try {
            ConfigCountry configCountry = this.configuration.getConfigByCountry("USA");
            Iterator<DataSet> dataSetIterator = configCountry.getDataSets().iterator();
            while(dataSetIterator.hasNext()) {
                DataSet dataSet = dataSetIterator.next();
                // This rebuilds the form that setCountryProperty stores: "${rootId}/local" in TOKEN
                // mode, the absolute path in FULL mode. A dataset whose path equals any USA
                // property value (DPV, RDI and so on) is dropped, so a directory registered as a
                // support-data path is not also listed as a dataset.
                String datasetPath = dataSet.isUseRoot() ? "${" +dataSet.getRootId()+"}"+dataSet.getPath() : dataSet.getPath();
                // In FULL mode the absolute form is rebuilt from the root map: root "/data" plus
                // path "/usa/dpv" gives "/data/usa/dpv", which matches what setCountryProperty
                // stored for that directory.
                if(dataSet.isUseRoot() && RootHandleType.FULL == rootHandleType) {
                    datasetPath = Paths.get(configuration.getRoots().get(dataSet.getRootId()) + dataSet.getPath()).toString();
                }
                for(String val : configCountry.getProperties().values()) {
                    if(StringUtils.isNotEmpty(val) && val.equals(datasetPath)) {
                        // Iterator.remove is the only way to delete during this loop without a
                        // ConcurrentModificationException, and the break keeps a dataset from
                        // being removed twice.
                        dataSetIterator.remove();
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
    }
    /**
     * Same token form that setCountryProperty writes, so library entries and properties are
     * written the same way.
     */
    private String resolveToTokens(Path rootDir, Path file, String rootId) {
        String local = pathFromRoot(file , rootDir);
        return "${" +rootId+"}"+local;
    }

    /**
     * Sorting has to happen before the write; this is the only method that writes destFile.
     */
    public void generateConfig() throws IOException {
        orderByDataType();
        this.configuration.createConfigurationFile(destFile);
    }

    /**
     * Visits each regular file under path recursively, with path as the root for relative paths.
     * Directories are not passed to visitFile, and an unreadable file ends the walk with an
     * IOException, which is the SimpleFileVisitor default.
     */
    public void scanDataDir(Path path, String rootId) throws IOException {
        FileVisitor<Path> fv = new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                handleFile(file, path, rootId);
                return FileVisitResult.CONTINUE;
            }
        };
        Files.walkFileTree(path, fv);
    }
    /**
     * Path values become "${rootId}" plus a root-relative path in TOKEN mode, or an absolute path
     * in FULL mode. Any other value must be a String, because it is cast.
     */
    private void setCountryProperty(String country, String key, Object value, Path root, String rootId) {
        if(RootHandleType.TOKEN == rootHandleType) {
            if(value instanceof Path) {
                String local  = pathFromRoot((Path) value, root);
                String val = "${" +rootId+"}"+local;
                setCountryPropertyInternal(country, key, val);
            } else {
                setCountryPropertyInternal(country, key, (String) value);
            }
        } else {
            String val;
            if(value instanceof Path) {
                val = ((Path) value).toAbsolutePath().toString();
            } else {
                val = (String) value;
            }
            setCountryPropertyInternal(country, key, val);
        }
    }
    /**
     * Creates the country entry, with empty dataset list and properties, the first time a property
     * is set for that country. The entry is then looked up again so the put goes into the stored
     * entry's map.
     */
    private void setCountryPropertyInternal(String country, String key, String value) {
        try {
            ConfigCountry configCountry = this.configuration.getConfigByCountry(country);
            if(configCountry == null) {
                configCountry = new ConfigCountry();
                configCountry.setCountry(country);
                configCountry.setDataSets(new ArrayList<>());
                configCountry.setProperties(new HashMap<>());
                configuration.getConfigForAllCountries().add(configCountry);
            }
            Map<String, String> properties = this.configuration.getConfigByCountry(country).getProperties();
            if (properties == null) {
                properties = new HashMap<String, String>();
            }
            properties.put(key, value);
            this.configuration.getConfigByCountry(country).setProperties(properties);
        } catch (Exception e) {
        }
    }
    /**
     * Non-interactive form: the directory holding the file, relative to the root.
     */
    private String getLocalizedPath(Path path, Path rootDir) {
        return getLocalizedPath(path, rootDir, false);
    }

    /**
     * Interactive datasets point at the .rdx file in the directory, or at the file itself if there
     * is none. Others point at the parent directory. Example: root "/data" and file
     * "/data/usa/us.z9" give "/usa".
     */
    private String getLocalizedPath(Path path, Path rootDir, boolean interactive) {
        String localPath = "";
        if(interactive) {
            Path local = getInteractivePath(path);
            if(local !=null) {
                localPath = pathFromRoot( local, rootDir);
            }
        } else {
            localPath = pathFromRoot( path.getParent(), rootDir);
        }
        return localPath;
    }
    /**
     * Cuts as many leading characters as the root's absolute path has, so path must lie under
     * rootDir, and the root itself yields "". Example: root "C:\d" and path "C:\d\x\y" give
     * "\x\y", which becomes "/x/y".
     */
    private String pathFromRoot(Path path, Path rootDir) {
        String localPath = "";
        int length = rootDir.toAbsolutePath().toString().length();
        localPath = path.toAbsolutePath().toString().substring(length);
        return localPath.replaceAll("\\\\","/");
    }
    /**
     * True only when a sibling dictionarydesc.properties exists and its productType is missing,
     * empty or exactly GEOCODING.
     */
    private boolean validateUSAProductType(Path path) {
        if(path != null && Files.exists(path.resolveSibling(DICTIONARY_DESC))) {
            Properties properties = fromPath(path.resolveSibling(DICTIONARY_DESC));
            ProductType productType = productType(properties.getProperty("productType","") );
            logger.debug(productType+":"+path.toString());
            if(productType == ProductType.GEOCODING) {
                return true;
            }
        }
        return false;
    }
    /**
     * Branch order matters because a file is handled by the first test that matches. USA dataset
     * files record their parent directory; later files in the same directory build an equal
     * DataSet, which addDataSetByCountry skips.
     */
    private void handleFile(Path path, Path rootDir, String rootId) {
        if (isZ9File(path) || isMLDRDataset(path) || isUSAPointsDataset(path) || isExtendedData(path)) {
            DataSet dataSet = new DataSet();
            dataSet.setRootId(rootId);
            dataSet.setUseRoot(true);
            dataSet.setName(path.getParent().getFileName().toString());
            dataSet.setPath(getLocalizedPath(path, rootDir));
            addDataSetByCountry("USA", dataSet);
        } else if (this.isDPV(path)) {
            String dpvFileMode = resolveDPVFileMode(path);
            if(StringUtils.isNotEmpty(dpvFileMode)) {
                setCountryPropertyInternal("USA", "DPV_FILE_MODE", dpvFileMode);
            }
            setCountryProperty("USA", "DPV_DATA_PATH", path.getParent(), rootDir, rootId);
        } else if (isAPN(path) && validateUSAProductType(path)) {
            setCountryProperty("USA", "APN_DATA_PATH", path.getParent(), rootDir, rootId);
        } else if (isElevation(path) && validateUSAProductType(path)) {
            setCountryProperty("USA", "ELEVATION_DATA_PATH", path.getParent(), rootDir, rootId);
        } else if (isLacsLink(path) && validateUSAProductType(path)) {
            setCountryProperty("USA", "LACS_DATA_PATH", path.getParent(), rootDir, rootId);
        } else if (isSuiteLink(path) && validateUSAProductType(path)) {
            setCountryProperty("USA", "SUITELINK_DATA_PATH", path.getParent(), rootDir, rootId);
        } else if (isRDI(path) && validateUSAProductType(path)) {
            setCountryProperty("USA", "RDI_DATA_PATH", path.getParent(), rootDir, rootId);
        } else if (isInternational(path)) {
            handleInternational(path, rootDir, rootId);
        } else if (isWorldTab(path)) {
            xwgReverseGeocoding(path, rootDir, rootId);
        } else if (isValidLib(path)) {
            Set<Path> libPathsLocal = libPaths.containsKey(rootId) ? libPaths.get(rootId) : new HashSet<Path>();
            libPathsLocal.add(Paths.get(path.getParent().toAbsolutePath().toString() + "/lib"));
            libPaths.put(rootId, libPathsLocal);
        }
    }

    private boolean isRDI(Path path) {
        return path.getFileName().toString().toLowerCase().endsWith(RDI_FILE);
    }

    /**
     * Null when path is null or the lower-cased name is not one of the three exact DPV names.
     */
    private String resolveDPVFileMode(Path path) {
        if(path != null) {
            String fileName = path.getFileName().toString().toLowerCase();
            String type = null;
            switch(fileName) {
                case DPV_SPLIT_FILE: type = "SPLIT"; break;
                case DPV_FULL_FILE: type = "FULL"; break;
                case DPV_FLAT_FILE: type = "FLAT"; break;
                default: type = null;
            }
            return type;
        } else {
            return null;
        }
    }
    /**
     * Handles WORLD_*TAB files: a BOUNDARIES or POSTCODE table records its directory as a path and
     * its name without extension as a plain string. For any WORLD_ table, a vendor file is
     * recorded only if exactly one file in the directory ends with "vendor.txt".
     */
    private void xwgReverseGeocoding(Path path, Path rootDir, String rootId) {
        if(path.getFileName().toString().startsWith("WORLD_BOUNDARIES")) {
            setCountryProperty("XWG", "GEOGRAPHIC_REVERSE_DICTIONARY_PATH", path.getParent(), rootDir, rootId);
            setCountryProperty("XWG", "GEOGRAPHIC_REVERSE_DICTIONARY_FILE", FilenameUtils.removeExtension(path.getFileName().toString()), rootDir, rootId);
        } else if(path.getFileName().toString().startsWith("WORLD_POSTCODE")) {
            setCountryProperty("XWG", "POSTAL_REVERSE_DICTIONARY_PATH", path.getParent(), rootDir, rootId);
            setCountryProperty("XWG", "POSTAL_REVERSE_DICTIONARY_FILE", FilenameUtils.removeExtension(path.getFileName().toString()), rootDir, rootId);
        }
        try (Stream<Path> list = Files.list(path.getParent())) {
            List<Path> paths = list
                    .filter(s -> s.toString().endsWith("vendor.txt"))
                    .collect(Collectors.toList());
            if(path != null && paths.size() == 1) {
                setCountryProperty("XWG", "LBS_INTERNAL_VENDOR_FILE",paths.get(0), rootDir, rootId);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    private boolean isWorldTab(Path path) {
        // Both tests are case-sensitive, and no dot is required before "TAB".
        if(path.getFileName().toString().startsWith(WORLD) && path.getFileName().toString().endsWith("TAB")) {
            return true;
        }
        return false;
    }

    /**
     * The country is the first entry of supportedCountries ("CAN,USA" gives "CAN"). If that is
     * empty, it is "USA" when the description mentions USA; otherwise no dataset is added.
     */
    private void handleInternational(Path path, Path rootDir, String rootId) {
        Properties properties = fromPath(path);
        String supportedCountry = properties.getProperty("supportedCountries");
        String country = null;
        if(StringUtils.isEmpty(supportedCountry)){
            String description = properties.getProperty("description");
            if(!StringUtils.isEmpty(description)) {
                if (description.contains("USA")) {
                    country = "USA";
                }
            }
        } else {
            country = (supportedCountry.contains(",") ? supportedCountry.split(",")[0] : supportedCountry);
        }
        boolean xwgReverse = false;
        // An XWG dictionary is skipped when its directory also holds a WORLD_*.TAB file, since
        // isWorldTab handles those tables as reverse geocoding.
        if("XWG".equals(country)) {
            try (Stream<Path> list = Files.list(path.getParent())) {
                List<Path> paths = list
                        .filter(s -> s.getFileName().toString().startsWith(WORLD) && s.getFileName().toString().endsWith(".TAB"))
                        .collect(Collectors.toList());
                if(path != null && paths.size() > 0) {
                    xwgReverse = true;
                }
            } catch(Exception e) {
                //do nothing of failure
            }
        }
        // Missing or empty productType counts as GEOCODING. GEOCOMPLETE datasets are marked
        // interactive and point at their .rdx file; the name becomes, for example, "CAN-" followed
        // by the description.
        if (StringUtils.isNotEmpty(country) && xwgReverse == false ) {
            ProductType productType = productType(properties.getProperty("productType",""));
            if(ProductType.GEOCODING.equals(productType) || ProductType.GEOCOMPLETE.equals(productType) ) {
                boolean interactive = ProductType.GEOCOMPLETE.equals(productType);
                DataSet dataSet = new DataSet();
                dataSet.setRootId(rootId);
                dataSet.setUseRoot(true);
                dataSet.setPath(getLocalizedPath(path, rootDir, interactive));
                dataSet.setName(country + "-" + properties.getProperty("description", ""));
                dataSet.setInteractive(interactive);
                addDataSetByCountry(country, dataSet);
            }
        }
    }
    /**
     * A dataset equal to one already listed for the country is skipped. If the lookup throws, the
     * trace is printed and the dataset is added anyway.
     */
    protected void addDataSetByCountry(String country, DataSet dataSet) {
        boolean skip = false;
        try {
            ConfigCountry configCountry = this.configuration.getConfigByCountry(country);
            if(configCountry != null) {
                List<DataSet> dataSets = configCountry.getDataSets();
                if(dataSets !=null) {
                    for (DataSet existing : dataSets) {
                        if (equals(existing, dataSet)) {
                            skip = true;
                            break;
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(!skip) {
            this.configuration.addDataSetByCountry(country, dataSet);
        }
    }
    /**
     * Compares useRoot, interactive, path and rootId, not the name, so two files in the same
     * directory under the same root count as one dataset.
     */
    public boolean equals(DataSet o1, DataSet o2) {
        if (o1 == o2) return true;
        if (!(o1 instanceof DataSet)) return false;

        if (o1.isUseRoot() != o2.isUseRoot()) return false;
        if (o1.isInteractive() != o2.isInteractive()) return false;
        if (o1.getPath() != null ? !o1.getPath().equals(o2.getPath()) : o2.getPath() != null) return false;
        return o1.getRootId() != null ? o1.getRootId().equals(o2.getRootId()) : o2.getRootId() == null;
    }
    /**
     * Returns the first .rdx file that listFiles gives (the order is not specified), or the input
     * path when the directory has none.
     */
    private Path getInteractivePath(Path path) {
        File file = path.getParent().toFile();
        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".rdx");
            }
        });
        if(files != null && files.length > 0 ) {
            return files[0].toPath();
        }
        return path;
    }
    /**
     * Matching is exact and case-sensitive: "geocoding" gives UNKNOWN, while an empty string gives
     * GEOCODING.
     */
    private ProductType productType(String product) {
        if (StringUtils.isNotEmpty(product)) {
            if (ProductType.GEOCOMPLETE.name().equals(product)) {
                return ProductType.GEOCOMPLETE;
            } else if (ProductType.GEOCODING.name().equals(product)) {
                return ProductType.GEOCODING;
            } else {
                return ProductType.UNKNOWN;
            }
        } else {
            return ProductType.GEOCODING;
        }
    }
    private enum ProductType {
        GEOCODING, GEOCOMPLETE, UNKNOWN
    }
    /**
     * For each country, reads dataType from dictionarydesc.properties at root + dataset path and
     * rebuilds the dataset list in priority order. A dataset without that file, or with an
     * unlisted type, goes last. Collections.sort is stable, so datasets with equal priority keep
     * the order in which they were found.
     */
    protected void orderByDataType() {
        try {
            for (ConfigCountry configCountry : configuration.getConfigForAllCountries()) {
                List<DatasetWithOrder> orderList = new ArrayList<DatasetWithOrder>();
                for (DataSet dataSet : configCountry.getDataSets()) {
                    File prop = new File(configuration.getRoots().get(dataSet.getRootId()) + dataSet.getPath() + "/" + DICTIONARY_DESC);
                    int index = dataTypes.length - 1;
                    if (prop.exists()) {
                        Properties properties = fromPath(prop.toPath());
                        String dataType = properties.getProperty("dataType");
                        index = getDataTypeIndex(dataType);
                        index = index > -1 ? index : dataTypes.length - 1;
                    }
                    DatasetWithOrder datasetWithOrder = new DatasetWithOrder();
                    datasetWithOrder.setPriority(index);
                    datasetWithOrder.setDataSet(dataSet);
                    orderList.add(datasetWithOrder);
                }
                Collections.sort(orderList);
                orderList = Collections.unmodifiableList(orderList);
                // The country's list is cleared and refilled in place, so getDataSets must return
                // a modifiable list.
                configCountry.getDataSets().clear();
                for (DatasetWithOrder datasetWithOrder : orderList) {
                    configCountry.getDataSets().add(datasetWithOrder.getDataSet());
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Trimmed, case-insensitive match against dataTypes; null or unlisted values give -1.
     */
    private int getDataTypeIndex(String value) {
        for (int i = 0; i <= (dataTypes.length - 1); i++) {
            if (value != null && value.trim().equalsIgnoreCase(dataTypes[i])) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Pairs a dataset with its dataTypes index so Collections.sort orders them ascending by that
     * index.
     */
    public static class DatasetWithOrder implements Comparable<DatasetWithOrder> {
        int priority;
        DataSet dataSet;

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public DataSet getDataSet() {
            return dataSet;
        }

        public void setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
        }

        @Override
        public int compareTo(DatasetWithOrder datasetWithOrder) {
            if (this.priority > datasetWithOrder.priority) {
                return 1;
            } else if (this.priority < datasetWithOrder.priority) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DatasetWithOrder{");
            sb.append("priority=").append(priority);
            sb.append(", dataSet=").append(dataSet);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * A metadata.json counts only if a sibling "lib" folder holds at least one .jar
     * (case-insensitive); any exception while checking gives false.
     */
    private boolean isValidLib(Path path) {
        if (path.getFileName().toString().endsWith(METADATA_FILE)) {
            try {
                Path libPath = path.getParent().resolve("lib");
                if(!Files.exists(libPath)) {
                    return false;
                }
                File[] files = libPath.toFile().listFiles(javaFilenameFilter);
                if (files.length > 0) {
                    return true;
                } else {
                    return false;
                }
            } catch(Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
    /**
     * Accepts names ending in ".jar" in any case; used by isValidLib.
     */
    public static FilenameFilter javaFilenameFilter = (dir, name) -> {
        String lower = name.toLowerCase();
        return lower.endsWith(".jar");
    };

    /**
     * Case-insensitive suffix test on "us.z9".
     */
    private boolean  isZ9File(Path path) {
        return path.getFileName().toString().toLowerCase().endsWith(Z9_FILE);
    }

    private boolean  isDPV(Path path) {
        boolean res = false;
        try {
            String fileName = path.getFileName().toString().toLowerCase();
            res =fileName.endsWith(DPV_FULL_FILE) || fileName.endsWith(DPV_SPLIT_FILE)|| fileName.endsWith(DPV_FLAT_FILE);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Case-sensitive suffix test on ".mldr".
     */
    private boolean  isMLDRDataset(Path path) {
        boolean res = false;
        try {
            String fileName = path.getFileName().toString();
            if (!fileName.endsWith(MLDR)) {
                return res;
            }
            res = true;
        } catch (Exception e) {
        }
        return res;
    }

    private boolean  isExtendedData(Path path) {
        boolean res = false;
        try {
            String fileName = path.getFileName().toString();
            // The pattern is compiled on every call; a name such as "extattX1.dld" matches.
            Pattern pattern = Pattern.compile(MLD_EXTENDED);
            Matcher matcher = pattern.matcher(fileName);
            if (!matcher.find()) {
                return res;
            }
            res = true;
        } catch (Exception e) {
        }
        return res;
    }



    /**
     * Needs both the "gsd" suffix and one of four case-sensitive prefixes. "pointse" and
     * "npointse" are tested separately, since a name starting with "npointse" does not start with
     * "pointse".
     */
    private boolean  isUSAPointsDataset(Path path) {
        boolean res = false;
        try {
            String fileName = path.getFileName().toString();
            if (!fileName.endsWith(GSD_FILE) || !(fileName.startsWith(TomTom_POINTS) || fileName.startsWith(Navteq_POINTS) || fileName.startsWith(MLD_POINTS) || fileName.startsWith(CENTRUS_POINTS) )) {
                return res;
            }
            res = true;
        } catch (Exception e) {
        }
        return res;
    }


    /**
     * Lower-cased name with the "cpoints" prefix and the "apn" suffix; isElevation does the same
     * with "elv".
     */
    private boolean  isAPN(Path path) {
        String fileName = path.getFileName().toString().toLowerCase();
        return fileName.startsWith(CPOINT) && fileName.endsWith(APN);
    }
    private boolean  isElevation(Path path) {
        String fileName = path.getFileName().toString().toLowerCase();
        return fileName.startsWith(CPOINT) && fileName.endsWith(ELEVATION);
    }
    /**
     * Exact, case-insensitive name tests; the same holds for isSuiteLink and isInternational.
     */
    private boolean  isLacsLink(Path path) {
        String fileName = path.getFileName().toString().toLowerCase();
        return fileName.equals(LACS_LINK_FILE);
    }
    private boolean  isSuiteLink(Path path) {
        String fileName = path.getFileName().toString().toLowerCase();
        return fileName.equals(SUITE_LINK_FILE);
    }
    private boolean  isInternational(Path path) {
        String fileName = path.getFileName().toString().toLowerCase();
        return fileName.equals(DICTIONARY_DESC);
    }

    /**
     * On a read failure the trace is printed and an empty Properties is returned, so callers see
     * their default values.
     */
    private Properties fromPath(Path path) {
        Properties prop = new Properties();
        try(BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            prop.load(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return prop;
    }
    /**
     * Copies the template resource, resolved against this class's package, over file. Any failure,
     * including a missing resource, becomes a RuntimeException naming the file.
     */
    private void createBlankJsonFile(File  file) {
        InputStream input = null;
        OutputStream output = null;
        try{
            input = DatasetScanner.class.getResourceAsStream(BASE_CONFIG_FILE);
            output = new FileOutputStream( file );

            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = input.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
        }
        catch(Exception e){
            throw new RuntimeException("Could not create configuration file:" + file.getAbsolutePath());
        }finally {
            if(input!=null) {
                try {
                    input.close();
                } catch(IOException e) {
                    //do nothing
                }
            }
            if(output!=null){
                try {
                    output.close();
                } catch(Exception e) {
                    //do nothing
                }
            }
        }
    }
    /**
     * Walks upward from path, returning the first directory that has both metadata.json and a lib
     * folder, or null once the top of the path is reached.
     */
    private Path getLib(Path path) {
        if(path != null) {
            Path local = path;
            boolean libFound = false;
            do {
                if (libFound) {
                    return null;
                }
                Path metadataPath = Paths.get(local.toAbsolutePath().toString() + "/" + METADATA_FILE);
                if (metadataPath != null && metadataPath.toFile().exists()) {
                    Path lib = Paths.get(local.toAbsolutePath().toString() + "/lib");
                    if (lib.toFile().exists()) {
                        return lib;
                    }
                }
                local = local.getParent();
            } while(local != null);
        }
        return null;
    }

    /**
     * fromString upper-cases its input, so "token" gives TOKEN.
     */
    enum RootHandleType {
        FULL, TOKEN;

        public static RootHandleType fromString(String token) {
            String t = token == null?"FULL":token.toUpperCase();
            return RootHandleType.valueOf(t);
        }
    }
}
