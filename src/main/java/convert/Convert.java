/*
 * Reads database settings from convert.conf, can add jars to the system class path, connects over
 * JDBC, and fills the numeric column nvalue of in_return_items by parsing the text column value.
 * process picks one of two update paths by driver support: writing through an updatable
 * forward-only result set, or reading a read-only result set and sending batched UPDATE
 * statements. Both paths parse with parseDouble, commit every trCount rows and print record counts
 * and elapsed seconds. readProperies must run before getConnection, because it sets the connection
 * fields and makes driver jars loadable.
 */
package convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

public class Convert {

    private String url;
    private String driver;
    private String user;
    private String password;
    private String classpath;
    private Convert(){}

    /**
     * Rows per commit; the two update paths count differently at the boundary, as noted where each
     * commits.
     */
    private int trCount = 10000;
    /**
     * Set only by agentmain; while it stays null, addURL falls back to reflection on the system
     * class loader.
     */
    static Instrumentation inst;

    // Started by java -jar (Launcher-Agent-Class in the manifest): keeps the JVM's Instrumentation for addURL
    public static void agentmain(String args, Instrumentation i){
        inst = i;
    }

    public static void main(String[] args){
        Convert conv = new Convert();
        try{
            conv.process();
        }catch(Exception ex){
            // Exits with status 1 without printing the exception, so the only diagnostics are the
            // messages the failing step printed first.
            System.exit(1);
        }
    }

    private void process() throws Exception{
        readProperies();
        Connection con = getConnection();
        // Asks the driver whether forward-only updatable result sets are supported; if not, the
        // batched UPDATE path is used.
        if(con.getMetaData().supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)){
            updatableResultSet(con);
        }else{
            nonUpdatableResultSet(con);
        }
    }

    /**
     * Selects only rows whose node datatype is not 2 and whose nvalue is still null, and addresses
     * each row by nodeid, returnid and rownumber.
     */
    private void nonUpdatableResultSet(Connection con) throws Exception{
        ResultSet rs1 = null;
        PreparedStatement pst = null;
        try{
            // With auto-commit off, updates become durable only at the commits below.
            con.setAutoCommit(false);

            Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs1 = stmt.executeQuery("select value, nodeid, returnid, rownumber from in_return_items ri, in_mdt_nodes n where ri.nodeid=n.id and n.datatype<>2 and ri.nvalue IS null");

            pst = con.prepareStatement("UPDATE in_return_items set nvalue=? where nodeid=? and returnid=? and rownumber=?");

        }catch(SQLException ex){
            System.out.println("Can't prepare data for processing");
            System.out.println(ex.getMessage());
            throw ex;
        }
        long l = System.currentTimeMillis();
        int cnt=0;
        int updCnt = 0;
        System.out.println("Starting update...");
        try{
            while(rs1.next()){
                cnt++;
                // The flush runs before the current row is added, so at cnt 10000 the batch holds
                // rows 1 to 9999 and row 10000 goes into the next batch.
                if((cnt % trCount) == 0){
                    pst.executeBatch();
                    pst.clearBatch();
                    con.commit();
                    System.out.println("updated: " + cnt);
                }

                String str = rs1.getString(1);
                Double d = null;
                // Rows with a null or unparsable value still count in cnt but not in updCnt.
                if(str != null && (d = parseDouble(str)) != null){
                    try{
                        pst.setDouble(1, d.doubleValue());
                        pst.setLong(2, rs1.getLong(2));
                        pst.setLong(3, rs1.getLong(3));
                        pst.setLong(4, rs1.getLong(4));
                        pst.addBatch();
                        updCnt++;
                    }catch(Exception ex){
                        System.out.println("Can't convert '" + str + " Exception: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
            // Sends the rest of the last batch; with 25000 rows it carries rows 20000 to 25000.
            pst.executeBatch();
            pst.clearBatch();
            con.commit();
        }catch(SQLException ex){
            System.out.println("Error durring processing data");
            System.out.println(ex.getMessage());
            throw ex;
        }
        l = (System.currentTimeMillis() - l)/1000;
        System.out.println("Time elapsed: " + l +" seconds.");
        System.out.println("Total Records: " + cnt + " Updated Records: " + updCnt);
    }

    /**
     * Unlike the batch path, this query does not join in_mdt_nodes, so every row with a non-null
     * value and null nvalue is tried.
     */
    private void updatableResultSet(Connection con) throws SQLException{
        ResultSet rs = null;
        try{
            con.setAutoCommit(false);

            Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            rs = stmt.executeQuery("select value, nvalue from in_return_items where value is not null and nvalue is null");

        }catch(SQLException ex){
            System.out.println("Can't prepare data for processing");
            System.out.println(ex.getMessage());
            throw ex;
        }
        long l = System.currentTimeMillis();
        int cnt=0;
        int updCnt = 0;
        System.out.println("Starting update...");
        while(rs.next()){
            cnt++;

            String str = rs.getString(1);
            Double d = null;
            if(str != null && (d = parseDouble(str)) != null){
                try{
                    rs.updateDouble(2,d.doubleValue());
                    // A failing updateRow is logged and skipped, and the loop goes on to the next
                    // row.
                    rs.updateRow();
                    updCnt++;
                }catch(Exception ex){
                    System.out.println("Can't convert '" + str + "' Exception: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
            // The check runs after the row is handled, so each commit covers exactly trCount rows,
            // plus a final commit for the remainder.
            if((cnt % trCount) == 0){
                con.commit();
                System.out.println("updated: " + cnt);
            }
        }
        con.commit();
        l = (System.currentTimeMillis() - l)/1000;
        System.out.println("Time elapsed: " + l +" seconds.");
        System.out.println("Total Records: " + cnt + " Updated Records: " + updCnt);
    }


    private Double parseDouble(String str){
        // A decimal comma becomes a point, so "3,5" parses as 3.5, while "1,234.5" turns into
        // "1.234.5", fails and yields null.
        str = str.replace(',','.');
        Double retVal = null;
        try{
            retVal = new Double(str);
            // Values such as "1e400" parse to infinity, and "NaN" parses to NaN; both are returned
            // as null so they are never written.
            if(retVal.isInfinite() || retVal.isNaN()) retVal = null;
        }catch(NumberFormatException ex){}
        return retVal;
    }

    private Connection getConnection() throws Exception{
        try {
            // Loads the driver class, which may come from a jar added through the classpath
            // property.
            Class.forName(driver).newInstance();
            return DriverManager.getConnection( url, user, password );
        }catch(SQLException ex){
            System.out.println("Can't connect to DataBase");
            System.out.println(ex.getMessage());
            throw ex;
        }
        catch(Exception ex){
            System.out.println("Driver loading problem:");
            System.out.println(ex.getMessage());
            throw ex;
        }
    }

    private void readProperies() throws Exception{
        Properties p = new Properties();
        try{
            p.load(new FileInputStream("convert.conf"));
        }catch(IOException ex){
            System.out.println("Can't open convert.conf file");
            throw ex;
        }
        url = p.getProperty("url");
        driver = p.getProperty("driver");
        user = p.getProperty("user");
        password = p.getProperty("password");
        classpath = p.getProperty("classpath");
        // Fails only when all four are missing; if just some are missing, the null values go on to
        // getConnection.
        if(url == null && driver == null && user == null && password == null){
            System.out.println("url, driver, user and password properties should be specified in convert.conf");
            throw new Exception();
        }
        if(classpath != null){
            // Entries are separated by semicolons and added in order; the first that fails stops
            // the run.
            StringTokenizer st = new StringTokenizer(classpath, ";");
            while(st.hasMoreTokens()){
                String s = st.nextToken();
                try{
                    addURL(s);
                }catch(IOException ex){
                    System.out.println("Can't read from file: " + s);
                    throw ex;
                }
            }
        }
    }

    // Adds the given file to the system class loader via reflection on URLClassLoader.addURL
    static public void addURL(String s) throws IOException {
        if(inst != null){
            // Since Java 9 the system class loader is no URLClassLoader
            inst.appendToSystemClassLoaderSearch(new JarFile(s));
            return;
        }
        // The cast succeeds only where the system class loader is a URLClassLoader.
        URLClassLoader sysloader =
        (URLClassLoader) ClassLoader.getSystemClassLoader();

        try {
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(sysloader, new Object[] {
                            new File(s).toURL()
            });
        } catch (Throwable t) {
            t.printStackTrace();
            // Any reflection failure becomes this IOException, which readProperies reports as an
            // unreadable file.
            throw new IOException("Error, could not add URL to system classloader");
        }//end try catch
     }//end method

}
