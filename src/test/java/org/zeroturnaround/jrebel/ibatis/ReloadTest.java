/*
 * Tests that a client built by SqlMapClientBuilder, from a config naming a temporary map file by
 * url, uses edits to that file on its next query. They also check that the client keeps the same
 * statement while the file is unchanged, fails with a parse error until a broken file is fixed,
 * and reports the iBATIS version when it is built. Each test writes its own temporary map, and all
 * of them share one in-memory table created once.
 */
package org.zeroturnaround.jrebel.ibatis;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;

/** Runs under the stand-in agent, started with IBatisPlugin; -Dibatis.version names the iBATIS jar on the class path. */
public class ReloadTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the rows from createTable after its connection closes, so the client's
   * own data source still finds them.
   */
  static final String DB = "jdbc:h2:mem:reload;DB_CLOSE_DELAY=-1";

  @BeforeClass
  public static void createTable() throws Exception {
    try (Connection c = DriverManager.getConnection(DB, "sa", "")) {
      c.createStatement().execute("CREATE TABLE PERSON(ID INT, NAME VARCHAR(20)); INSERT INTO PERSON VALUES (1, 'Ann'), (2, 'Bob')");
    }
  }

  static final String CONFIG_DOCTYPE = "<!DOCTYPE sqlMapConfig PUBLIC \"-//ibatis.apache.org//DTD SQL Map Config 2.0//EN\" \"http://ibatis.apache.org/dtd/sql-map-config-2.dtd\">";

  /** Writes a map file and moves its last modified time on, so that the change is seen. */
  static File write(File file, String sqlMap) throws Exception {
    Files.writeString(file.toPath(), "<!DOCTYPE sqlMap PUBLIC \"-//ibatis.apache.org//DTD SQL Map 2.0//EN\" \"http://ibatis.apache.org/dtd/sql-map-2.dtd\"><sqlMap>" + sqlMap + "</sqlMap>");
    // Moving the time on two seconds makes it differ from the time recorded at the last parse,
    // even when the write itself left the time unchanged. For example, a file at t becomes t+2000.
    file.setLastModified(file.lastModified() + 2000);
    return file;
  }

  static void writeMap(File map, String where) throws Exception {
    // The select pulls in a <sql> fragment through <include>, so every reload has to accept the
    // same fragment id being parsed again.
    write(map, "<sql id=\"cols\">NAME</sql><select id=\"names\" resultClass=\"string\">SELECT <include refid=\"cols\"/> FROM PERSON " + where + " ORDER BY ID</select>");
  }

  /** What the code prints on System.err, where the stand-in's logger writes. */
  static String stderrOf(ThrowingRunnable code) throws Throwable {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer, and the finally block restores the real
    // stream even when the code throws.
    System.setErr(new PrintStream(out, true));
    try {
      code.run();
    } finally {
      System.setErr(err);
    }
    return out.toString();
  }

  static SqlMapClient client(File map) throws Exception {
    // The config comes from a StringReader, so the only file on disk is the map named in its url
    // attribute, and the reload check watches that file.
    return SqlMapClientBuilder.buildSqlMapClient(new StringReader(
        CONFIG_DOCTYPE + "<sqlMapConfig><transactionManager type=\"JDBC\"><dataSource type=\"SIMPLE\">"
        + "<property name=\"JDBC.Driver\" value=\"org.h2.Driver\"/><property name=\"JDBC.ConnectionURL\" value=\"" + DB + "\"/>"
        + "<property name=\"JDBC.Username\" value=\"sa\"/><property name=\"JDBC.Password\" value=\"\"/>"
        + "</dataSource></transactionManager><sqlMap url=\"" + map.toURI() + "\"/></sqlMapConfig>"));
  }

  @Test
  public void editedMapIsUsedOnNextCallAndUnchangedIsNotParsedAgain() throws Exception {
    File map = File.createTempFile("Person", ".xml");
    writeMap(map, "");
    SqlMapClient client = client(map);
    assertEquals("[Ann, Bob]", client.queryForList("names", null).toString());
    Object statement = ((SqlMapClientImpl) client).getMappedStatement("names");
    assertEquals("[Ann, Bob]", client.queryForList("names", null).toString());
    // The same statement object shows that a query with the map unchanged did not parse it again.
    assertSame(statement, ((SqlMapClientImpl) client).getMappedStatement("names"));

    writeMap(map, "WHERE ID = 2");
    assertEquals("[Bob]", client.queryForList("names", null).toString());
  }

  @Test
  public void invalidMapFailsUntilFixed() throws Exception {
    File map = File.createTempFile("Person", ".xml");
    writeMap(map, "");
    SqlMapClient client = client(map);
    Files.writeString(map.toPath(), "<sqlMap><select");
    // This write bypasses write(), so it moves the time itself, and +4000 keeps it distinct from
    // the +2000 set by the write before.
    map.setLastModified(map.lastModified() + 4000);
    // The second round checks that a failed reload is tried again: the old file times stay
    // recorded, so the next query parses once more and fails the same way.
    for (int i = 0; i < 2; i++) {
      try {
        client.queryForList("names", null);
        fail();
      } catch (RuntimeException expected) {
        assertTrue(expected.toString(), expected.getMessage().contains("parsing XML"));
      }
    }
    writeMap(map, "WHERE ID = 1");
    assertEquals("[Ann]", client.queryForList("names", null).toString());
  }

  @Test
  public void versionIsReportedForEachClient() throws Throwable {
    // When the property is unset, the expected version defaults to 2.3.
    String expected = System.getProperty("ibatis.version", "2.3");
    File map = File.createTempFile("Person", ".xml");
    writeMap(map, "");
    // Building the client is what logs the version line, so that line is captured from stderr
    // here.
    String err = stderrOf(() -> client(map));
    assertTrue(err, err.contains("ibatis version " + expected));
    assertEquals(expected, new MajorMinorOnlyFrameworkVersion(new VersionDetector(SqlMapClientImpl.class)).detectVersion());
    // The test class itself lies outside the iBATIS jar, and its detected version has no leading
    // major.minor, so null is expected.
    assertNull(new MajorMinorOnlyFrameworkVersion(new VersionDetector(ReloadTest.class)).detectVersion());
  }
}
