package com.pb.geocoding.config.util;

import com.pb.geocoding.config.ConfigCountry;
import com.pb.geocoding.config.ConfigurationModel;
import com.pb.geocoding.config.DataSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileListUtils {
  /**
   * Merges the roots of both models into one shared, renumbered root map
   * and points every data set at its new root id.
   */
  public static void resolveRoot(ConfigurationModel internal, ConfigurationModel external) {
    Map<String,String> replaced = new HashMap<String,String>();
    Map<String,String> newRoots = new HashMap<String,String>();
    int rootCount = 1;
    for (String exkey : external.getRoots().keySet()) {
      String rootId = "root"+rootCount;
      newRoots.put(rootId, external.getRoots().get(exkey));
      // The suffix keeps equal keys from the two models apart in the replaced map.
      String nkey = exkey+"_ex";
      replaced.put(nkey, rootId);
      rootCount++;
    }

    for (String inkey : internal.getRoots().keySet()) {
      String rootId = "root"+rootCount;
      newRoots.put(rootId, internal.getRoots().get(inkey));
      String nkey = inkey+"_in";
      replaced.put(nkey, rootId);
      rootCount++;
    }

    // remove duplicates
    Map<String,String> keyByRoot = new HashMap<String,String>();
    // Kept in the order found, so in a chain of duplicates each dropped id is repointed before the
    // id it now points to is dropped in turn.
    Map<String,String> removeMe = new LinkedHashMap<String,String>();
    for (String key : newRoots.keySet()) {
      // put returns the key already holding this path, so a non-null result marks this key as a
      // duplicate of that earlier one.
      String val = keyByRoot.put(newRoots.get(key), key);
      if (val != null) {
        removeMe.put(key, val);
      }
    }
    for (String kept : removeMe.keySet()) {
      // remove duplicate
      newRoots.remove(removeMe.get(kept));
      // replace replaced with remaining
      for (String key: replaced.keySet()) {
        if (replaced.get(key).equals(removeMe.get(kept))) {
          // Every data set mapped to the dropped id is repointed to the kept one, so no data set
          // refers to a removed root.
          replaced.put(key, kept);
        }
      }
    }

    for (ConfigCountry country : internal.getCountries()) {
      for (DataSet dataSet : country.getDataSets()) {
        // A root id with no entry in its model's roots maps to null here.
        String root = replaced.get(dataSet.getRootId()+"_in");
        dataSet.setRootId(root);
      }
    }
    for (ConfigCountry country : external.getCountries()) {
      for (DataSet dataSet : country.getDataSets()) {
        String root = replaced.get((dataSet.getRootId()+"_ex"));
        dataSet.setRootId(root);
      }
    }

    internal.setRoots(newRoots);
    // Both models end up holding the same map instance, so a change through one shows in the
    // other.
    external.setRoots(newRoots);
  }

  public static void removeDuplicate(List<DataSet> dataSets) {
    // Keeps the first of each set of equal data sets, in list order, judged by equals and
    // hashCode.
    Set<DataSet> uniqueDataSets = new LinkedHashSet<DataSet>(dataSets);
    dataSets.clear();
    dataSets.addAll(uniqueDataSets);
  }
}
