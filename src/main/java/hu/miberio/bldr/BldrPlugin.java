/*
 * Registers the bldr extension and a bldrExec task that builds each configured part from a git
 * repository and keeps the resulting jars in a local store. The store directory is added as a
 * flat-directory repository, so jars placed there can later resolve as dependencies. For each part
 * the task builds a GitRepository and skips it if it reports being already built. Otherwise it
 * clones the repository, finds the build-system projects in the clone, builds them, copies each
 * jar into LocalRepository and deletes the project folders. After the loop, the store's info is
 * saved and the LocalRepository instance is disposed.
 */
package hu.miberio.bldr;

import hu.miberio.bldr.git.GitRepository;
import hu.miberio.bldr.git.JschConfigSessionFactoryImpl;
import hu.miberio.bldr.project.BuildSystemProject;
import hu.miberio.bldr.project.BuildSystemProjectFactory;
import hu.miberio.bldr.repo.LocalRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.repositories.FlatDirectoryArtifactRepository;
import org.gradle.api.logging.Logger;

public class BldrPlugin implements Plugin<Project> {
    public static final String BLDR_TAG = "[BLDR]";
    public static final String BLDR_ERR_TAG = "[BLDR-ERR]";

    @Override
    public void apply(@Nonnull Project project) {
        Logger logger = project.getLogger();
        // Parts are read only when the task runs, so values the build script sets after the plugin
        // is applied are still seen.
        BldrExtension bldrExtension = project.getExtensions().create("bldr", BldrExtension.class);

        // Add local store to repos for future dependencies
        project
                .getRepositories()
                .flatDir((FlatDirectoryArtifactRepository repo) -> repo.dir(LocalRepository.getInstance().getRepositoryStore().toFile()));

        // Register the execution task
        project.getTasks().register("bldrExec", (Task task) -> task.doLast((Task t) -> {
            logger.lifecycle(MessageFormat.format("{0} Execution STARTED...", BLDR_TAG));

            // == Starting exec
            BldrExtensionPart[] parts = bldrExtension.getParts();
            // With no parts configured, nothing is built, but the info is still saved and the
            // instance disposed.
            if (parts != null) {
                for (BldrExtensionPart part : parts) {
                    GitRepository repo = createGitRepoFromPart(part, logger);
                    // Already-built repositories are neither cloned nor rebuilt; only a log line
                    // is written for them.
                    if (!repo.alreadyBuilt()) {
                        buildFromRepository(repo, logger);
                    } else {
                        logger.lifecycle(MessageFormat.format(
                                "{0} Skipping BUILD for {1}:{2}, it is already built!",
                                BLDR_TAG, part.getUrl(), repo.getBranch()));
                    }
                }
            }

            // == Finishing
            try {
                // A save failure is only logged, so disposeInstance and the finish message still
                // run.
                LocalRepository.getInstance().saveInfo();
            } catch (IOException e) {
                logger.error(MessageFormat.format("{0} Failed to save revision infos!", BLDR_ERR_TAG), e);
            }

            // Runs after saveInfo, so the info is written before the instance is disposed.
            LocalRepository.disposeInstance();
            logger.lifecycle(MessageFormat.format("{0} Execution FINISHED!", BLDR_TAG));
        }));
    }

    /**
     * Turns one configured part into a GitRepository. A null or empty url throws
     * IllegalArgumentException; this leaves the task loop, so later parts and saveInfo are not
     * reached.
     */
    private static GitRepository createGitRepoFromPart(
            @Nonnull BldrExtensionPart part,
            @Nonnull Logger logger
    ) {
        String address = part.getUrl();
        if (address == null || address.equals("")) {
            throw new IllegalArgumentException("Address cannot be null!");
        }

        // A null or empty branch falls back to "main".
        String branch = (part.getBranch() == null || part.getBranch().equals(""))
                ? "main" : part.getBranch();

        String sshKey = part.getPrivateKey();
        String passphrase = part.getPassphrase();

        // A private key alone selects SSH auth, and the passphrase may be null. The supplier
        // defers creating the session factory until GitRepository asks for it.
        return (sshKey != null)
                ? new GitRepository(address, branch, () -> JschConfigSessionFactoryImpl.of(sshKey, passphrase), logger)
                : new GitRepository(address, branch, logger);
    }

    /**
     * Clones, builds and stores one repository, throwing IllegalStateException if the clone yields
     * no path, if the path is missing, or if any project build returns empty.
     */
    private static void buildFromRepository(@Nonnull GitRepository repo, @Nonnull Logger logger) {
        logger.lifecycle(MessageFormat.format("{0} Build started for {1}:{2}", BLDR_TAG, repo.getUrl(), repo.getBranch()));
        // Clone project to your local machine, with given SSH or simple auth.

        Path clonedRepo = repo.clone().orElseThrow(
                () -> new IllegalStateException(MessageFormat.format("{0} No project directory!", BLDR_ERR_TAG)));

        if (!Files.exists(clonedRepo)) {
            throw new IllegalStateException(MessageFormat.format("{0} Cloned repository does not exist! {1}:{2}",
                    BLDR_ERR_TAG, repo.getUrl(), repo.getBranch()));
        }


        // Collected into a set so the same projects can be both built and later removed; a stream
        // could be consumed only once.
        Set<BuildSystemProject> projects = BuildSystemProjectFactory.createProject(logger, clonedRepo).collect(Collectors.toSet());

        // Build them
        projects.stream()
                .map(proj -> proj.build().orElseThrow(() -> {
                    String msg = MessageFormat.format(
                            "{0} Build failed for {1}:{2}!", BLDR_ERR_TAG, repo.getUrl(), repo.getBranch()
                    );

                    logger.error(msg);
                    return new IllegalStateException(msg);
                }))
                .forEach(resultingJar -> {
                    try {
                        // Each jar is stored under url, branch and revision; a copy failure is
                        // only logged, and the other jars are still processed.
                        LocalRepository.getInstance().addToStore(repo.getUrl(), repo.getBranch(), repo.getRevId(), resultingJar);
                    } catch (IOException e) {
                        logger.error(MessageFormat.format("{0} Failed to copy to store: {1}", BLDR_ERR_TAG, resultingJar));
                    }
                });

        // Folders are removed only after every jar has been copied, since the jars live inside
        // them.
        projects.forEach(BuildSystemProject::removeProjectFolder);
        logger.lifecycle(MessageFormat.format("{0} Build finished for {1}:{2}", BLDR_TAG, repo.getUrl(), repo.getBranch()));
    }
}
