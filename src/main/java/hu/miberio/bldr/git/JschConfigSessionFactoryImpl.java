/*
 * Makes JGit SSH session factories whose JSch instance authenticates with one given key file.
 */
package hu.miberio.bldr.git;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import javax.annotation.Nonnull;

import org.eclipse.jgit.transport.ssh.jsch.JschConfigSessionFactory;
import org.eclipse.jgit.util.FS;

/**
 * SSH sessions that authenticate with one private key file and its passphrase.
 */
public class JschConfigSessionFactoryImpl extends JschConfigSessionFactory {
    public static JschConfigSessionFactoryImpl of(@Nonnull String privateKey, String passphrase) {
        return new JschConfigSessionFactoryImpl() {
            @Override
            protected JSch createDefaultJSch(FS fs) throws JSchException {
                JSch jsch = super.createDefaultJSch(fs);
                // Drops the identities the default setup picked up, so the given key file is the
                // only one offered.
                jsch.removeAllIdentity();
                jsch.addIdentity(privateKey, passphrase);
                return jsch;
            }
        };
    }
}
