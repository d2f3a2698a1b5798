/*
 * Plain holder of connection settings in public fields. SSL use and certificate verification
 * default to true, and every other field starts at the Java default.
 */
package SolriDor;

public class ConnectionSettings2 {
  public String host;
  public int port;
  public int timeout;
  public String user;
  public String password;
  public String database;
  public boolean useSsl = true;
  public boolean verify = true;
  public String certificate;
  public String keyFile;
  public String[] extraOptions;
}
