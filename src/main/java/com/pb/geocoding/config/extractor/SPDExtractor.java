/*
 * Unpacks .spd archives, opened as zip file systems, into per-dataset folders named from the
 * qualifier and vintage in each archive's metadata.json. The constructor collects archives from
 * the destination folder and from each comma-separated source location into a map from location to
 * archives, and sets the worker count. extract() then walks that map in parallel inside a
 * dedicated ForkJoinPool. Each archive's target folder must stay under its base, and the archive
 * is copied out only when no finished extraction exists there. An extraction.lock file lock and an
 * extraction.done marker in the target folder let several processes share one destination without
 * extracting the same archive twice.
 */
package com.pb.geocoding.config.extractor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract spd's from source(s) to destination(s) using config properties. <br/>
 * <br/>
 * Example: <br/>
 * Map<String,String> config = new HashMap<>(); <br/>
 * config.put(SPDExtractor.GGS_DATA_DESTINATION_LOCATION,
 * System.getProperty("user.home") + "/ggsdata/extracted"); // where to copy the deployed spd contents. <br/>
 * config.put(SPDExtractor.GGS_DATA_SOURCE_LOCATION, System.getProperty("user.dir")); // spd or directories of multiple spd's. <br/>
 * SPDExtractor extractor = new SPDExtractor(config); <br/>
 * extractor.extract();
 *
 */
public class SPDExtractor {

	private final static Logger logger = LoggerFactory.getLogger(SPDExtractor.class);

	public static final String GGS_DATA_DESTINATION_LOCATION = "ggs.data.destination.location";

	public static final String GGS_DATA_SOURCE_LOCATION = "ggs.data.source.location";

	public static final String GGS_DATA_EXTRACT_THREADS = "ggs.data.extract.threads";

	/**
	 * Parallelism of the extraction pool; it defaults to the processor count and is replaced only
	 * by a positive configured value.
	 */
	private int numThreads;

	private Path destLocation;

	/**
	 * Keyed by the scanned location, a folder or a single spd file, with the archives found there;
	 * a location with no archives still gets an empty list.
	 */
	private Map<Path, List<Path>> sourceLocations;

	/**
	 * False only while extract() is running its pool; set back to true once the pool has been shut
	 * down.
	 */
	private boolean done = true;

	public SPDExtractor(Map<String, String> config) throws IOException {

		Objects.requireNonNull(config, "extractor config must not be null");

		String destination = config.get(GGS_DATA_DESTINATION_LOCATION);
		if (StringUtils.isNotEmpty(destination)) {
			this.destLocation = Paths.get(destination);
		}

		Map<Path, List<Path>> spdPaths = new HashMap<>();

		// The destination itself is scanned too, so archives already placed there are extracted
		// along with those from the sources.
		if (this.destLocation != null) {
			spdPaths.putAll(buildSpdPaths(this.destLocation));
		}

		String sourceLocation = config.get(GGS_DATA_SOURCE_LOCATION);
		if (StringUtils.isNotEmpty(sourceLocation)) {
			// For example, "/a,/b/x.spd" scans folder /a for *.spd files and takes /b/x.spd on its
			// own; a later entry with the same key replaces an earlier one in the map.
			String[] multiple = sourceLocation.split(",");
			if (multiple != null) {
				for (String source : multiple) {
					final Path sourcePath = Paths.get(source);
					spdPaths.putAll(buildSpdPaths(sourcePath));
				}
			}
		}

		this.sourceLocations = spdPaths;

		// threads
		this.numThreads = Runtime.getRuntime().availableProcessors();
		final String configNumThreads = config.get(GGS_DATA_EXTRACT_THREADS);
		// A value such as "0", "-2" or "abc" keeps the processor count; a non-number is only
		// logged at debug level.
		if (StringUtils.isNotEmpty(configNumThreads)) {
			try {
				final int count = Integer.valueOf(configNumThreads);
				if (count > 0) {
					this.numThreads = count;
				}
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the number of spd files found in all locations, including ones skipped as invalid or
	 * already extracted. A failure in any worker is rethrown as an IOException.
	 */
	public int extract() throws IOException {

		logger.info(String.format("Extractor found %s source locations", sourceLocations.size()));

		logger.info(String.format("extracting using %s extractors", numThreads));

		final long start = System.currentTimeMillis();

		ForkJoinPool pool = null;
		int count = 0;
		try {

			done = false;

			// Parallel streams started from a task running in this pool use this pool, so
			// numThreads bounds the nested parallel streams in extractParallel.
			pool = new ForkJoinPool(numThreads);
			count = pool.submit(() -> {
				return extractParallel();
			}).get();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		} finally {
			if (pool != null) {
				try {
					pool.shutdown();
					// get() has already returned or thrown by this point, so the wait only lets
					// the pool's threads finish before done is set.
					pool.awaitTermination(1, TimeUnit.DAYS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				done = true;
			}
		}

		// For 125000 ms, minutes is 2 and the remaining part gives 5 seconds.
		Duration duration = Duration.ofMillis(System.currentTimeMillis() - start);
		long minutes = duration.toMinutes();
		logger.info(String.format("extraction took %s minutes and %s seconds", minutes,
				duration.minusMinutes(minutes).getSeconds()));

		return count;

	}

	private int extractParallel() {

		// Updated by parallel workers, so it is atomic.
		final AtomicLong spdCount = new AtomicLong(0L);

		sourceLocations.entrySet().stream().parallel().forEach(entry -> {

			int count = entry.getValue().size();

			logger.debug(String.format("Extractor found %s spd's in %s", count, entry.getKey()));

			spdCount.getAndAdd(count);

			entry.getValue().stream().parallel().forEach(source -> {
				try {

					final MetaData metaData = readMetaData(source);
					if (null != metaData) {

						final Path destination;
						// With no configured destination, each archive is unpacked under the
						// location it was found in.
						if (this.destLocation == null) {
							destination = entry.getKey()
									.resolve(metaData.getQualifier() + "_" + metaData.getVintage());
						} else {
							destination = destLocation.resolve(metaData.getQualifier() + "_" + metaData.getVintage());
						}

						// Rejects a qualifier or vintage holding segments such as "..", which
						// would place the folder outside the base after normalization.
						if (!isInside(this.destLocation == null ? entry.getKey() : destLocation, destination)) {

							logger.warn(String.format("skipping extract, invalid metadata in %s", source));

						} else if (safeExists(destination)) {

							logger.debug(String.format("skipping extract, already extracted %s", source));

						} else {

							// The folder must exist before safeExtract opens its lock file inside
							// it.
							Files.createDirectories(destination);

							safeExtract(source, destination);
						}

					} else {
						logger.debug(String.format("skipping extract, invalid spd invalid %s", source));
					}

				} catch (IOException e) {
					logger.error(e.getMessage(), e);
					throw new RuntimeException(e);
				}
			});

		});

		return spdCount.intValue();
	}

	/**
	 * Compares absolute, normalized paths by name elements; for example, "/base/../other"
	 * normalizes to "/other", which is not inside "/base".
	 */
	private static boolean isInside(Path base, Path candidate) {
		final Path normalizedBase = base.toAbsolutePath().normalize();
		return candidate.toAbsolutePath().normalize().startsWith(normalizedBase);
	}

	/**
	 * Opening the lock file in "rw" mode creates it if it is missing. Waiting for the lock means
	 * an extraction running in another process finishes before the marker is checked.
	 */
	private boolean safeExists(Path destination) throws IOException {
		boolean res = false;
		if (Files.exists(destination)) {
			try (RandomAccessFile raf = new RandomAccessFile(destination.resolve("extraction.lock").toFile(), "rw")) {
				FileLock lock;
				// tryLock returns null while another process holds the lock; the loop polls every
				// 100 ms with no time limit.
				while (null == (lock = raf.getChannel().tryLock())) {
					logger.trace("waiting to acquire lock:" + destination);
					Thread.sleep(100);
				}
				// Only a completed extraction counts; a folder left by a failed or running one does
				// not.
				res = Files.exists(destination.resolve("extraction.done"));
				lock.close();
			} catch (InterruptedException e) {
				logger.error(e.getMessage() + ":" + destination, e);
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return res;
	}

	private void safeExtract(Path source, Path destination) throws IOException {
		// Uses the same lock file as safeExists, so checking and extracting in one folder happen
		// one at a time across processes.
		try (RandomAccessFile raf = new RandomAccessFile(destination.resolve("extraction.lock").toFile(), "rw")) {
			FileLock lock;

			while (null == (lock = raf.getChannel().tryLock())) {
				logger.trace("waiting to acquire lock:" + destination);
				Thread.sleep(100);
			}
			try {
				// Another process may have completed this extraction while the lock was awaited.
				if (Files.notExists(destination.resolve("extraction.done"))) {
					extract(source, destination);
					// Written only after every entry has been copied; if extract throws, the
					// marker stays absent and a later run extracts again.
					Files.createFile(destination.resolve("extraction.done"));
				}
			} finally {
				lock.close();
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Every root of the archive's zip file system is copied into destLocation.
	 */
	private void extract(Path source, Path destLocation) throws IOException {

		try (FileSystem fileSystem = FileSystems.newFileSystem(source, getClass().getClassLoader())) {
			fileSystem.getRootDirectories().forEach(root -> extract(root, destLocation, false));
		}

	}

	/**
	 * Walks every entry under root, directories included, and mirrors it under destLocation; a
	 * failure on any entry is rethrown unchecked and ends the walk.
	 */
	private void extract(Path root, Path destLocation, boolean parallel) {
		try (Stream<Path> walk = Files.walk(root)) {

			walk.parallel().forEach(path -> {
				try {

					// Zip paths are absolute, for example "/data/a.txt"; dropping the first slash
					// gives "data/a.txt", which then resolves under destLocation instead of
					// replacing it.
					Path dest = destLocation.resolve(path.toAbsolutePath().toString().replaceFirst("/", ""));
					if (!isInside(destLocation, dest)) {
						throw new IOException(String.format("entry %s resolves outside %s", path, destLocation));
					}

					logger.debug(String.format("extract %s => %s", path, dest));

					if (Files.isDirectory(path)) {
						Files.createDirectories(dest);
					} else {

						// In a parallel walk a file can be reached before its parent directory
						// entry, so the parent is created here as well.
						if (Files.notExists(dest.getParent())) {
							Files.createDirectories(dest.getParent());
						}
						// Replaces a file left by an extraction that did not complete.
						Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
					}

				} catch (IOException e) {
					logger.error(e.getMessage(), e);
					throw new RuntimeException(e);
				}
			});
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A directory contributes only its direct *.spd children, with no recursion; a plain file is
	 * kept only if it is a regular .spd file; a missing path yields an empty list.
	 */
	private Map<Path, List<Path>> buildSpdPaths(Path source) throws IOException {

		final Map<Path, List<Path>> pathsMap = new HashMap<>();
		final List<Path> paths = new ArrayList<>();
		if (null != source && Files.exists(source)) {
			if (Files.isDirectory(source)) {
				try (DirectoryStream<Path> stream = Files.newDirectoryStream(source, "*.spd")) {
					stream.forEach(path -> {
						paths.add(path);
					});
				}
			} else {
				if (isValidSPD(source)) {
					paths.add(source);
				}
			}
		}
		pathsMap.put(source, paths);

		return pathsMap;
	}

	private boolean isValidSPD(Path source) {
		if (Files.exists(source) && Files.isRegularFile(source) && source.getFileName().toString().endsWith(".spd")) {
			return true;
		}
		return false;
	}

	/**
	 * Opens the archive as a zip file system and reads only metadata.json at its root; a malformed
	 * file fails with an unchecked exception, which extract() turns into an IOException.
	 */
	private MetaData readMetaData(Path path) throws IOException {

		final MetaData result = new MetaData();

		try (FileSystem fileSystem = FileSystems.newFileSystem(path, getClass().getClassLoader())) {
			fileSystem.getRootDirectories().forEach(f -> {
				try (Stream<Path> walk = Files.walk(f)) {

					walk.parallel().forEach(file -> {
						if (file.toAbsolutePath().toString().equals("/metadata.json")) {
							try {
								ObjectMapper mapper = new ObjectMapper();
								try (BufferedReader reader = Files.newBufferedReader(file)) {
									MetaData metaData = mapper.readValue(reader, MetaData.class);
									result.setName(metaData.getName());
									result.setQualifier(metaData.getQualifier());
									result.setVintage(metaData.getVintage());
								}
							} catch (IOException e) {
								logger.error(e.getMessage(), e);
								throw new RuntimeException(e);
							}
						}
					});

				} catch (IOException e) {
					logger.error(e.getMessage(), e);
					throw new RuntimeException(e);
				}
			});
		}

		// null when no metadata.json at the archive root gave a qualifier or vintage, so the
		// caller skips the spd as invalid.
		return null == result.getQualifier() && null == result.getVintage() ? null : result;
	}

	/**
	 * Useful while extract() runs in another thread; it is false from the start of extraction
	 * until the pool has terminated.
	 */
	public boolean isDone() {
		return done;
	}

	public static void main(String[] args) throws Exception {

		if (null != args && args.length != 3) {
			throw new Exception("invalid args");
		}
		// The arguments are the thread count, the comma-separated sources and the destination, in
		// that order.
		String numThreads = args[0];
		String source = args[1];
		String dest = args[2];
		Map<String, String> config = new HashMap<>();
		config.put(SPDExtractor.GGS_DATA_DESTINATION_LOCATION, dest);
		config.put(SPDExtractor.GGS_DATA_SOURCE_LOCATION, source);
		config.put(SPDExtractor.GGS_DATA_EXTRACT_THREADS, numThreads);

		SPDExtractor extractor = new SPDExtractor(config);
		extractor.extract();

		while (!extractor.isDone()) {
			System.out.println();
		}

	}

	/**
	 * Synchronized on the class, so calls through this entry point within one JVM run one after
	 * another; exclusion across processes still relies on the file locks.
	 */
	public static synchronized int extract(Map<String, String> config) throws IOException {

		return new SPDExtractor(config).extract();

	}

}
