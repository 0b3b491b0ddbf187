/*
 * Checks the protection domains two protection policies build for one code source: a shared
 * library domain carries that library's principal and lacks AllPermission, while the
 * all-permissions domain grants it and has no principals.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

class ProtectionPolicyTest
{
  @Test
  void domainsCarryCodeSourcePrincipalAndPermissions() throws Exception
  {
    URL url = new URL("file:/libs/shared.jar");
    CodeSource source = new CodeSource(url, (Certificate[]) null);

    // The second argument is null, so the domain is built from the code source alone.
    ProtectionDomain shared = ProtectionPolicy.sharedLibraryPolicy("lib").getProtectionDomain(source, null);
    assertEquals(url, shared.getCodeSource().getLocation());
    assertArrayEquals(new Principal[] { new ClassLoaderPrincipal.SharedLibrary("lib") },
                      shared.getPrincipals());
    assertFalse(shared.implies(new AllPermission()));

    ProtectionDomain all = ProtectionPolicy.ALL_PERMISSIONS.getProtectionDomain(source, null);
    assertTrue(all.implies(new AllPermission()));
    // No principals are attached, so the grant comes from the policy itself.
    assertEquals(0, all.getPrincipals().length);
  }
}
