/*
 * Exercises the plugin end to end through BldrStart against repositories created under a temporary
 * home. A local Maven repository is built over a plain path, then served by an SSH test server and
 * built with a passphrase-protected key, and finally bad input must raise errors. Each run writes
 * a fresh build.gradle whose single part takes the given named arguments.
 */
package hu.miberio.bldr;

import static org.junit.jupiter.api.Assertions.*;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.junit.ssh.SshTestGitServer;
import org.gradle.api.Project;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example start over git repositories made here.
 */
class BldrPluginTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void useTestHome() {
        // This must happen before LocalRepository first reads user.home, so that the store lands
        // in the temporary folder.
        System.setProperty("user.home", home.toString());
    }

    private static Git repo(String artifactId) throws Exception {
        Git git = Git.init().setInitialBranch("main").setDirectory(home.resolve(artifactId).toFile()).call();
        Files.writeString(home.resolve(artifactId + "/pom.xml"), "<project><modelVersion>4.0.0</modelVersion>"
                + "<groupId>t</groupId><artifactId>" + artifactId + "</artifactId><version>1</version></project>");
        git.add().addFilepattern(".").call();
        git.commit().setMessage("pom").call();
        return git;
    }

    private static Project bldrExec(String part) throws Exception {
        Path folder = Files.createTempDirectory(home, "build");
        Files.writeString(folder.resolve("build.gradle"), "apply plugin: 'hu.miberio.bldr'\n"
                + "bldr { parts = [new hu.miberio.bldr.BldrExtensionPart(" + part + ")] }");
        return BldrStart.bldrExec(folder.toFile());
    }

    @Test
    void buildsPlainAndSshPartsOnceAndStopsOnErrors() throws Exception {
        Git git = repo("lib");
        Path jar = home.resolve(".bldr/repository/lib-1.jar");
        // The test expects lib-1.jar, from artifactId lib and version 1, in the store and
        // resolvable as :lib:1.
        Project project = bldrExec("url: '" + home + "/lib'");
        assertEquals(jar.toFile(), project.getConfigurations()
                .detachedConfiguration(project.getDependencies().create(":lib:1")).getSingleFile());

        Path ssh = Files.createDirectories(home.resolve(".ssh"));
        // Lets JSch accept the unknown host key of the test server.
        Files.writeString(ssh.resolve("config"), "StrictHostKeyChecking no");
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        key.writePrivateKey(ssh + "/key", "secret".getBytes());
        key.writePublicKey(ssh + "/key.pub", "");
        SshTestGitServer server = new SshTestGitServer("git", ssh.resolve("key.pub"), git.getRepository(),
                KeyPairGenerator.getInstance("RSA").generateKeyPair());
        String part = "url: 'ssh://git@127.0.0.1:" + server.start() + "/repo', privateKey: '" + ssh + "/key', passphrase: 'secret'";
        // The SSH url has no stored revision yet, so this run is expected to build the jar again.
        Files.delete(jar);
        bldrExec(part);
        // The stored revision for this url and branch now matches the remote head, so this run is
        // expected to skip building and leave the jar absent.
        Files.delete(jar);
        bldrExec(part);
        assertTrue(Files.notExists(jar));
        server.stop();

        assertEquals("Address cannot be null!",
                assertThrows(IllegalArgumentException.class, () -> bldrExec("")).getMessage());
        repo("bad!");
        assertTrue(assertThrows(IllegalStateException.class, () -> bldrExec("url: '" + home + "/bad!'")).getMessage()
                .contains("Build failed"));
    }
}
