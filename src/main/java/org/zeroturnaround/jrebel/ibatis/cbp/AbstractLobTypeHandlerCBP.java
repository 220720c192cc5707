/*
 * Rewrites a LOB type handler class so that its constructor taking a Spring LobHandler uses
 * SqlMapReloader.getCurrentLobHandler() whenever it is passed null.
 */
package org.zeroturnaround.jrebel.ibatis.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractLobTypeHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public AbstractLobTypeHandlerCBP() {
  }

  public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {

    CtConstructor ctor = ctClass.getDeclaredConstructor(new CtClass[] { cp.get("org.springframework.jdbc.support.lob.LobHandler") });

    // The check is inserted before the constructor body, so the replacement handler is in place
    // before the body reads it. The reloader class is resolved once and cached in
    // sqlMapReloaderClass, and only its name is spliced into the source.
    ctor.insertBefore("if ($1 == null) {  $1 = "
                      + (sqlMapReloaderClass == null ? (sqlMapReloaderClass = classForName("org.zeroturnaround.jrebel.ibatis.SqlMapReloader")) : sqlMapReloaderClass).getName()
                      + ".getCurrentLobHandler();"
                      + "}");

  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  static Class sqlMapReloaderClass;

}
