/*
 * Runs a Maven package build as a child process in the project folder and sends its combined
 * output to the Gradle logger. On a zero exit code, it returns a jar found in target. The folder
 * can then be deleted recursively, with failures logged rather than thrown.
 */
package hu.miberio.bldr.project;

import hu.miberio.bldr.BldrPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.eclipse.jgit.util.FileUtils;
import org.gradle.api.logging.Logger;

/**
 * Maven project, packaged by the mvn on the PATH into the jar in target/.
 */
public class MavenProject implements BuildSystemProject {
    private final Logger logger;
    private final Path folder;

    public MavenProject(@Nonnull Logger logger, @Nonnull Path folder) {
        this.logger = logger;
        this.folder = folder;
    }

    @Nonnull
    @Override
    public Optional<Path> build(@Nonnull String... args) {
        // Batch mode avoids interactive prompts; args go after "package", so build("-DskipTests")
        // runs mvn -B package -DskipTests.
        ProcessBuilder builder = new ProcessBuilder("mvn", "-B", "package").directory(folder.toFile());
        Collections.addAll(builder.command(), args);
        try {
            Process mvn = builder.redirectErrorStream(true).start();
            // Stderr is merged into this one stream and read to its end before waitFor, and the
            // whole output is logged as a single message.
            logger.lifecycle(new String(mvn.getInputStream().readAllBytes()));
            // A nonzero exit returns empty without looking in target.
            if (mvn.waitFor() != 0) {
                return Optional.empty();
            }
            // If target holds several jars, whichever the listing yields first is returned; a
            // missing target throws IOException, which is caught below and gives empty.
            try (var files = Files.list(folder.resolve("target"))) {
                return files.filter(file -> file.toString().endsWith(".jar")).findFirst();
            }
        } catch (IOException | InterruptedException e) {
            logger.error(MessageFormat.format("{0} Maven failed in {1}", BldrPlugin.BLDR_ERR_TAG, folder), e);
            return Optional.empty();
        }
    }

    @Override
    public void removeProjectFolder() {
        try {
            FileUtils.delete(folder.toFile(), FileUtils.RECURSIVE);
        } catch (IOException e) {
            logger.error(MessageFormat.format("{0} Failed to remove {1}", BldrPlugin.BLDR_ERR_TAG, folder), e);
        }
    }
}
