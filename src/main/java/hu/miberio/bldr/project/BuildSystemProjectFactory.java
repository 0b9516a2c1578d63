/*
 * Turns a cloned folder into a stream of zero or one projects: a MavenProject when pom.xml sits
 * directly in its root, otherwise an empty stream, because subfolders are never searched.
 */
package hu.miberio.bldr.project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.gradle.api.logging.Logger;

/**
 * The buildable projects of a clone: a Maven project when its root holds pom.xml.
 */
public class BuildSystemProjectFactory {
    @Nonnull
    public static Stream<BuildSystemProject> createProject(@Nonnull Logger logger, @Nonnull Path clonedRepo) {
        return Files.exists(clonedRepo.resolve("pom.xml"))
                ? Stream.of(new MavenProject(logger, clonedRepo)) : Stream.empty();
    }
}
