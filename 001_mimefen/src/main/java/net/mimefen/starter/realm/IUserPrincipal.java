package net.mimefen.starter.realm;

import java.security.cert.X509Certificate;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Every getter must return non-null; users without certificates or key stores get empty lists.
 */
public interface IUserPrincipal {
    /**
     * Get a unique identifier for every authenticated user
     *
     * @return string
     */
    @NotNull
    String getUniqueId();

    @NotNull
    List<X509Certificate> getX509CertificateList();

    @NotNull
    List<byte[]> getKeyStoreList();
}
