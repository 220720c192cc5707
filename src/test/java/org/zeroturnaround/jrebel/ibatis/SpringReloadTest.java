/*
 * Tests the plug-in through Spring's SqlMapClientFactoryBean, where a config file names one map by
 * url and a second map is passed as a mapping location. After both files are edited, queries
 * through SqlMapClientTemplate use the new SQL, and the CLOB type handlers still work. A second
 * test runs SqlMapClientFactoryBeanCBP by hand on a generated class that has only
 * afterPropertiesSet, and checks that the bytes are unchanged and the skip is logged.
 */
package org.zeroturnaround.jrebel.ibatis;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.ibatis.SqlMapClientFactoryBean;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.transaction.support.TransactionTemplate;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.jrebel.ibatis.cbp.SqlMapClientFactoryBeanCBP;

/** Runs under the stand-in agent, started with IBatisPlugin. */
public class SpringReloadTest {

  /**
   * Writes to a fixed path under target, so each call overwrites the file. An order of "DESC"
   * reverses the rows that "bodies" returns.
   */
  static File docs(String order) throws Exception {
    return ReloadTest.write(new File("target/Docs.xml"), "<resultMap id=\"doc\" class=\"java.util.HashMap\">"
        + "<result property=\"body\" column=\"BODY\" typeHandler=\"org.springframework.orm.ibatis.support.ClobStringTypeHandler\"/></resultMap>"
        + "<select id=\"bodies\" resultMap=\"doc\">SELECT BODY FROM DOC ORDER BY ID " + order + "</select>"
        + "<insert id=\"add\">INSERT INTO DOC VALUES (#id#, #body,handler=org.springframework.orm.ibatis.support.ClobStringTypeHandler#)</insert>");
  }

  @Test
  public void editedMapsAndLobHandlersWorkAfterReload() throws Exception {
    DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:spring;DB_CLOSE_DELAY=-1", "sa", "");
    try (Connection c = dataSource.getConnection()) {
      c.createStatement().execute("CREATE TABLE DOC(ID INT, BODY CLOB)");
    }
    File word = ReloadTest.write(new File("target/Word.xml"), "<select id=\"word\" resultClass=\"string\">SELECT 'one'</select>");
    File config = new File("target/SpringConfig.xml");
    // The config lists only Word.xml, while Docs.xml arrives through setMappingLocations, so a
    // reload must cover both the maps a config names and the mappings parsed outside it.
    Files.writeString(config.toPath(), ReloadTest.CONFIG_DOCTYPE + "<sqlMapConfig><sqlMap url=\"" + word.toURI() + "\"/></sqlMapConfig>");
    SqlMapClientFactoryBean factory = new SqlMapClientFactoryBean();
    factory.setConfigLocation(new FileSystemResource(config));
    factory.setMappingLocations(new Resource[] { new FileSystemResource(docs("")) });
    factory.setDataSource(dataSource);
    factory.setLobHandler(new DefaultLobHandler());
    factory.afterPropertiesSet();
    SqlMapClientTemplate template = new SqlMapClientTemplate(factory.getObject());
    TransactionTemplate tx = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    // The insert runs in a transaction, because Spring's LOB type handlers write through the
    // transaction in progress.
    tx.execute(status -> template.insert("add", Map.of("id", 1, "body", "first")));
    assertEquals("one", template.queryForObject("word"));

    ReloadTest.write(word, "<select id=\"word\" resultClass=\"string\">SELECT 'two'</select>");
    // This is the first query after Word.xml was edited, so this call reloads the maps before
    // running.
    assertEquals("two", template.queryForObject("word"));
    docs("DESC");
    // Docs.xml was edited but not yet read, so this insert itself triggers the reload and must
    // still find the LobHandler. DESC then returns id 2 before id 1.
    tx.execute(status -> template.insert("add", Map.of("id", 2, "body", "second")));
    assertEquals("[{body=second}, {body=first}]", template.queryForList("bodies").toString());
  }

  @Test
  public void factoryBeanWithoutBuildSqlMapClientIsLeftAsItIs() throws Throwable {
    CtClass older = ClassPool.getDefault().makeClass("OlderSqlMapClientFactoryBean");
    older.addMethod(CtNewMethod.make("public void afterPropertiesSet() {}", older));
    byte[] before = older.toBytecode();
    // toBytecode freezes the class, and defrost lets the processor change it again, so an
    // unchanged byte array afterwards shows that it did not.
    older.defrost();
    String err = ReloadTest.stderrOf(() -> new SqlMapClientFactoryBeanCBP().process(ClassPool.getDefault(), getClass().getClassLoader(), older));
    assertArrayEquals(before, older.toBytecode());
    assertTrue(err, err.contains("spring-ibatis version < 2.0.2, skipping SqlMapClientFactoryBeanCBP"));
  }
}
