/*
 * Reads the iBATIS version from the JAR manifest of the class passed to the constructor. It takes
 * the Implementation-Version attribute from the manifest section for com/ibatis/, or from the
 * com/ibatis/sqlmap/ section if the first is absent.
 */
package org.zeroturnaround.jrebel.ibatis;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;

public class VersionDetector implements FrameworkVersionDetector {

  private final Class target;

  public VersionDetector(Class target) {
    this.target = target;
  }

  /**
   * Any failure in readVersion, including a missing section or attribute, becomes a null result
   * instead of an exception.
   */
  public String detectVersion() {
    try {
      return readVersion();
    } catch (Exception e) {
      return null;
    }
  }

  private String readVersion() throws IOException, URISyntaxException {

    Manifest manifest = FrameworkVersionDetectors.manifest(target);

    Attributes attributes = manifest.getAttributes("com/ibatis/");
    if (attributes == null) {
      // fall back to the sqlmap package section
      attributes = manifest.getAttributes("com/ibatis/sqlmap/");
    }

    if (attributes == null) {
      throw new IllegalStateException("section not found");
    }

    String version = attributes.getValue("Implementation-Version");
    if (version == null) {
      throw new IllegalStateException("version not found");
    }

    return version;
  }
}
