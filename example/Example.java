// Example application: runs the statement named on each line of standard input and prints its rows.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

public class Example {

  public static void main(String[] args) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database and its rows after this connection closes, so
    // later connections to the same URL still see them.
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "sa", "")) {
      c.createStatement().execute("CREATE TABLE PERSON(ID INT, NAME VARCHAR(20)); INSERT INTO PERSON VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cid')");
    }
    SqlMapClient client = SqlMapClientBuilder.buildSqlMapClient(Resources.getResourceAsReader("sqlMapConfig.xml"));
    System.out.println("Map file: " + Resources.getResourceURL("Person.xml").getPath() + "; type a statement name, such as names");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // The loop ends when readLine returns null at end of input, and each line is trimmed before it
    // is used as a statement id.
    for (String line; (line = in.readLine()) != null;) {
      try {
        for (Object row : client.queryForList(line.trim())) {
          System.out.println(row);
        }
      } catch (Exception e) {
        // An unknown statement name or a failed query prints its message, and the loop goes on to
        // the next line.
        System.out.println(e.getMessage());
      }
    }
  }
}
