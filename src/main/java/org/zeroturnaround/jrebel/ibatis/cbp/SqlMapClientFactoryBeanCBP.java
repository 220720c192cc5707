/*
 * Instruments Spring's iBATIS client factory bean so the reloader can find what the bean
 * configured. After afterPropertiesSet, the bean's sqlMapClient and lobHandler fields go to
 * SqlMapReloader.storeLobHandler. Inside buildSqlMapClient, two added locals track two things: the
 * last Resource whose stream was opened, and the client returned by the config parser. Each
 * mapping parse then registers that resource's URL with the client's reloader. A class without
 * buildSqlMapClient is left unchanged.
 */
package org.zeroturnaround.jrebel.ibatis.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.ibatis.JrSqlMapClient;
import org.zeroturnaround.jrebel.ibatis.SqlMapReloader;

public class SqlMapClientFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final static Logger log = LoggerFactory.getInstance().productPrefix("iBATIS");

  public SqlMapClientFactoryBeanCBP() {
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Both edits below need buildSqlMapClient, so a class that lacks the method is treated as an
    // older release and skipped with an info log.
    boolean buildSqlMapClient = JavassistUtil.hasDeclaredMethod(ctClass, "buildSqlMapClient");
    if (!buildSqlMapClient) {
      log.info("spring-ibatis version < 2.0.2, skipping SqlMapClientFactoryBeanCBP");
      return;
    }

    rememberLobHandler(ctClass);
    rememberMappingLocations(cp, ctClass);
  }

  private void rememberLobHandler(CtClass ctClass) throws NotFoundException, CannotCompileException {

    CtMethod m = ctClass.getDeclaredMethod("afterPropertiesSet");

    // insertAfter places the call at the normal return of afterPropertiesSet, so it sees the
    // bean's field values as the method body left them.
    m.insertAfter(
        SqlMapReloader.class.getName()
            + ".storeLobHandler($0.sqlMapClient, $0.lobHandler);"
        );
  }

  private void rememberMappingLocations(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("buildSqlMapClient");

    m.addLocalVariable("__client", cp.get("com.ibatis.sqlmap.client.SqlMapClient"));
    m.addLocalVariable("__resource", cp.get("org.springframework.core.io.Resource"));

    // The added locals are set at entry because the bytecode verifier rejects reads of an
    // unassigned local, and the null checks below depend on a known starting value.
    m.insertBefore("{  __client = null;  __resource = null;}");

    m.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // getInputStream on a Resource sets __resource, so it names the file most recently opened
        // when the next SqlMapParser.parse runs. A mapping URL is registered only if a
        // SqlMapConfigParser.parse earlier in the same call has already set __client.
        if ("getInputStream".equals(methodName) && "org.springframework.core.io.Resource".equals(m.getClassName())) {

          // remember the resource being read
          m.replace("{  __resource = $0;  $_ = $proceed($$);}");

        } else if ("parse".equals(methodName) && "com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser".equals(m.getClassName())) {

          // remember the parsed client, its reloader receives the mappings
          m.replace("{  $_ = $proceed($$);  __client = $_;}");

        } else if ("parse".equals(methodName) && "com.ibatis.sqlmap.engine.builder.xml.SqlMapParser".equals(m.getClassName())) {

          // after a mapping file is parsed, register its URL with the client's reloader
          StringBuffer sb = new StringBuffer();
          sb.append ("{  ");
          sb.append ("$_ = $proceed($$);");
          // If __client is not a JrSqlMapClient, or no resource has been opened yet, the mapping
          // is parsed as usual and nothing is registered.
          sb.append ("  if (__client instanceof ").append (JrSqlMapClient.class.getName()).append(") {");
          sb.append ("    ").append (SqlMapReloader.class.getName()).append(" reloader = ((").append (JrSqlMapClient.class.getName()).append(") __client).getReloader();");
          sb.append ("    if (reloader != null && __resource != null) {");
          sb.append ("      reloader.addMapping(__resource.getURL());");
          sb.append ("    }");
          sb.append ("  }");
          sb.append ("}");
          
          m.replace(sb.toString());

        }

      }
    });
  }
}
