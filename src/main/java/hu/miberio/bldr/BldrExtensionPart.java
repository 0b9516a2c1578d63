/*
 * Holds the settings of one part as mutable properties: the url and branch of a git repository
 * and, for SSH, the path of a private key file and its passphrase. In a build script, Groovy named
 * arguments fill it through these setters, as the test shows.
 */
package hu.miberio.bldr;

/**
 * One of bldr.parts: git URL, branch, and for SSH a private key file and passphrase.
 */
public class BldrExtensionPart {
    private String url;
    private String branch;
    private String privateKey;
    private String passphrase;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}
