/*
 * Instruments iBATIS's SqlMapClientImpl so that each instance carries a SqlMapReloader created
 * with the client itself. getLocalSqlMapSession and both openSession overloads call
 * reloader.reload() first, so any reload runs before a session is handed out. The added
 * JrSqlMapClient interface and getReloader method expose the reloader; the factory bean and config
 * parser processors cast to that interface to reach it. Leaf constructors also report the iBATIS
 * version.
 */
package org.zeroturnaround.jrebel.ibatis.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SqlMapClientImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public SqlMapClientImplCBP() {
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The importPackage calls receive class names, which lets the injected version report name
    // VersionStats and the other classes without qualification. Each Class is resolved once and
    // cached in the static fields below.
    cp.importPackage((versionDetectorClass == null ? (versionDetectorClass = classForName("org.zeroturnaround.jrebel.ibatis.VersionDetector")) : versionDetectorClass).getName());
    cp.importPackage((versionStatsClass == null ? (versionStatsClass = classForName("org.zeroturnaround.javarebel.util.VersionStats")) : versionStatsClass).getName());
    cp.importPackage((majorMinorOnlyFrameworkVersionClass == null ? (majorMinorOnlyFrameworkVersionClass = classForName("org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion")) : majorMinorOnlyFrameworkVersionClass).getName());
    cp.importPackage((frameworkVersionDetectorsClass == null ? (frameworkVersionDetectorsClass = classForName("org.zeroturnaround.javarebel.util.FrameworkVersionDetectors")) : frameworkVersionDetectorsClass).getName());

    ctClass.addInterface(cp.get((jrSqlMapClientClass == null ? (jrSqlMapClientClass = classForName("org.zeroturnaround.jrebel.ibatis.JrSqlMapClient")) : jrSqlMapClientClass).getName()));
    ctClass.addField(new CtField(cp.get((sqlMapReloaderClass == null ? (sqlMapReloaderClass = classForName("org.zeroturnaround.jrebel.ibatis.SqlMapReloader")) : sqlMapReloaderClass).getName()), "reloader", ctClass));

    // create a reloader bound to this SqlMapClient
    for (CtConstructor ctor : ctClass.getConstructors()) {

      // The field is set only after the constructor body completes, so any session method reached
      // earlier sees a null reloader, which the injected guards skip.
      ctor.insertAfter("reloader = new " + (sqlMapReloaderClass == null ? (sqlMapReloaderClass = classForName("org.zeroturnaround.jrebel.ibatis.SqlMapReloader")) : sqlMapReloaderClass).getName() + "($0);");
    }

    // add reloading to getLocalSqlMapSession
    ctClass.getDeclaredMethod("getLocalSqlMapSession").insertBefore("if (reloader != null) {  reloader.reload();}");

    // add reloading to openSession
    ctClass.getDeclaredMethod("openSession", new CtClass[0]).insertBefore("if (reloader != null) {  reloader.reload();}");
    // The one-argument overload is selected by its java.sql.Connection parameter; if it is
    // missing, getDeclaredMethod throws NotFoundException out of process.
    ctClass.getDeclaredMethod("openSession", new CtClass[] { cp.get((connectionClass == null ? (connectionClass = classForName("java.sql.Connection")) : connectionClass).getName()) }).insertBefore("if (reloader != null) {  reloader.reload();}");

    // add method to get reloader object
    ctClass.addMethod(CtNewMethod.make("public " + (sqlMapReloaderClass == null ? (sqlMapReloaderClass = classForName("org.zeroturnaround.jrebel.ibatis.SqlMapReloader")) : sqlMapReloaderClass).getName() + " getReloader() {  return reloader;}", ctClass));

    // The detector is built from getClass(), so the manifest it reads belongs to the JAR of the
    // runtime class. The detector itself is passed on, not a version, so reading happens whenever
    // the wrapping classes call it.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        // report iBATIS framework version
        "new VersionStats(\"ibatis\", "
        + "  new MajorMinorOnlyFrameworkVersion("
        + "    new VersionDetector(getClass())"
        + "  )"
        + ").report();"
    );
  }

  /**
   * Turns a missing class into a NoClassDefFoundError with the original exception as its cause, so
   * lookups can sit inline in expressions without a checked exception.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  static Class versionDetectorClass;

  static Class versionStatsClass;

  static Class majorMinorOnlyFrameworkVersionClass;

  static Class frameworkVersionDetectorsClass;

  static Class jrSqlMapClientClass;

  static Class sqlMapReloaderClass;

  static Class connectionClass;

}
