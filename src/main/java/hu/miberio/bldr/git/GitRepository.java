/*
 * Checks and fetches one branch of a remote git repository with JGit. alreadyBuilt asks the remote
 * for the branch head and compares it with the revision LocalRepository recorded for the same url
 * and branch. clone checks the branch out into a fresh temporary folder and remembers the commit
 * it got in revId. Both send each transport through configure, which applies the SSH session
 * factory only when one was given.
 */
package hu.miberio.bldr.git;

import hu.miberio.bldr.BldrPlugin;
import hu.miberio.bldr.repo.LocalRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.gradle.api.logging.Logger;

/**
 * A branch of a git repository, reached plainly or over SSH.
 */
public class GitRepository {
    private final String url;
    private final String branch;
    private final Supplier<SshSessionFactory> sessionFactory;
    private final Logger logger;
    /**
     * Null until clone succeeds; getRevId reports it.
     */
    private String revId;

    public GitRepository(@Nonnull String url, @Nonnull String branch, @Nonnull Logger logger) {
        this(url, branch, null, logger);
    }

    public GitRepository(@Nonnull String url, @Nonnull String branch, Supplier<SshSessionFactory> sessionFactory,
            @Nonnull Logger logger) {
        this.url = url;
        this.branch = branch;
        this.sessionFactory = sessionFactory;
        this.logger = logger;
    }

    /**
     * Returns false when the remote cannot be listed, the branch is absent there, or nothing was
     * stored yet; for branch main the ref looked up is refs/heads/main.
     */
    public boolean alreadyBuilt() {
        try {
            var head = Git.lsRemoteRepository().setRemote(url).setTransportConfigCallback(this::configure)
                    .callAsMap().get("refs/heads/" + branch);
            return head != null && head.getObjectId().name().equals(LocalRepository.getInstance().getRevId(url, branch));
        } catch (GitAPIException e) {
            return false;
        }
    }

    public Optional<Path> clone() {
        try {
            Path folder = Files.createTempDirectory("bldr");
            try (Git git = Git.cloneRepository().setURI(url).setBranch(branch).setDirectory(folder.toFile())
                    .setTransportConfigCallback(this::configure).call()) {
                revId = git.getRepository().resolve("HEAD").name();
            }
            return Optional.of(folder);
        } catch (GitAPIException | IOException e) {
            logger.error(MessageFormat.format("{0} Failed to clone {1}:{2}", BldrPlugin.BLDR_ERR_TAG, url, branch), e);
            return Optional.empty();
        }
    }

    /**
     * The supplier is called for every SSH transport, so each connection gets its own factory,
     * while other transports keep JGit's defaults.
     */
    private void configure(@Nonnull Transport transport) {
        if (sessionFactory != null && transport instanceof SshTransport) {
            ((SshTransport) transport).setSshSessionFactory(sessionFactory.get());
        }
    }

    public String getUrl() {
        return url;
    }

    public String getBranch() {
        return branch;
    }

    public String getRevId() {
        return revId;
    }
}
