package com.pb.geocoding.config.extractor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The metadata.json at the root of an spd: its name, qualifier and vintage.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaData {

	private String name;

	/**
	 * Together with the vintage this names the extraction folder: qualifier qa and vintage 2026
	 * give qa_2026.
	 */
	private String qualifier;

	private String vintage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getVintage() {
		return vintage;
	}

	public void setVintage(String vintage) {
		this.vintage = vintage;
	}
}
