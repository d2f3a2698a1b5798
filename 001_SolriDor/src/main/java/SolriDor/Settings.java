package SolriDor;

/** The server log: level 0 errors, 1 warnings, 2 information, 3 traffic. */
interface Settings {
    void log(int level, String connectionKey, String message);
}
