/*
 * Keeps built jars in one folder under the user's home, plus a properties file that maps each url
 * and branch to the revision last stored. A single lazily created instance loads that file.
 * addToStore copies a jar and updates the map in memory only, so saveInfo must follow the
 * additions for them to persist.
 */
package hu.miberio.bldr.repo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Store of built jars, ~/.bldr/repository, with the revision each url and branch was built from.
 */
public class LocalRepository {
    private static LocalRepository instance;

    /**
     * user.home is read when the instance is built, so a later change has no effect until
     * disposeInstance lets getInstance build a new one.
     */
    private final Path store = Path.of(System.getProperty("user.home"), ".bldr", "repository");
    private final Path info = store.resolve("revisions.properties");
    private final Properties revisions = new Properties();

    private LocalRepository() {
        try {
            Files.createDirectories(store);
            if (Files.exists(info)) {
                try (var reader = Files.newBufferedReader(info)) {
                    revisions.load(reader);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized LocalRepository getInstance() {
        if (instance == null) {
            instance = new LocalRepository();
        }
        return instance;
    }

    public static synchronized void disposeInstance() {
        instance = null;
    }

    public Path getRepositoryStore() {
        return store;
    }

    public String getRevId(@Nonnull String url, @Nonnull String branch) {
        // Keys join url and branch with a colon, so /tmp/lib with main gives /tmp/lib:main; the
        // result is null when that pair was never stored.
        return revisions.getProperty(url + ':' + branch);
    }

    public void addToStore(@Nonnull String url, @Nonnull String branch, @Nonnull String revId, @Nonnull Path jar)
            throws IOException {
        Files.copy(jar, store.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        revisions.setProperty(url + ':' + branch, revId);
    }

    public void saveInfo() throws IOException {
        try (var writer = Files.newBufferedWriter(info)) {
            revisions.store(writer, null);
        }
    }
}
