/*
 * Runs the packaged converter as a separate process against databases it prepares, then checks the
 * exit code, the printed counts and the nvalue column read back afterwards. Each test fills a
 * database in the temporary folder from schema.sql through load, writes convert.conf into that
 * folder, starts the jar there through run and reads the results with nvalues. Derby tests shut
 * the embedded database down before and after the jar runs, since only one JVM can hold it open at
 * a time.
 */
package convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs target/convert.jar as its users do, in a folder holding convert.conf, on embedded Derby and SQLite
public class ConvertIT {

    /**
     * JUnit gives each test a fresh folder, which is both the jar's working directory and the
     * place of the database files.
     */
    @TempDir
    Path dir;

    /**
     * Covers a comma decimal separator, a plain number, text, NaN and null; the tests expect only
     * the first two to get an nvalue, 12.5 and 3.0.
     */
    private static final String[] VALUES = {"12,5", "3.0", "abc", "NaN", null};

    private static String jar(String className) throws Exception {
        // Resolves the code source of the class to a file path, so the conf classpath names the
        // same jars the test itself loaded.
        return new File(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private String derbyConf() throws Exception {
        // The three Derby jars go on one classpath line joined by semicolons; the URL has no
        // create=true, so the jar opens the database that load already built.
        return "url=jdbc:derby:" + dir.resolve("db") + "\ndriver=org.apache.derby.jdbc.EmbeddedDriver\nuser=app\npassword=app\nclasspath="
            + jar("org.apache.derby.iapi.jdbc.AutoloadedDriver") + ";" + jar("org.apache.derby.shared.api.DerbyModuleAPI") + ";"
            + jar("org.apache.derby.jdbc.EmbeddedDriver") + "\n";
    }

    // Creates the tables from schema.sql; node 1 has datatype 1, node 2 datatype 2
    private void load(String url, String[] values, long node2Row) throws Exception {
        try(Connection con = DriverManager.getConnection(url)){
            // Statements are split at every semicolon, so schema.sql must not hold one inside a
            // literal.
            for(String sql : Files.readString(Path.of("schema.sql")).split(";")){
                if(!sql.isBlank()) con.createStatement().execute(sql);
            }
            con.createStatement().execute("insert into in_mdt_nodes values (1, 1), (2, 2)");
            PreparedStatement pst = con.prepareStatement("insert into in_return_items values (1, ?, ?, ?, null)");
            for(int i = 0; i < values.length; i++){
                // A node2Row of -1 never matches an index, so then every row goes to node 1; row i
                // gets rownumber i, which nvalues sorts by.
                pst.setLong(1, i == node2Row ? 2 : 1);
                pst.setLong(2, i);
                pst.setString(3, values[i]);
                pst.addBatch();
            }
            pst.executeBatch();
        }
    }

    private static void shutdownDerby(String url){
        try{
            // Shutting down a single Derby database reports success by throwing SQLException,
            // hence the empty catch; this frees the files for the other JVM.
            DriverManager.getConnection(url + ";shutdown=true");
        }catch(SQLException ex){}
    }

    private static List<Object> nvalues(String url) throws SQLException {
        List<Object> l = new ArrayList<>();
        try(Connection con = DriverManager.getConnection(url)){
            ResultSet rs = con.createStatement().executeQuery("select nvalue from in_return_items order by rownumber");
            while(rs.next()) l.add(rs.getObject(1));
        }
        return l;
    }

    // Starts the jar in dir with this convert.conf (none when null), checks its exit code and returns its output
    private String run(String conf, int exit) throws Exception {
        Files.deleteIfExists(dir.resolve("convert.conf"));
        if(conf != null) Files.writeString(dir.resolve("convert.conf"), conf);
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
            new File("target/convert.jar").getAbsolutePath()).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a full pipe can't stall the child process.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(exit, p.waitFor(), out);
        return out;
    }

    @Test
    void derbyUpdatesThroughResultSet() throws Exception {
        String url = "jdbc:derby:" + dir.resolve("db");
        load(url + ";create=true", VALUES, -1);
        shutdownDerby(url);
        // Of the five values only 12,5 and 3.0 convert, giving 2 updated; abc, NaN and null leave
        // nvalue null.
        assertTrue(run(derbyConf(), 0).contains("Updated Records: 2"));
        assertEquals(Arrays.asList(12.5, 3.0, null, null, null), nvalues(url));
        shutdownDerby(url);
    }

    @Test
    void derbyCommitEvery10000RowsKeepsTheRow() throws Exception {
        String url = "jdbc:derby:" + dir.resolve("db");
        String[] values = new String[10000];
        // 10000 rows match the commit interval exactly, so the commit that falls on the last row
        // must still keep every update.
        Arrays.fill(values, "1,5");
        load(url + ";create=true", values, -1);
        shutdownDerby(url);
        String out = run(derbyConf(), 0);
        assertTrue(out.contains("updated: 10000") && out.contains("Updated Records: 10000"), out);
        assertTrue(nvalues(url).stream().allMatch(v -> Double.valueOf(1.5).equals(v)));
        shutdownDerby(url);
    }

    @Test
    void sqliteBatchesUpdatesAndSkipsDatatype2() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("db");
        String[] values = Arrays.copyOf(VALUES, 6);
        // Row 5 belongs to node 2 with datatype 2, so it is skipped: the total counts 5 rows and
        // its nvalue stays null.
        values[5] = "7";
        load(url, values, 5);
        // SQLite needs no shutdown step, and its conf leaves user and password empty.
        String out = run("url=" + url + "\ndriver=org.sqlite.JDBC\nuser=\npassword=\nclasspath=" + jar("org.sqlite.JDBC") + "\n", 0);
        assertTrue(out.contains("Total Records: 5 Updated Records: 2"), out);
        assertEquals(Arrays.asList(12.5, 3.0, null, null, null, null), nvalues(url));
    }

    @Test
    void errorsAreReportedWithExit1() throws Exception {
        assertTrue(run(null, 1).contains("Can't open convert.conf file"));
        assertTrue(run("", 1).contains("url, driver, user and password properties should be specified in convert.conf"));
        String conf = derbyConf();
        // Adds a second classpath line naming a jar that does not exist in the folder.
        assertTrue(run(conf + "classpath=missing.jar\n", 1).contains("Can't read from file: missing.jar"));
        assertTrue(run(conf.replace("EmbeddedDriver", "NoDriver"), 1).contains("Driver loading problem:"));
        // The unchanged conf fails here because this test never created the database and the URL
        // lacks create=true.
        assertTrue(run(conf, 1).contains("Can't connect to DataBase"));
    }
}
