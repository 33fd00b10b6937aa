/*
 * Writes JsonDataConfig.json content by hand and loads it into JsonConfigurationImpl, either from
 * a file or straight from a string. It checks how roots and ${rootId} tokens expand into
 * per-country properties and interactive index entries. It also covers merging into a file,
 * replacing countries in a file, and preserverOnly pruning. Merged or replaced files are always
 * read back through a fresh instance, so the assertions see what was written to disk.
 */
package com.pb.geocoding.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonConfigurationImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** JSON written with single quotes, for readability. */
    private static String json(String text) {
        // Turns every single quote into a double quote, so no value in these tests may contain an
        // apostrophe.
        return text.replace('\'', '"');
    }

    /**
     * Every dataset uses its root, so its path is appended to the root's folder. For example,
     * root1 mapped to /data and path /usa give /data/usa.
     */
    private static String dataSet(String name, String path, String rootId, boolean interactive) {
        return json("{'name':'" + name + "','path':'" + path + "','rootId':'" + rootId
                + "','useRoot':true,'interactive':" + interactive + "}");
    }

    private File write(String text) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), json(text).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Set<String> dictionaryPaths(Properties properties) {
        Set<String> paths = new HashSet<>();
        // DICTIONARY_COUNT sets how many numbered keys are read. A missing count makes parseInt
        // throw. The result is a set because merged paths may be numbered in any order.
        int count = Integer.parseInt(properties.getProperty("DICTIONARY_COUNT"));
        for (int i = 1; i <= count; i++) {
            paths.add(properties.getProperty("DICTIONARY_PATH" + i));
        }
        return paths;
    }

    @Test
    public void readsCountryPropertiesInteractivePropertiesAndConfig() throws Exception {
        File file = write("{'roots':{'root1':'/data'},'countries':["
                + "{'country':'USA','dataSets':[" + dataSet("usa", "/usa", "root1", false) + ","
                + dataSet("auto", "/auto/a.rdx", "root1", true) + "],"
                + "'properties':{'DPV_DATA_PATH':'${root1}/dpv'}},"
                + "{'country':'CAN','dataSets':[" + dataSet("can", "/can/c.rdx", "root1", true) + "]},"
                + "{'country':'CORE_SETTINGS','properties':{'K':'${root1}/k'}}],"
                + "'config':{'classloader':{'libraries':['${root1}/lib']}}}");
        JsonConfigurationImpl configuration = new JsonConfigurationImpl(file);

        // The first result is discarded, so the assertions run on a second call and show that
        // repeating the call yields the same values, with DICTIONARY_COUNT still 1.
        configuration.getCountryProperties();
        Map<String, Properties> countries = configuration.getCountryProperties();
        Properties usa = countries.get("USA");
        assertEquals("/data/usa", usa.getProperty("DICTIONARY_PATH1"));
        assertEquals("1", usa.getProperty("DICTIONARY_COUNT"));
        // The ${root1} token inside a plain property expands to /data as well.
        assertEquals("/data/dpv", usa.getProperty("DPV_DATA_PATH"));
        // a country with only interactive datasets is left out
        assertFalse(countries.containsKey("CAN"));
        // CORE_SETTINGS has no dataSets entry and is kept all the same
        assertEquals("/data/k", countries.get("CORE_SETTINGS").getProperty("K"));

        Map<String, Properties> interactive = configuration.getCountryPropertiesInteractive();
        // Only USA's interactive dataset, auto, becomes an index file for USA; its non-interactive
        // usa dataset does not.
        assertEquals("/data/auto/a.rdx", interactive.get("USA").getProperty("dictionary_index_file_1"));
        assertEquals("/data/can/c.rdx", interactive.get("CAN").getProperty("dictionary_index_file_1"));

        Map<?, ?> classloader = (Map<?, ?>) configuration.getConfig("classloader");
        // Tokens inside nested config lists are expanded too.
        assertEquals(Collections.singletonList("/data/lib"), classloader.get("libraries"));
    }

    @Test
    public void mergeRenumbersRootsAndKeepsSharedDataSetOnce() throws Exception {
        // On disk root1 is /a and root2 is /c. In memory root1 is /c, so the two files give the
        // same folder different ids.
        File file = write("{'roots':{'root1':'/a','root2':'/c'},'countries':["
                + "{'country':'USA','dataSets':[" + dataSet("x", "/x", "root1", false) + ","
                + dataSet("y", "/y", "root2", false) + "]}]}");
        JsonConfigurationImpl configuration = new JsonConfigurationImpl(json("{'roots':{'root1':'/c'},'countries':["
                + "{'country':'USA','dataSets':[" + dataSet("y", "/y", "root1", false) + ","
                + dataSet("z", "/z", "root1", false) + "]}]}"));

        // Matching roots by folder rather than id maps the in-memory root1 onto the file's root2.
        // That makes y the same dataset on both sides, so it is kept once and USA ends with x, y
        // and z.
        configuration.createConfigurationFileMerge(file);

        JsonConfigurationImpl merged = new JsonConfigurationImpl(file);
        // Only the root folders are compared, because their ids may be renumbered by the merge.
        assertEquals(new HashSet<>(Arrays.asList("/a", "/c")), new HashSet<>(merged.getRoots().values()));
        Properties usa = merged.getCountryProperties().get("USA");
        assertEquals("3", usa.getProperty("DICTIONARY_COUNT"));
        assertEquals(new HashSet<>(Arrays.asList("/a/x", "/c/y", "/c/z")), dictionaryPaths(usa));
    }

    @Test
    public void replaceTakesMatchingCountryKeepsOthersAndDropsUnusedRoots() throws Exception {
        File file = write("{'roots':{'root1':'/old','root2':'/keep'},'countries':["
                + "{'country':'USA','dataSets':[" + dataSet("usa", "/usa", "root1", false) + "],'properties':{'P':'p'}},"
                + "{'country':'CAN','dataSets':[" + dataSet("can", "/can", "root2", false) + "]}]}");
        // This in-memory country is spelled usa in lower case, while the file spells it USA.
        JsonConfigurationImpl configuration = new JsonConfigurationImpl(json("{'roots':{'root1':'/new'},'countries':["
                + "{'country':'usa','dataSets':[" + dataSet("usa2", "/usa2", "root1", false) + "],'properties':{'Q':'q'}}]}"));

        // a target that does not exist yet is written with this configuration
        File created = new File(tmp.getRoot(), "created.json");
        // The target does not exist yet, so the file is written from this configuration alone, and
        // the country keeps its lower-case key.
        configuration.createConfigurationFileReplace(created);
        assertEquals("/new/usa2", new JsonConfigurationImpl(created).getCountryProperties().get("usa").getProperty("DICTIONARY_PATH1"));

        // The lower-case usa replaces the file's USA. CAN is not in this configuration and stays
        // as it was.
        configuration.createConfigurationFileReplace(file);

        JsonConfigurationImpl replaced = new JsonConfigurationImpl(file);
        // /old was used only by the replaced USA dataset and is dropped. /keep stays for CAN and
        // /new arrives with the new dataset.
        assertEquals(new HashSet<>(Arrays.asList("/new", "/keep")), new HashSet<>(replaced.getRoots().values()));
        Map<String, Properties> countries = replaced.getCountryProperties();
        Properties usa = countries.get("USA");
        assertEquals("/new/usa2", usa.getProperty("DICTIONARY_PATH1"));
        assertEquals("1", usa.getProperty("DICTIONARY_COUNT"));
        assertEquals("q", usa.getProperty("Q"));
        // Properties are replaced as a whole, not merged, so P is gone.
        assertFalse(usa.containsKey("P"));
        assertEquals("/keep/can", countries.get("CAN").getProperty("DICTIONARY_PATH1"));
    }

    @Test
    public void preserverOnlyKeepsNamedDataSetsOfNamedCountries() throws Exception {
        JsonConfigurationImpl configuration = new JsonConfigurationImpl(json("{'roots':{'root1':'/d'},'countries':["
                + "{'country':'USA','dataSets':[" + dataSet("a", "/a", "root1", false) + ","
                + dataSet("b", "/b", "root1", false) + "]},"
                + "{'country':'CAN','dataSets':[" + dataSet("c", "/c", "root1", false) + "]},"
                + "{'country':'DEU','dataSets':[" + dataSet("d", "/d", "root1", false) + "]}]}"));
        // Maps each country to the names of the datasets to keep. DEU is absent and b is not
        // listed for USA.
        Map<String, List<String>> keep = new HashMap<>();
        keep.put("USA", Collections.singletonList("a"));
        keep.put("CAN", Collections.singletonList("c"));

        configuration.preserverOnly(keep);

        Map<String, Properties> countries = configuration.getCountryProperties();
        // DEU is removed entirely, leaving exactly the two named countries.
        assertEquals(keep.keySet(), countries.keySet());
        assertEquals("1", countries.get("USA").getProperty("DICTIONARY_COUNT"));
        assertEquals("/d/a", countries.get("USA").getProperty("DICTIONARY_PATH1"));
        // Only the presence of CAN's dictionary path is checked, not its value.
        assertTrue(countries.get("CAN").containsKey("DICTIONARY_PATH1"));
    }
}
