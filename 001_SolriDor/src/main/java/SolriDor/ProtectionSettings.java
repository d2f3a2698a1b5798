package SolriDor;

/** At-rest protection: whether it is on, and the AES keys of level 0 (primary) and level 1 (secondary). */
public class ProtectionSettings {
    public boolean protectionEnabled;
    public byte[] primaryKey;
    public byte[] secondaryKey;
}
