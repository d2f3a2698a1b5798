/*
 * Lists and downloads files for six connection types, picking the transport on each call from
 * listing.getType(). FTP and SFTP clients are opened on first use and kept in fields until
 * close(), so one instance reuses its connection across calls. HTTP requests are made per call,
 * and the latest one is kept so cancel() can abort it. Downloads write into the StorageSession
 * held by ListingStorage. close() resets every connection field, so a later call connects again.
 */
package SolriDor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

import belvomex.RSBException;

/**
 * Files on a file system: a local folder, an FTP/FTPS or SFTP server, or an HTTP(S) folder whose index
 * page links its files. The factory adds no flattener here, so a listing takes the sub-folders too,
 * each level in name order.
 * Read-only: copy, move and upload are refused.
 */
public class FileSystemStorage extends ListingStorage {
    /**
     * Bounds each SSH connect wait and each authentication wait.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Captures an href target in either quote style. A link containing '#' or '?', such as
     * href="a.csv?x=1", does not match at all and is skipped.
     */
    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"'#?]+)[\"']", Pattern.CASE_INSENSITIVE);
    private FTPClient ftp;
    private SshClient ssh;
    private ClientSession sshSession;
    private SftpClient sftp;
    private HttpTransfer request;

    public FileSystemStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] { ConnectionType.LOCAL_FILE, ConnectionType.FTP, ConnectionType.FTPS,
            ConnectionType.SFTP, ConnectionType.HTTP, ConnectionType.HTTPS };
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        FilteredFileList result = StorageUtils.createFileList(listing);
        ArrayList<FileEntry> level = new ArrayList<FileEntry>();
        // Makes dir end with "/" so child paths join cleanly. An empty path stays empty, so local
        // children get bare relative names.
        String dir = folder.getPath().endsWith("/") || folder.getPath().isEmpty() ? folder.getPath() : folder.getPath() + "/";
        ConnectionType type = listing.getType();
        try {
            if (type == ConnectionType.LOCAL_FILE) {
                // File.listFiles returns null when the path is not a readable folder; this becomes
                // an error rather than an empty list.
                File[] files = new File(folder.getPath()).listFiles();
                if (files == null)
                    throw new ProtectionException("Could not list the folder " + folder.getPath() + ".");
                for (File f : files)
                    level.add(new FileEntry(type, dir + f.getName(), f.getName(), f.isFile(), f.lastModified(), -1L));
            } else if (type == ConnectionType.FTP || type == ConnectionType.FTPS) {
                // Server listings may include "." and "..", which are skipped so the recursion
                // below never lists a folder again as its own child.
                for (FTPFile f : ftp().listFiles(dir))
                    if (!f.getName().equals(".") && !f.getName().equals(".."))
                        level.add(new FileEntry(type, dir + f.getName(), f.getName(), !f.isDirectory(),
                            f.getTimestamp() == null ? -1L : f.getTimestamp().getTimeInMillis(), -1L));
            } else if (type == ConnectionType.SFTP) {
                for (SftpClient.DirEntry f : sftp().readDir(dir))
                    if (!f.getFilename().equals(".") && !f.getFilename().equals(".."))
                        level.add(new FileEntry(type, dir + f.getFilename(), f.getFilename(), !f.getAttributes().isDirectory(),
                            f.getAttributes().getModifyTime() == null ? -1L : f.getAttributes().getModifyTime().toMillis(), -1L));
            } else {
                // an index page: each link below the folder is an entry, a link ending in "/" a folder
                URI base = URI.create(listing.getBaseUri() + dir);
                // The index page is fetched with no session sink, and its returned bytes are
                // decoded to text for link matching.
                Matcher m = HREF.matcher(StringUtils.bytesToString(get(base.toString(), null)));
                while (m.find()) {
                    String link = base.resolve(m.group(1)).toString();
                    String rest = link.startsWith(base.toString()) ? link.substring(base.toString().length()) : "";
                    if (rest.isEmpty() || rest.indexOf('/') >= 0 && rest.indexOf('/') < rest.length() - 1)
                        continue;
                    boolean isFolder = rest.endsWith("/");
                    String name = isFolder ? rest.substring(0, rest.length() - 1) : rest;
                    // The path keeps the encoded name so it can be requested again, while the
                    // display name is URL-decoded.
                    level.add(new FileEntry(type, dir + name, StringUtils.urlDecode(name), !isFolder));
                }
            }
        } catch (IOException e) {
            throw new ProtectionException(e);
        }
        // Sorts each level by String.compareTo, which is case-sensitive, so uppercase names come
        // first.
        level.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (FileEntry e : level) {
            result.addFiltered(e);
            // Every sub-folder is listed by calling this method again, right after its own entry,
            // so each folder's contents follow it directly; there is no depth limit.
            if (e.isDirectory())
                result.addAllFiltered(listFiles(e));
        }
        return result;
    }

    public void download(FileEntry file) throws RSBException {
        ConnectionType type = listing.getType();
        try {
            if (type == ConnectionType.LOCAL_FILE) {
                // Checks isFile first, so a folder or a missing path gives a clear message instead
                // of a raw IOException.
                if (!new File(file.getPath()).isFile())
                    throw new ProtectionException("The file " + file.getPath() + " does not exist.");
                Files.copy(new File(file.getPath()).toPath(), session);
            } else if (type == ConnectionType.FTP || type == ConnectionType.FTPS) {
                // retrieveFile returns false on a negative reply, and the server's reply text is
                // put into the error.
                if (!ftp().retrieveFile(file.getPath(), session))
                    throw new ProtectionException("Could not download " + file.getPath() + ": " + ftp.getReplyString().trim());
            } else if (type == ConnectionType.SFTP) {
                // try-with-resources closes the remote file handle; the SFTP client itself stays
                // open for later calls.
                try (InputStream in = sftp().read(file.getPath())) {
                    in.transferTo(session);
                }
            } else {
                get(listing.getBaseUri() + file.getPath(), session);
            }
        } catch (IOException e) {
            throw new ProtectionException(e);
        }
    }

    private byte[] get(String url, StorageSession sink) throws RSBException {
        HttpRequestOptions options = new HttpRequestOptions(listing.getItem());
        options.setUrl(url);
        // The request is kept in a field so cancel() can abort a transfer that is in flight.
        request = new HttpTransfer(options);
        request.setSession(sink);
        return new ResponseReader().execute(request, "GET");
    }

    /**
     * Connects once, on port 21 unless the URI gives a port. With no User property it logs in as
     * "anonymous" with an empty default password. On a negative greeting or a failed login it
     * disconnects before throwing.
     */
    private FTPClient ftp() throws IOException, RSBException {
        if (ftp == null) {
            URI uri = URI.create(listing.getBaseUri());
            // FTPSClient(false) uses explicit TLS, upgrading a plain connection, rather than
            // implicit TLS.
            FTPClient client = listing.getType() == ConnectionType.FTPS ? new FTPSClient(false) : new FTPClient();
            client.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 21);
            String user = StringUtils.defaultIfEmpty(listing.getProperty("User"), "anonymous");
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, StringUtils.defaultIfEmpty(listing.getProperty("Password"), ""))) {
                String reply = client.getReplyString();
                client.disconnect();
                throw new ProtectionException("FTP login failed: " + reply.trim());
            }
            // PBSZ 0 followed by PROT P asks the server to encrypt the data channel as well as the
            // control channel.
            if (client instanceof FTPSClient) {
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            // Passive mode has the client open data connections, and binary type keeps file bytes
            // unchanged in transit.
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            ftp = client;
        }
        return ftp;
    }

    /**
     * Connects once: starts an SSH client, connects as SSHUser on port 22 unless the URI gives
     * one, adds a password only when SSHPassword is set, then authenticates within TIMEOUT before
     * opening the SFTP channel.
     */
    private SftpClient sftp() throws IOException, RSBException {
        if (sftp == null) {
            URI uri = URI.create(listing.getBaseUri());
            ssh = SshClient.setUpDefaultClient();
            ssh.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
            ssh.start();
            sshSession = ssh.connect(listing.getProperty("SSHUser"), uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 22)
                .verify(TIMEOUT).getSession();
            if (!StringUtils.isNullOrEmpty(listing.getProperty("SSHPassword")))
                sshSession.addPasswordIdentity(listing.getProperty("SSHPassword"));
            sshSession.auth().verify(TIMEOUT);
            sftp = SftpClientFactory.instance().createSftpClient(sshSession);
        }
        return sftp;
    }

    /**
     * Aborts only the most recent HTTP request, then cancels the storage session.
     */
    public void cancel() {
        if (request != null)
            request.abort();
        session.cancel();
    }

    /**
     * Releases connections in reverse order of opening: FTP, the SFTP channel, the SSH session,
     * then the SSH client. An IOException is logged, and the fields are reset either way so the
     * next call reconnects.
     */
    public void close() {
        try {
            if (ftp != null && ftp.isConnected())
                ftp.disconnect();
            if (sftp != null)
                sftp.close();
            if (sshSession != null)
                sshSession.close();
            if (ssh != null)
                ssh.stop();
        } catch (IOException e) {
            StorageUtils.logError(listing.getLogger(), e);
        }
        ftp = null;
        sftp = null;
        sshSession = null;
        ssh = null;
    }
}
