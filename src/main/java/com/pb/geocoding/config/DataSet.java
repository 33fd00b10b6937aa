/*
 * Holds one dataset entry as stored in JsonDataConfig.json. Its equality and hash cover the path,
 * the root id and the two flags but not the name, so two entries that differ only by name count as
 * the same dataset.
 */
package com.pb.geocoding.config;

import java.io.Serializable;

/**
 * One dataset of a country. With useRoot the path is relative to the root named by rootId.
 */
public class DataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept with the entry but ignored by equals and hashCode.
     */
    private String name;
    private String path;
    private String rootId;
    private boolean useRoot;
    private boolean interactive;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public boolean isUseRoot() {
        return useRoot;
    }

    public void setUseRoot(boolean useRoot) {
        this.useRoot = useRoot;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * The fields are compared in the same set that hashCode hashes, which keeps equal objects at
     * equal hashes when they are used as keys or set members.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DataSet)) return false;

        DataSet dataSet = (DataSet) o;

        if (useRoot != dataSet.useRoot) return false;
        if (interactive != dataSet.interactive) return false;
        // A null path equals only another null path, and the same holds for rootId below.
        if (path != null ? !path.equals(dataSet.path) : dataSet.path != null) return false;
        return rootId != null ? rootId.equals(dataSet.rootId) : dataSet.rootId == null;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field. For example, useRoot true,
        // interactive false and null path and rootId give 1, then 31, then 961, then 29791.
        int result = (useRoot ? 1 : 0);
        result = 31 * result + (interactive ? 1 : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (rootId != null ? rootId.hashCode() : 0);
        return result;
    }
}
