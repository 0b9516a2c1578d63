package hu.miberio.bldr.project;

import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;

/**
 * Maven project; an empty build result makes the plugin's build step throw.
 */
public class MavenProject implements BuildSystemProject {
    @Nonnull
    @Override
    public Optional<Path> build(@NotNull String... args) {
        return Optional.empty();
    }

    @Override
    public void removeProjectFolder() {

    }
}
