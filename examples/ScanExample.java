/*
 * Runs a scan of the given data folders with DatasetScanner, which writes JsonDataConfig.json into
 * the destination folder, then loads that file with JsonConfigurationImpl and prints the expanded
 * country properties, the interactive properties and the classloader entry of its config.
 */
import com.pb.geocoding.config.DatasetScanner;
import com.pb.geocoding.config.JsonConfigurationImpl;

import java.io.File;
import java.util.Arrays;

/**
 * Scans data folders into DESTINATION/JsonDataConfig.json, then reads the written file back.
 * Usage: ScanExample FULL|TOKEN DESTINATION DATA_FOLDER [DATA_FOLDER ...]
 */
public class ScanExample {

    public static void main(String[] args) throws Exception {
        // Every argument from the third on is a data folder, so two arguments give an empty list,
        // and fewer than two make this call throw before anything is scanned.
        String[] folders = Arrays.copyOfRange(args, 2, args.length);
        File destination = new File(args[1]);
        // The first argument is the mode, FULL or TOKEN; the tests show the constructor throws an
        // IOException unless the destination already holds JsonDataConfig.json.
        new DatasetScanner(folders, destination, args[0], null, true).generateConfig();

        JsonConfigurationImpl configuration = new JsonConfigurationImpl(new File(destination, "JsonDataConfig.json"));
        System.out.println("country properties: " + configuration.getCountryProperties());
        System.out.println("interactive properties: " + configuration.getCountryPropertiesInteractive());
        System.out.println("classloader: " + configuration.getConfig("classloader"));
    }
}
