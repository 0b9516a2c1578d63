/*
 * Contract for a project that can be built into an artifact path and then have its folder deleted.
 */
package hu.miberio.bldr.project;

import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface BuildSystemProject {
    @Nonnull
    Optional<Path> build(@Nonnull String... args);

    void removeProjectFolder();
}
