/*
 * Builds small data trees of marker files in a temporary folder and runs DatasetScanner over them
 * in FULL or TOKEN mode. Each test then reads the written JsonDataConfig.json back through
 * JsonConfigurationImpl. The assertions pin down which folders become dictionaries, support data
 * paths, interactive index files and classloader libraries, and which are left out. A last test
 * checks that a destination without the configuration file is refused at construction.
 */
package com.pb.geocoding.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatasetScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent folders first, so nested names such as usa/us.z9 can be written in
     * one call.
     */
    private Path file(Path root, String name, String content) throws IOException {
        Path path = root.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Scans root into a fresh destination and reads the written file back. */
    private JsonConfigurationImpl scan(Path root, String mode) throws IOException {
        // Each scan gets its own folder, seeded with an empty JSON object, because the scanner
        // refuses a destination that lacks JsonDataConfig.json.
        File destination = tmp.newFolder();
        file(destination.toPath(), "JsonDataConfig.json", "{}");
        new DatasetScanner(new String[]{root.toString()}, destination, mode, null, true).generateConfig();
        return new JsonConfigurationImpl(new File(destination, "JsonDataConfig.json"));
    }

    @Test
    public void scansFoldersIntoConfigurationFile() throws Exception {
        Path root = tmp.newFolder("data").toPath();
        // Each subfolder is marked only by its file names and dictionarydesc.properties keys. The
        // assertions below show how each folder is classified.
        file(root, "usa/us.z9", "");
        file(root, "usa/dictionarydesc.properties", "dataType=STREET\n");
        file(root, "pts/pointse1.gsd", "");
        file(root, "pts/dictionarydesc.properties", "dataType=POINT\n");
        file(root, "dpv/dpvh.db", "");
        // the DPV folder is support data, not a third USA dataset
        file(root, "dpv/us.z9", "");
        file(root, "can/dictionarydesc.properties", "supportedCountries=CAN\ndescription=Canada\n");
        file(root, "auto/dictionarydesc.properties", "supportedCountries=CAN\nproductType=GEOCOMPLETE\n");
        file(root, "auto/can.rdx", "");
        file(root, "plugin/metadata.json", "{}");
        file(root, "plugin/lib/a.jar", "");

        JsonConfigurationImpl configuration = scan(root, "FULL");

        Map<String, Properties> countries = configuration.getCountryProperties();
        Properties usa = countries.get("USA");
        // POINT is ordered before STREET
        assertEquals(root + "/pts", usa.getProperty("DICTIONARY_PATH1"));
        assertEquals(root + "/usa", usa.getProperty("DICTIONARY_PATH2"));
        // Two dictionaries, so the us.z9 inside dpv adds no third entry.
        assertEquals("2", usa.getProperty("DICTIONARY_COUNT"));
        assertEquals(root + "/dpv", usa.getProperty("DPV_DATA_PATH"));
        // The DPV file mode follows the mode handed to scan.
        assertEquals("FULL", usa.getProperty("DPV_FILE_MODE"));
        assertEquals(root + "/can", countries.get("CAN").getProperty("DICTIONARY_PATH1"));
        // An interactive entry points at the .rdx file itself, not at its folder. It is taken from
        // the GEOCOMPLETE folder.
        assertEquals(root + "/auto/can.rdx",
                configuration.getCountryPropertiesInteractive().get("CAN").getProperty("dictionary_index_file_1"));
        Map<?, ?> classloader = (Map<?, ?>) configuration.getConfig("classloader");
        // The folder holding metadata.json contributes its lib subfolder as the single library.
        assertEquals(Collections.singletonList(root + "/plugin/lib"), classloader.get("libraries"));
    }

    @Test
    public void tokenModeStoresTokensAndDropsUsaDataSetInDpvFolder() throws Exception {
        Path root = tmp.newFolder("data").toPath();
        file(root, "dpv/dpvh.db", "");
        file(root, "dpv/us.z9", "");
        file(root, "usa/us.z9", "");

        JsonConfigurationImpl configuration = scan(root, "TOKEN");

        // In TOKEN mode the stored value carries the ${root1} token in place of the scanned root.
        // getCountryProperties expands that token back to the real path.
        assertEquals("${root1}/dpv", configuration.getConfigByCountry("USA").getProperties().get("DPV_DATA_PATH"));
        Properties usa = configuration.getCountryProperties().get("USA");
        assertEquals(root + "/dpv", usa.getProperty("DPV_DATA_PATH"));
        // Only usa/us.z9 counts; the copy in the DPV folder is dropped.
        assertEquals("1", usa.getProperty("DICTIONARY_COUNT"));
        assertEquals(root + "/usa", usa.getProperty("DICTIONARY_PATH1"));
    }

    @Test
    public void productTypeGatesRegistration() throws Exception {
        Path root = tmp.newFolder("data").toPath();
        file(root, "lacs/llk.db", "");
        file(root, "lacs/dictionarydesc.properties", "productType=GEOCODING\n");
        file(root, "slk/slk.db", "");
        file(root, "deu/dictionarydesc.properties", "supportedCountries=DEU\nproductType=OTHER\n");

        JsonConfigurationImpl configuration = scan(root, "FULL");

        Map<String, String> usa = configuration.getConfigByCountry("USA").getProperties();
        assertEquals(root + "/lacs", usa.get("LACS_DATA_PATH"));
        // No SUITELINK path is written for slk; only LACS is registered.
        assertFalse(usa.containsKey("SUITELINK_DATA_PATH"));
        // A country the scan never registered is looked up as null.
        assertEquals(null, configuration.getConfigByCountry("DEU"));
    }

    @Test
    public void refusesDestinationWithoutConfigurationFile() throws Exception {
        try {
            // The constructor throws by itself, so no folders and no generateConfig call are
            // needed.
            new DatasetScanner(new String[0], tmp.newFolder(), "FULL", null, true);
            fail("expected the destination to be refused");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Invalid destination"));
        }
    }
}
